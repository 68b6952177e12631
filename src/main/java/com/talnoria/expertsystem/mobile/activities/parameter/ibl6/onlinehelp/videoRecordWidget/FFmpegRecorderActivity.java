package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp.videoRecordWidget;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Short video recorder for the chat on devices before Android 7.0 (newer ones use the system
 * recorder). The caller passes the chat folder as "path"; the clip is written there as
 * <time>.mp4, recording stops by itself after MAX_DURATION_MS, and "next" registers the file
 * with the media store and returns its content Uri as the result data, like the system
 * recorder does. Cancel deletes the clip and returns RESULT_CANCELED.
 */
public class FFmpegRecorderActivity extends Activity {
	private static final String TAG = "FFmpegRecorderActivity";
	/** Same limit as the system recorder is given by the chat screens. */
	private static final int MAX_DURATION_MS = 10 * 1000;

	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private Camera camera;
	private int camerap = 0;// 0为后置摄像头
	private MediaRecorder mediaRecorder;
	private boolean recording = false;
	private long recordStart;
	private File videoFile;

	private ImageView recordIndicator;
	private TextView recordTime;
	private ImageButton flashIcon;
	private ImageButton switchIcon;
	private Button startBtn;
	private Button cancelBtn;
	private Button nextBtn;

	private String mPath;
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_recorder);
		mPath = getIntent().getStringExtra("path");
		setupViews();
	}

	@SuppressWarnings("deprecation")
	private void setupViews() {
		recordIndicator = (ImageView) findViewById(R.id.recorder_indicator);
		recordTime = (TextView) findViewById(R.id.record_time);
		recordIndicator.setVisibility(View.GONE);
		recordTime.setText(formatTime(0));
		flashIcon = (ImageButton) findViewById(R.id.recorder_flashlight);
		switchIcon = (ImageButton) findViewById(R.id.recorder_switch);
		surfaceView = (SurfaceView) findViewById(R.id.camera_preview);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(surfaceCallback);
		// Push buffers are needed by older Android versions to show the camera preview.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		startBtn = (Button) findViewById(R.id.recorder_start);
		startBtn.setText(R.string.take_record);
		startBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recording) {
					stopRecording();
				} else {
					startRecording();
				}
			}
		});
		cancelBtn = (Button) findViewById(R.id.recorder_cancel);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				videoTheEnd(false);
			}
		});
		nextBtn = (Button) findViewById(R.id.recorder_next);
		nextBtn.setEnabled(false);
		nextBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				videoTheEnd(true);
			}
		});
		switchIcon.setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);
		switchIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera cannot change while it is recording.
				if (recording) {
					return;
				}
				releaseCamera();
				camerap = camerap == 0 ? 1 : 0;
				openCamera();
			}
		});
		flashIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (camera == null) {
					return;
				}
				// The torch can be switched while recording; only OFF and TORCH are toggled.
				Parameters parameters = camera.getParameters();
				if (Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode())) {
					parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
					flashIcon.setSelected(false);
				} else {
					parameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
					flashIcon.setSelected(true);
				}
				camera.setParameters(parameters);
			}
		});
	}

	private void openCamera() {
		try {
			camera = Camera.open(camerap);
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
			// The torch button is offered only by cameras that have one.
			List<String> flashModes = camera.getParameters().getSupportedFlashModes();
			flashIcon.setVisibility(flashModes != null && flashModes.contains(Parameters.FLASH_MODE_TORCH)
					? View.VISIBLE : View.GONE);
			flashIcon.setSelected(false);
		} catch (Exception e) {
			Log.e(TAG, "cannot open camera " + camerap, e);
			releaseCamera();
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startRecording() {
		if (camera == null) {
			return;
		}
		File folder = new File(mPath);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// A new take replaces an earlier one that was not sent.
		deleteVideo();
		videoFile = new File(folder, System.currentTimeMillis() + ".mp4");
		mediaRecorder = new MediaRecorder();
		camera.unlock();
		mediaRecorder.setCamera(camera);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		int quality = CamcorderProfile.hasProfile(camerap, CamcorderProfile.QUALITY_480P)
				? CamcorderProfile.QUALITY_480P : CamcorderProfile.QUALITY_LOW;
		mediaRecorder.setProfile(CamcorderProfile.get(camerap, quality));
		// Portrait: back sensors are mounted at 90 degrees, front ones at 270.
		mediaRecorder.setOrientationHint(camerap == 0 ? 90 : 270);
		mediaRecorder.setMaxDuration(MAX_DURATION_MS);
		mediaRecorder.setOutputFile(videoFile.getPath());
		mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
		mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
					stopRecording();
				}
			}
		});
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "cannot start recording", e);
			releaseRecorder();
			deleteVideo();
			return;
		}
		recording = true;
		recordStart = System.currentTimeMillis();
		nextBtn.setEnabled(false);
		switchIcon.setEnabled(false);
		recordIndicator.setVisibility(View.VISIBLE);
		startBtn.setSelected(true);
		handler.post(timerRunnable);
	}

	private void stopRecording() {
		if (!recording) {
			return;
		}
		recording = false;
		handler.removeCallbacks(timerRunnable);
		boolean saved = true;
		try {
			mediaRecorder.stop();
		} catch (RuntimeException e) {
			// stop() fails when no frame was recorded, e.g. after a very short tap.
			Log.w(TAG, "recording too short", e);
			saved = false;
		}
		releaseRecorder();
		if (!saved) {
			deleteVideo();
		}
		nextBtn.setEnabled(saved);
		switchIcon.setEnabled(true);
		recordIndicator.setVisibility(View.GONE);
		startBtn.setSelected(false);
	}

	private void releaseRecorder() {
		if (mediaRecorder != null) {
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			if (camera != null) {
				camera.lock();
			}
		}
	}

	private void deleteVideo() {
		if (videoFile != null && videoFile.exists()) {
			videoFile.delete();
		}
		videoFile = null;
	}

	private final Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			recordTime.setText(formatTime(System.currentTimeMillis() - recordStart));
			handler.postDelayed(this, 500);
		}
	};

	private static String formatTime(long millis) {
		long seconds = millis / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	// 关闭Activity
	public void videoTheEnd(boolean isVideoOK) {
		stopRecording();
		if (isVideoOK && videoFile != null) {
			// The chat screens look the clip up through MediaStore.Video.Media.DATA, so it is
			// registered there and its content Uri returned.
			ContentValues values = new ContentValues();
			values.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
			values.put(MediaStore.Video.Media.TITLE, videoFile.getName());
			values.put(MediaStore.Video.Media.DISPLAY_NAME, videoFile.getName());
			values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
			values.put(MediaStore.Video.Media.SIZE, videoFile.length());
			values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
			Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null) {
				Intent i = new Intent();
				i.setData(uri);
				setResult(RESULT_OK, i);
				finish();
				return;
			}
			Log.e(TAG, "media store refused " + videoFile);
		}
		deleteVideo();
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen ends a take in progress; the clip recorded so far is kept.
		stopRecording();
	}

	@Override
	public void onBackPressed() {
		videoTheEnd(false);
	}

	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Opened with the surface and released with it, so the camera is held only while
			// the preview is on screen.
			openCamera();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (camera == null || recording) {
				return;
			}
			camera.stopPreview();
			try {
				camera.setPreviewDisplay(holder);
			} catch (IOException e) {
				Log.e(TAG, "preview", e);
			}
			camera.startPreview();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			stopRecording();
			releaseCamera();
		}
	};
}
