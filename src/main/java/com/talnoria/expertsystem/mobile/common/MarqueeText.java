/*
 * A TextView that scrolls its text sideways when the text is at least as wide as the view. It is
 * its own Runnable: startScroll posts it, and each run moves the text one step and reposts itself
 * after 5 ms until stopScroll sets the flag.
 */
package com.talnoria.expertsystem.mobile.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeText extends TextView implements Runnable{
	   private int currentScrollX;
	   private boolean isStop = false;
	   private int textWidth;
	   private boolean isMeasure = false;

	   public MarqueeText(Context context, AttributeSet attrs, int defStyle) {
	      super(context, attrs, defStyle);
	   }

	   public MarqueeText(Context context, AttributeSet attrs) {
	      super(context, attrs);
	   }

	   public MarqueeText(Context context) {
	      super(context);
	   }

	   @Override
	   protected void onDraw(Canvas canvas) {
		   super.onDraw(canvas);
		   if(!isMeasure){
			   getTextWidth();
			   isMeasure = true;
		   }
	   }

	   public void getTextWidth() {
		   Paint paint = this.getPaint();
		   String str = this.getText().toString();
		   textWidth = (int)paint.measureText(str);
	   }
	   
	@Override
	public void run() {
		getTextWidth();
		if (textWidth >= this.getWidth()) {
			currentScrollX += 2;
			scrollTo(currentScrollX, 0);
			// Checked after the step, so a stop still applies one last 2-pixel move and then ends
			// the loop by not reposting.
			if (isStop) {
				return;
			}
			// Wraps once the scroll passes the view width plus half the text width and restarts
			// just off the left edge; e.g. width 300 and text 500 wrap at 550 and restart at -300.
			if (this.getScrollX() >= this.getWidth() + textWidth / 2) {
				scrollTo(-this.getWidth(), 0);
				currentScrollX = -this.getWidth();
			}
		} else {
			scrollTo(0, 0);
		}
		postDelayed(this, 5);
	}

	public void startScroll() {
		isStop = false;
		// Dropping any pending post first keeps a second call from starting a second loop at
		// double speed.
		this.removeCallbacks(this);
		post(this);
	}

	public void stopScroll() {
		isStop = true;
	}
	
	/**
	 * 开始滚动
	 */
	public void startFor0() {
	    currentScrollX = 0;
	    startScroll();
	}
	 
}
