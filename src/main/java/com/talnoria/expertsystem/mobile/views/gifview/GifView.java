package com.talnoria.expertsystem.mobile.views.gifview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows an animated GIF resource. {@link #play()} runs the animation in a loop and {@link #stop()}
 * holds it on its first frame. A resource that does not decode as an animation is shown as a
 * still image.
 */
public class GifView extends View {
    /** Redraw interval while playing, in milliseconds. */
    private static final long FRAME_DELAY = 40L;

    private Movie mMovie;
    private Bitmap mBitmap;
    private boolean mPlaying = false;
    private long mMovieStart = 0L;

    public GifView(Context context) {
        super(context);
        // Movie frames cannot be drawn on a hardware-accelerated canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Loads the image to show from a drawable or raw resource.
     */
    public void setGif(int resId) {
        InputStream is = getResources().openRawResource(resId);
        mMovie = Movie.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mBitmap = null;
        if (mMovie == null) {
            mBitmap = BitmapFactory.decodeResource(getResources(), resId);
        }
        mMovieStart = 0L;
        requestLayout();
        invalidate();
    }

    public void play() {
        if (!mPlaying) {
            mPlaying = true;
            mMovieStart = 0L;
        }
        invalidate();
    }

    public void stop() {
        mPlaying = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        if (mMovie != null) {
            width = mMovie.width();
            height = mMovie.height();
        } else if (mBitmap != null) {
            width = mBitmap.getWidth();
            height = mBitmap.getHeight();
        }
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMovie != null) {
            int time = 0;
            int duration = mMovie.duration();
            if (mPlaying && duration > 0) {
                long now = SystemClock.uptimeMillis();
                if (mMovieStart == 0L) {
                    mMovieStart = now;
                }
                time = (int) ((now - mMovieStart) % duration);
            }
            mMovie.setTime(time);
            mMovie.draw(canvas, getPaddingLeft(), getPaddingTop());
            if (mPlaying && duration > 0) {
                postInvalidateDelayed(FRAME_DELAY);
            }
        } else if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, getPaddingLeft(), getPaddingTop(), null);
        }
    }
}
