/*
 * Lets a user send a question as typed text or as a voice clip recorded while the mic button is
 * held; both are posted to question!add.action with the device's ANDROID_ID. A press configures
 * MediaRecorder through setParam, starts a one-second tick timer and a 100 ms volume timer, then
 * records. A release stops, renames and uploads the clip. If the ticks pass 60 seconds first,
 * WHAT_TIMEOUT makes uiHandler stop and upload instead. timer and timePassed are shared by the
 * Timer thread and the UI thread under the activity's lock.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugexperience;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.CommonUtil;
import com.talnoria.expertsystem.mobile.common.FilePath;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *  用户反馈，提出问题，实现了语音提问与文字提问两种功能。
 * */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
	private AQuery aq;

	//发送按钮
	private Button send;
	
	//语音提问部分
	private LinearLayout btnMic; // 提问按钮
	private FrameLayout sensor; // 音量检测图片容器
	private MediaRecorder mediaRecorder; // 录音控件
	private MediaPlayer mediaPlayer; // 文件播放控件
	private List<ImageView> animList; // 音量检测图片
	private static final String TAG = "FeedbackActivity"; // 调试名
	/**
	 * Compared with timePassed, which counts ticks starting with one at the moment of the press,
	 * so the 61st tick, about 60 s in, is the first to exceed it.
	 */
	private static final int TIME_LIMIT = 60; // 用时限制，秒
	private static final int WHAT_TIMEOUT = 0; // 消息处理常量
	private static final int WHAT_TIMEPASS = 1; // 消息处理常量
	private static final int WHAT_PLAYING = 2; // 消息处理常量
	private static final int WHAT_STOP = 3; // 消息处理常量
	private static final int WHAT_VOLUME_CHANGING = 4; // 消息处理常量
	private Timer timer;
	private Timer timerVol;
	/**
	 * Written by the Timer thread and read on touch release; both sides hold the activity's lock.
	 */
	private int timePassed = 0;
	private ESDialog mProgressDialog;
	/**
	 * Timeout in milliseconds, handed with ProgressTimeOutListener to the progress dialog; that
	 * listener shows a timeout message and dismisses the dialog.
	 */
	private static final int TIME_OUT = 30000; // 超时自定逻辑操作的超时时间(ms)
	/**
	 * Set by setParam for each recording and changed by stopRecord after the rename; uploadVoice
	 * sends whichever path it holds at that moment.
	 */
	private String currentFileName;
	private static final String RECORD_FILE_PATH = FilePath.SDCARD
			+ "/电梯专家/FeedbackInfo/";
	private static final String DATA_UPLOAD_ACTION = "dataUpload.action";
	private static final int DATA_TYPE_FEEDBACK = 5;
	
	//提问文字部分
	private LinearLayout btnText; // 提问按钮
	private ScrollView scrollView;
	private EditText textInput; // 问题描述
	private InputMethodManager imm;

	// 消息处理
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Order matters: stopRecord renames the file and updates currentFileName before
			// uploadVoice reads it.
			case WHAT_TIMEOUT:
				setSensorVisible(false);
				displayToast(getString(R.string.feedback_exceed_time));
				stopRecord();
				uploadVoice();
				break;
			case WHAT_TIMEPASS:
				break;
			case WHAT_PLAYING:
				break;
			case WHAT_STOP:
				break;
			case WHAT_VOLUME_CHANGING:
				// 根据声音大小改变绘图
				if (mediaRecorder != null) {
					int maxAmpitude = mediaRecorder.getMaxAmplitude();
					ImageView image = (ImageView) findViewById(R.id.feedback_volume_img);
					image.setImageLevel(maxAmpitude);
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		aq = new AQuery(this);

		send = (Button) findViewById(R.id.send);
		send.setOnClickListener(this);
		
		btnMic = (LinearLayout) findViewById(R.id.btn_mic);
		// Being clickable makes the layout accept the whole touch stream, so ACTION_UP still
		// reaches ButtonMicListener after it returns false for ACTION_DOWN.
		btnMic.setClickable(true);

		btnMic.setOnTouchListener(new ButtonMicListener());

		sensor = (FrameLayout) findViewById(R.id.feedback_sensor);

		textInput = (EditText) findViewById(R.id.feedback_text);

		// 获取输入法管理
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// 初始化进度条
		mProgressDialog = new ESDialog(this);
		mProgressDialog.setTitle(R.string.feedback_sending);
		mProgressDialog.setMessage(R.string.communication_test_detail_waiting_message);
		mProgressDialog.setImage(R.drawable.es_dialog_loading);
		mProgressDialog.setIsAnimation(true);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setTimeOut(TIME_OUT, new ProgressTimeOutListener());

		animList = new ArrayList<ImageView>();
		boolean isExists;
		//检测录音文件夹是否存在,不存在便重新创建
		isExists = isFolderExists(RECORD_FILE_PATH);
		// isFolderExists already tried mkdir once, so this second attempt only runs after that one
		// failed; mkdir makes only the last folder, not missing parents.
		if (!isExists) {
			File folder = new File(RECORD_FILE_PATH);
			folder.mkdir();
		}
	}

	@Override
	public void onClick(View view) {
		// Only the send button is registered with this listener, so every click uploads the typed
		// text.
		uploadText();
	}

	// 语音录入按钮监听器
	class ButtonMicListener implements View.OnTouchListener {
		public boolean onTouch(View view, MotionEvent event) {
			// Checked on every touch event, before the network test. Any result from
			// DataUtil.checkSDCard other than 2 shows the storage toast and consumes the event
			// without recording.
			if (DataUtil.checkSDCard(10 * 1024) != 2) {
				displayToast(getString(R.string.feedback_sd_fail));
				return true;
			}

			boolean accessibility = CommonUtil
					.isConnectAvailable(FeedbackActivity.this);
			if (accessibility) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setSensorVisible(true);
					// 参数设置
					setParam();
					timePassed = 0;
					// 开始计时Timer
					timer = new Timer();
					// Both timers fire at once and then repeat: every 1000 ms for the time limit
					// and every 100 ms for the volume image.
					timer.schedule(new TimeCheckJob(), 0, 1000);

					timerVol = new Timer();
					timerVol.schedule(new VolumeRefreshJob(), 0, 100);

					// setParam must run first, because it creates the recorder if needed and sets
					// currentFileName, which startRecord opens.
					startRecord();
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Past the limit, the timeout path stops and uploads instead, so a release
					// then does nothing more.
					synchronized (FeedbackActivity.this) {
						if (timePassed <= TIME_LIMIT) {
							setSensorVisible(false);
							cancelTimers();
							stopRecord();
							uploadVoice();
						}
					}
				}
			} else {
				// Without a connection, any touch stops the timers and any recording in progress,
				// then consumes the event, so nothing is uploaded.
				displayToast(getString(R.string.feedback_net_failed));
				cancelTimers();
				stopRecord();
				setSensorVisible(false);
				return true;
			}

			// Returning false lets the clickable layout also handle the event.
			return false;
		}
	}

	// 设置录音相关的界面信息
	private void setSensorVisible(boolean bool) {
		if (bool) {
			sensor.setVisibility(View.VISIBLE);
		} else {
			sensor.setVisibility(View.GONE);
		}
	}

	// 取消计时Timer
	private synchronized void cancelTimers() {
		// Nulling timer makes a TimeCheckJob run that is waiting on the lock return without
		// counting; callers from the UI thread reach this under the same lock.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerVol != null) {
			timerVol.cancel();
		}
	}

	// 设置录音参数
	private void setParam() {
		// A recorder left from the previous clip is reused; after stop it accepts a new source,
		// format and output file. Files are named by the current time in milliseconds, as
		// <millis>.amr.
		if (mediaRecorder == null) {
			mediaRecorder = new MediaRecorder();
		}
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		currentFileName = RECORD_FILE_PATH + "/" + System.currentTimeMillis()
				+ ".amr";
		mediaRecorder.setOutputFile(currentFileName);
	}

	// 开始录音
	private void startRecord() {
		try {
			// Any player is released before recording starts.
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			File f = new File(currentFileName);
			if (!f.exists()) {
				f.createNewFile();
			}
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (Exception e) {
			// On any failure, including prepare or start rejecting the setup, the recorder is
			// released and nulled, so the next press builds a new one through setParam.
			releaseMediaRecorder();
			displayToast(getString(R.string.feedback_not_support));
			e.printStackTrace();
		}
	}

	// 释放录音资源
	private void releaseMediaRecorder() {
		try {
			if (mediaRecorder == null) {
				return;
			}
			// reset before release returns the recorder to its idle state; nulling the field tells
			// setParam and stopRecord that no recorder exists.
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
	}

	// 录音计时Timer，超过时间限制时结束录音并上传
	class TimeCheckJob extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's thread. UI changes, stopping and uploading go through uiHandler.
			synchronized (FeedbackActivity.this) {
				// A cancelled timer has set this to null, so a tick that waited on the lock during
				// a release returns without counting or timing out.
				if (timer == null) {
					return;
				}
				timePassed++;
				uiHandler.sendEmptyMessage(WHAT_TIMEPASS);
				// 查看录音是否达到时间限制
				if (timePassed > TIME_LIMIT) {
					// Cancelling before posting WHAT_TIMEOUT means only one timeout message is
					// sent per recording.
					cancelTimers();
					uiHandler.sendEmptyMessage(WHAT_TIMEOUT);
				}
			}
		}
	}

	// 刷新音量显示Timer
	class VolumeRefreshJob extends TimerTask {
		@Override
		public void run() {
			// Only posts a message; the amplitude is read on the UI thread in uiHandler.
			uiHandler.sendEmptyMessage(WHAT_VOLUME_CHANGING);
		}
	}

	// 停止录音
	private void stopRecord() {
		if (mediaRecorder == null) {
			return;
		}
		try {
			// stop throws a RuntimeException when nothing or no data was recorded, which is caught here.
			// On success, the file is renamed with the seconds prefix, e.g. "12_<millis>.amr", and
			// currentFileName follows so uploadVoice sends the renamed path.
			mediaRecorder.stop();
			File file = new File(currentFileName);
			String preName = file.getName();
			currentFileName = RECORD_FILE_PATH + "/" + timePassed + "_"
					+ preName;
			file.renameTo(new File(currentFileName));
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	//取消动画
	private void stopAnim() {
		// Hides every image in animList and stops its animation; each image's drawable must be an
		// AnimationDrawable for the cast to succeed.
		for (ImageView iv : animList) {
			iv.setVisibility(View.GONE);
			AnimationDrawable ad = (AnimationDrawable) iv.getDrawable();
			ad.stop();
		}
	}

	// 语音上传功能接口
	private void uploadVoice() {
		Map<String, Object> params = new HashMap<String, Object>();
		// The recording is sent as a File parameter, with type 1 marking a voice question. The
		// dialog is shown before the request and cancelled in the callback whatever the outcome.
		params.put("file", new File(currentFileName));
		params.put("type", 1);
		params.put("deviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
		mProgressDialog.show();
		String url = this.getString(R.string.web_url_2)
				+ "question!add.action";
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null) {
					try {
						String msg = json.get("msg").toString();
						// A msg other than success or fail gives no toast, and a missing msg key
						// throws JSONException, which is only logged.
						if ("success".equals(msg)) {
							displayToast(getString(R.string.upload_success));
						} else if ("fail".equals(msg)) {
							displayToast(getString(R.string.upload_failed));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					displayToast(getString(R.string.upload_failed));
				}
				mProgressDialog.cancel();
			}
		});
	}
	
	// 文字信息上传功能接口
		private void uploadText() {
			Map<String, Object> params = new HashMap<String, Object>();
			// Sends the field text as it stands, untrimmed and possibly empty, with type 0 marking
			// a text question.
			params.put("content", textInput.getText().toString());
			params.put("type", 0);
			params.put("deviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
			mProgressDialog.show();
			String url = this.getString(R.string.web_url_2)
					+ "/question!add.action";
			aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
				public void callback(String url, JSONObject json, AjaxStatus status) {
					if (json != null) {
						try {
							String msg = json.get("msg").toString();
							if ("success".equals(msg)) {
								displayToast(getString(R.string.upload_success));
								// On success the text stays in the field; only its focus is
								// removed.
								textInput.clearFocus();
							} else if ("fail".equals(msg)) {
								displayToast(getString(R.string.upload_failed));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						displayToast(getString(R.string.upload_failed));
					}
					mProgressDialog.cancel();
				}
			});
		}

	// 超时监听器
	class ProgressTimeOutListener implements ESDialog.OnTimeOutListener {
		public void onTimeOut(ESDialog dialog) {
			displayToast(getString(R.string.common_time_out));
			// Dismissing here ends the progress display even if the request's callback never
			// arrives.
			dialog.dismiss();
		}
	}

	class FileComparator implements Comparator<File> {
		/**
		 * Orders files by modification time, older first.
		 */
		public int compare(File file1, File file2) {
			if (file1.lastModified() > file2.lastModified()) {
				return 1;
			} else {
				return -1;
			}
		}
	}

	/**
	 * 判断文件夹是否存在，不存在则尝试创建
	 */
	private boolean isFolderExists(String path) {
		File file = new File(path);
		// Returns true if the path exists, otherwise the result of a single mkdir. If mkdir
		// throws, a toast is shown and false is returned.
		if (!file.exists()) {
			try {
				boolean result = file.mkdir();
				if (result) {
					return true;
				} else {
					return false;
				}
			} catch (Exception ee) {
				displayToast(getString(R.string.feedback_create_folder_failed));
				return false;
			}
		} else {
			return true;
		}
	}

	public int px2dip(float pxVakue) {
		final float scale = getResources().getDisplayMetrics().density;
		// Divides by the display density and adds 0.5 so the cast rounds to the nearest value: 100
		// px at density 1.5 gives 66.67 + 0.5, truncated to 67.
		return (int) (pxVakue / scale + 0.5f);
	}

	protected void close() {
		finish();
	}

	public void onPause() {
		super.onPause();
		// Leaving the screen cancels both timers and releases the recorder without stopping it, so
		// no upload follows; setParam builds a new recorder on the next press.
		cancelTimers();
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}
}
