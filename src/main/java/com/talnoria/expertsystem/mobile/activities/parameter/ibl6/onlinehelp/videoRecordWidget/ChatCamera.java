/*
 * An Android activity that shows a portrait camera preview, takes one JPEG photo and writes it to
 * the file named by the "path" intent extra. It then hands that path back to the caller. The
 * SurfaceHolder callback opens the selected camera when the surface appears, applies JPEG and
 * picture-size settings and starts the preview when the surface changes, and releases the camera
 * when the surface is destroyed. The shutter button or a camera/search key calls takePic, whose
 * JPEG callback gives the bytes to an AsyncTask that saves them and enables Next only on success.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp.videoRecordWidget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ChatCamera extends Activity {

	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private Camera camera;
	private Camera.Parameters cameraParameters;
	private File picture;

	private Button nextBtn;
	private Button btnSave;
	private Button cancelBtn;
	/**
	 * Camera id passed to Camera.open; the switch button toggles it between 0 and 1, and
	 * surfaceCreated reopens whichever id it holds.
	 */
	private int camerap = 0;// 0为后置摄像头
	private ImageButton flashIcon;
	private ImageButton switchIcon;

	private String mPath;
	/**
	 * Capture guard set by takePic and cleared by the JPEG callback, a camera switch or a new
	 * surface, so repeated presses start only one takePicture.
	 */
	private boolean isTakingPicture = false;

	private static final String TAG = "CameraActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_recorder);
		Intent mIntent=getIntent();
		// Destination file for the JPEG, also returned unchanged in the OK result.
		mPath=mIntent.getStringExtra("path");
		setupViews();
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void setupViews() {
		((ImageView) findViewById(R.id.recorder_indicator))
				.setVisibility(View.GONE);
		((TextView) findViewById(R.id.record_time)).setVisibility(View.GONE);
		flashIcon = (ImageButton) findViewById(R.id.recorder_flashlight);
		switchIcon = (ImageButton) findViewById(R.id.recorder_switch);
		surfaceView = (SurfaceView) findViewById(R.id.camera_preview);
		surfaceView.setVisibility(View.VISIBLE);
		switchIcon.setVisibility(View.VISIBLE);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(surfaceCallback);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		btnSave = (Button) findViewById(R.id.recorder_start);
		btnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				takePic();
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
		// Next stays disabled until SavePictureTask reports a successful write.
		nextBtn.setEnabled(false);
		nextBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				videoTheEnd(true);
			}
		});
		switchIcon.setEnabled(true);
		// 切换前后摄像头
		switchIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current camera is released before the other id is opened. The new camera
				// gets only the preview display and 90-degree orientation here; the parameters
				// from surfaceChanged are applied again only when the surface changes.
				if (camerap == 1) {
					camera.stopPreview();
					camera.release();
					camera = null;
					camerap = 0;
					camera = Camera.open(camerap);
					try {
						camera.setPreviewDisplay(surfaceHolder);
						camera.setDisplayOrientation(90);						
					} catch (IOException exception) {
						camera.release();
						camera = null;
					}
				} else {
					camera.stopPreview();
					camera.release();
					camera = null;
					camerap = 1;
					camera = Camera.open(camerap);
					try {
						camera.setPreviewDisplay(surfaceHolder);
						camera.setDisplayOrientation(90);	
					} catch (IOException exception) {
						camera.release();
						camera = null;
					}
				}
				// Restarting the preview and clearing the guard lets a capture start on the newly
				// opened camera.
				camera.startPreview();
				isTakingPicture = false;
			}
		});
	}

	/*
	 * 自动聚焦，单击屏幕时触发
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			try {
				// A null callback starts focusing without reporting the result; the method returns
				// true, so every touch is consumed.
				camera.autoFocus(null);
			} catch (RuntimeException e) {
				// Focus is only available while the preview is running.
				Log.w(TAG, "autoFocus failed", e);
			}
		}
		return true;
	}

	// 关闭Activity
	public void videoTheEnd(boolean isVideoOK) {
		Intent i = new Intent();
		if (isVideoOK) {
			// -1 equals Activity.RESULT_OK, and the path extra tells the caller where the photo
			// was saved.
			int cancelResult = -1;
			i.putExtra("path", mPath);
			ChatCamera.this.setResult(cancelResult, i);
		} else {
			// 0 equals Activity.RESULT_CANCELED; the intent carries no extras.
			int cancelResult = 0;
			ChatCamera.this.setResult(cancelResult, i);
		}
		ChatCamera.this.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key so the system does not also handle it.
		if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_SEARCH) {
			takePic();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void takePic() {
		if (isTakingPicture) {
			return;
		}
		// The preview is stopped after each capture in pictureCallback and must be running again
		// before takePicture.
		camera.startPreview();
		isTakingPicture = true;
		camera.takePicture(shutterCallback, rawCallback, pictureCallback);
	}

	/*
	 * 以下代码是实现部分回调接口
	 */
	// 快门回调接口
	private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {

		}
	};

	// 获取原始图像数据回调接口
	private Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		// Raw data is ignored; only the JPEG callback produces output.
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

		}
	};

	// 获取经过jpeg压缩后的图像数据回调接口
	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// The JPEG is written off the UI thread, and Next becomes usable once it has been
			// saved.
			new SavePictureTask().execute(data);
			// Next is disabled while the new file is being written. The preview stays stopped,
			// showing the captured frame, until takePic or a camera switch restarts it.
			nextBtn.setEnabled(false);
			camera.stopPreview();
			isTakingPicture = false;
		}
	};

	// 使用AsyncTask来保存获取到的图片
	class SavePictureTask extends AsyncTask<byte[], String, String> {
		@Override
		protected String doInBackground(byte[]... params) {
			// 保存到mPath指定的文件
			picture = new File(mPath);
			Log.e("dev", "dev"+mPath);
			try {
				FileOutputStream out = new FileOutputStream(
						picture.getPath());
				out.write(params[0]);
				out.close();
				// On success the path is returned; any exception leads to null instead.
				return mPath;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// This runs on the UI thread after the write, so Next is enabled only when the file
			// was saved.
			nextBtn.setEnabled(result != null);
		}
	}

	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.i(TAG, "surfaceCallback====");
			isTakingPicture = false;
			// If setPreviewDisplay fails, the camera is released and the field is left null.
			camera = Camera.open(camerap);// 打开当前选择的摄像头
			try {
				camera.setPreviewDisplay(holder);
				camera.setDisplayOrientation(90);
			} catch (IOException exception) {
				camera.release();
				camera = null;
			}
		}

		@SuppressLint("NewApi")
		@Override
		// surface格式或尺寸改变时触发
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			Log.i(TAG, "====surfaceChanged");
			// The JPEG format and quality 100 are set both through raw keys and setters. A
			// rotation of 90 makes the saved JPEG match the portrait preview.
			cameraParameters = camera.getParameters();
			cameraParameters.setPictureFormat(PixelFormat.JPEG);
			cameraParameters.set("jpeg-quality", 100);
			cameraParameters.set("rotation", 90);
			cameraParameters.setJpegQuality(100);// 设置所有编码照片质量都为100,达到不损失原始图像质量
			// 获取摄像头支持的照片尺寸列表
			List<Size> pictureSizeList = cameraParameters
					.getSupportedPictureSizes();
			// Sizes are only changed when the camera offers more than one; the default size is
			// kept if no size reaches 600x480.
			if (pictureSizeList.size() > 1) {
				int w = 0;
				int h = 0;
				// When the first size is no larger than 600x480, the list is scanned forward;
				// otherwise it is scanned from the end. For example, [320x240, 640x480, 1280x960]
				// starts small, so the forward scan picks 640x480. With [1280x960, 640x480,
				// 320x240], the first width 1280 exceeds 600, so the backward scan skips 320x240
				// and picks 640x480.
				if (pictureSizeList.get(0).height <= 480
						&& pictureSizeList.get(0).width <= 600) {
					for (int i = 0; i < pictureSizeList.size(); i++) {
						Size cur = pictureSizeList.get(i);
						// 取第一个不小于600px*480px的尺寸
						if (cur.width >= 600 && cur.height >= 480) {
							w = cur.width;
							h = cur.height;
							break;
						}
					}
				} else {
					for (int i = pictureSizeList.size() - 1; i > -1; i--) {
						Size cur = pictureSizeList.get(i);
						// 从列表末尾起取第一个不小于600px*480px的尺寸
						if (cur.width >= 600 && cur.height >= 480) {
							w = cur.width;
							h = cur.height;
							break;
						}
					}
				}
				if (w > 0) {
					cameraParameters.setPictureSize(w, h);
				}
			}
			// The parameters must be applied before the preview starts so the new picture size
			// takes effect.
			camera.setParameters(cameraParameters);
			camera.startPreview();
			flashIcon.setVisibility(View.VISIBLE);
			// Each surfaceChanged replaces the listener. It toggles only between OFF and TORCH;
			// any other mode, or null when flash is unsupported, is left as is, though
			// setParameters is still called.
			flashIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					cameraParameters = camera.getParameters();
					if (Parameters.FLASH_MODE_OFF.equals(
							cameraParameters.getFlashMode())) {
						flashIcon.setSelected(true);
						cameraParameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
					} else if (Parameters.FLASH_MODE_TORCH.equals(
							cameraParameters.getFlashMode())) {
						flashIcon.setSelected(false);
						cameraParameters.setFlashMode(Parameters.FLASH_MODE_OFF);
					}
					camera.setParameters(cameraParameters);
				}
			});
		}

		// surface销毁时触发
		@Override
		public void surfaceDestroyed(SurfaceHolder arg0) {
			Log.i(TAG, "====surfaceDestroyed");
			// Releasing here frees the device camera; surfaceCreated opens it again when the
			// surface returns.
			camera.stopPreview();
			camera.release();
			camera = null;
		}

	};
}
