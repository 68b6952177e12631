/*
 * Shows one recorded elevator fault, runs a Bluetooth analysis of it and uploads the captured
 * bytes. The fault arrives in the intent as an "info" map plus an "index" extra, and onCreate
 * fills the header and the code meaning from the map and CSV assets. The analysis button sends
 * request frames whose replies collect in an ErrorAnalysisDataStore tied to mHandler. When the
 * all-data message arrives, the handler picks a condition class by name, calls its query method
 * through reflection, and shows the findings with the lift's running state. The upload button
 * hex-dumps the store's bytes to a file and posts it, so it reads the mDataStore that only
 * analysis() creates.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.CSVFile;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.FilePath;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.FileUtils;
import com.talnoria.expertsystem.mobile.common.util.NetUtils;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Title: ErrorDetailActivity
 * </p>
 * <p>
 * Description: 错误分析-详情（IBL6）
 * </p>
 */
public class ErrorDetailActivity extends BaseActivity {
	private Button btnAnalysis = null;
	private Button btnUpload = null;
	private TextView tvResult = null;
	TextView tv_time;
	/**
	 * Kept as a field because onCreate attaches a click listener to it after initBaseView has
	 * looked it up.
	 */
	TextView tv_code;

	// 上传动作
	private final static String DATA_UPLOAD_ACTION = "dataUpload.action";

	// 消息码：分析中（蓝牙接收区域数据后发送）
	public final static int MESSAGE_RECEIVE_PERDATA = 1000;

	// 消息码：分析中（蓝牙接收数据后发送）
	public final static int MESSAGE_RECEIVE_ALLDATA = 2000;

	/**
	 * Sends the multipart upload in upload(); bound to this activity.
	 */
	private AQuery aq = null;

	// 描述报文数据
	private ErrorAnalysisDataStore mDataStore = null;

	// 待数据报文获取提示对话框
	private ESDialog dialogImageWaiting = null;

	// 资源
	private AssetManager assets = null;

	/**
	 * 封装通用故障信息
	 */
	private HashMap<String, Object> map = null;

	/**
	 * 分析条件类所在的包名
	 * 
	 * @see {@link #mHandler}
	 */
	private final static String PACKAGE_NAME = "com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.conditions";

	/**
	 * Joined with PACKAGE_NAME and the fault code to name a logic condition class, e.g. code "12"
	 * gives PACKAGE_NAME + ".logic.Er12".
	 */
	private final static String LOGIC_PERFIX = ".logic.Er";

	/**
	 * Joined with PACKAGE_NAME and a name from driver_error_mapping.txt to name a driver condition
	 * class.
	 */
	private final static String DRIVER_PERFIX = ".driver.";

	/**
	 * 故障类型：--部件参数分析
	 */
	private final static int TROUBLE_DIALOG_TYPE_ELEVATOR = 0;

	/**
	 * 故障类型：驱动代码分析
	 */
	private final static int TROUBLE_DIALOG_TYPE_DRIVER = 1;

	/**
	 * Activity创建
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_error_analysis_detail);
		// Taken from the activity group here; analysis() still checks it for null and for a live
		// connection before sending anything.
		mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
		aq = new AQuery(this);
		assets = getAssets();

		// Unchecked cast; initBaseView and mHandler unbox values from this map, so a missing or
		// wrongly typed entry fails there.
		map = (HashMap<String, Object>) getIntent().getSerializableExtra("info");

		// Must follow setContentView and the map assignment, since it looks up views and reads the
		// map; it also assigns tv_code, which the listener below needs.
		initBaseView();

		// Tapping the fault code opens the whole record with its state bits.
		tv_code.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes every extra of this intent on, so the info screen gets the same map and
				// index.
				startActivity(new Intent(ErrorDetailActivity.this, ErrorInfoActivity.class).putExtras(getIntent()));
			}
		});

		// 开始分析
		btnAnalysis = (Button) findViewById(R.id.btn_analysis);
		btnAnalysis.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				analysis();
			}
		});

		// 上传数据
		btnUpload = (Button) findViewById(R.id.btn_upload);
		btnUpload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				upload();
			}
		});

	}

	/**
	 * 开始分析数据
	 */
	private void analysis() {
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			dialogImageWaiting = new ESDialog(this);
			dialogImageWaiting.setCancelable(true);
			dialogImageWaiting.setTitle(getString(R.string.ea_please_wait));
			dialogImageWaiting.setMessage(getString(R.string.ea_analyzing));
			dialogImageWaiting.setImage(R.drawable.es_dialog_loading);
			dialogImageWaiting.setIsAnimation(true);
			dialogImageWaiting.show();
			// Drops messages still queued from an earlier run, so a late reply or timeout cannot
			// close the new dialog or trigger analysis on stale data.
			mHandler.removeCallbacksAndMessages(null);

			// 获取故障ID
			int index = getIntent().getIntExtra("index", 1) - 1;
			// The index extra is 1-based and the factory takes it 0-based: index 3 gives 2, and a
			// missing extra gives 0.
			ArrayList<byte[]> datas = new ErrorAnalysisCommandFactory(index).getCommandData();
			// The store is given mHandler and the per-data code; mHandler treats only
			// MESSAGE_RECEIVE_ALLDATA as the end of a run.
			mDataStore = new ErrorAnalysisDataStore(mHandler, MESSAGE_RECEIVE_PERDATA, this);
			// Each frame is wrapped with the same store and sent in the order the factory returned
			// them.
			for (byte[] b : datas) {
				ErrorRequestCommand command = new ErrorRequestCommand(b, mDataStore);
				mBluetoothService.sendCommand(command);
			}
		} else {
			displayToast(getString(R.string.common_bluetooth_disconnect));
		}

	}

	/**
	 * 上传错误分析信息
	 */
	private void upload() {

		// 参数合法性检查
		if (!NetUtils.isNetAvailible(this)) {
			displayToast(getString(R.string.osc_net_unavaliable));
			return;
		}

		// Checked before anything is written, so no file is left behind when storage is missing.
		if (!FilePath.isCanUseSdCard()) {
			displayToast(getString(R.string.ea_sdcard_unavailable));
			return;
		}

		// The folder is made on demand; the same path is built again for the file name and for the
		// upload.
		String dirName = FilePath.SDCARD + "/电梯专家/";
		if (!FileUtils.isFolderExist(dirName)) {
			FileUtils.makeFolders(dirName);
		}

		// The dump is split into 64-character lines, with a blank line before each, including the
		// first. A 130-character dump becomes "\n\n" + 64 chars + "\n\n" + 64 chars + "\n\n" + 2
		// chars.
		String content = DataUtil.convertBytes2HEXString(mDataStore.mData);
		String newContent = "";
		int lineLength = 64;
		for (int i = 0; i < content.length(); i++) {
			if (i % lineLength == 0) {
				newContent += "\n\n";
			}
			newContent += content.charAt(i);
		}

		String fileName = FilePath.SDCARD + "/电梯专家/" + "tmp.txt";
		boolean append = false;
		// With append false each upload replaces tmp.txt, so only the current store's data is
		// sent.
		boolean ret = FileUtils.writeFile(fileName, newContent, append);

		if (ret) {
			// 发送数据上传请求
			Map<String, Object> params = new HashMap<String, Object>();
			// Points at the file just written, which the request sends as the "file" field.
			File file = new File(FilePath.SDCARD + "/电梯专家/" + "tmp.txt");
			params.put("file", file);
			params.put("type", 100);
			// The Android ID tells the server which device sent the data.
			params.put("deviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

			dialogImageWaiting = new ESDialog(this);
			dialogImageWaiting.setCancelable(true);
			dialogImageWaiting.setTitle(getString(R.string.ea_please_wait));
			dialogImageWaiting.setMessage(getString(R.string.ea_uploading_data));
			dialogImageWaiting.setImage(R.drawable.es_dialog_loading);
			dialogImageWaiting.setIsAnimation(true);
			dialogImageWaiting.show();

			// The server base URL comes from a string resource, and the action name is added to
			// it.
			String uploadUrl = getString(R.string.web_url) + DATA_UPLOAD_ACTION;
			aq.ajax(uploadUrl, params, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {

					try {
						// Success needs a non-null reply whose "msg" reads "success"; a reply
						// without "msg" throws JSONException, which is only logged, so no toast
						// appears.
						if (json != null && "success".equals(json.get("msg").toString())) {
							displayToast(getString(R.string.ea_upload_success));
						} else {
							displayToast(getString(R.string.ea_upload_failed));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Runs after either outcome and after a logged JSONException, so the waiting
					// dialog never stays open.
					dialogImageWaiting.dismiss();
				}
			});

		} else {
			// Nothing is sent when the file could not be written.
			displayToast(getString(R.string.ea_write_file_failed));
		}

	}

	/**
	 * 初始化通用View
	 */
	private void initBaseView() {
		// d0 to d3 are the four caption labels and d1_0 to d1_3 the matching value labels; the
		// fault type decides their texts.
		TextView d0 = (TextView) findViewById(R.id.dialog_title1);
		TextView d1 = (TextView) findViewById(R.id.dialog_title2);
		TextView d2 = (TextView) findViewById(R.id.dialog_title3);
		TextView d3 = (TextView) findViewById(R.id.dialog_title4);

		TextView tv_index = (TextView) findViewById(R.id.tv_index);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_code = (TextView) findViewById(R.id.tv_code);

		TextView d1_0 = (TextView) findViewById(R.id.dialog_text1);
		TextView d1_1 = (TextView) findViewById(R.id.dialog_text2);
		TextView d1_2 = (TextView) findViewById(R.id.dialog_text3);
		TextView d1_3 = (TextView) findViewById(R.id.dialog_text4);

		tvResult = (TextView) findViewById(R.id.common_result);

		// Shows the index as passed, with 0 as the default; analysis() defaults the same extra to
		// 1.
		tv_index.setText("" + getIntent().getIntExtra("index", 0));
		// Puts the date and the time on separate lines by turning the space into a line break.
		tv_time.setText(((String) (map.get("errorTime"))).replace(" ", "\n"));
		tv_code.setText((String) (map.get("errorCode")));

		TextView ecm = (TextView) findViewById(R.id.trouble_code_meaning);
		TextView cs = (TextView) findViewById(R.id.common_solution);

		// The asset names depend on the language tag, and the stored "pattern" preference is
		// handed to both CSV readers.
		String fileNameErrorCSV = "_ER_" + Definition.LANGUAGE_TAG + ".txt";
		String fileNameDetailCSV = "_DF_" + Definition.LANGUAGE_TAG + ".txt";
		String pattern = PrefUtil.getInstance(this).get("pattern");
		CSVFile csvErrorRes = new CSVFile("error", getAssets(), fileNameErrorCSV, pattern);
		CSVFile csvDetailRes = new CSVFile("error", getAssets(), fileNameDetailCSV, pattern);

		// Unboxed directly, so errorType must be present as an Integer; any type other than 0 or 1
		// leaves the layout's captions and texts as they are.
		int type = (Integer) map.get("errorType");
		String text[] = null;
		switch (type) {
		case TROUBLE_DIALOG_TYPE_ELEVATOR:
			d0.setText(R.string.ts_txt_floor);
			d1.setText(R.string.ts_txt_direction);
			d2.setText(R.string.ts_txt_elevator_speed);
			d3.setVisibility(View.GONE);

			d1_0.setText((String) map.get("floor"));

			int direction = (Integer) map.get("direction");
			// Direction 0 shows down and 2 shows up; every other value, 1 included, shows no
			// direction.
			switch (direction) {
			case 0:
				d1_1.setText(getResources().getString(R.string.ts_txt_direction_down));
				break;
			default:
				d1_1.setText(getResources().getString(R.string.ts_txt_direction_no));
				break;
			case 2:
				d1_1.setText(getResources().getString(R.string.ts_txt_direction_up));
				break;
			}
			d1_2.setText((String) map.get("speed"));
			d1_3.setVisibility(View.GONE);

			// On a hit, element 1 is shown as the meaning and element 2 as the solution, with
			// "-LF-" markers removed.
			text = csvErrorRes.getTroubleRecord((String) map.get("errorCode"), 1);
			if (text != null) {
				ecm.setText(text[1].replace("-LF-", ""));
				cs.setText(text[2].replace("-LF-", ""));
			} else {
				// 没有在表中查到相应的故障
				ecm.setText(R.string.ts_txt_default_code_meaning);
				cs.setText(R.string.ts_txt_default_common_solution);
			}
			break;

		// Driver faults fill all four captions and take their text from the detail table instead
		// of the error table.
		case TROUBLE_DIALOG_TYPE_DRIVER:
			d0.setText(R.string.ts_txt_given_speed);
			d1.setText(R.string.ts_txt_feedback_speed);
			d2.setText(R.string.ts_txt_bus_voltage);
			d3.setText(R.string.ts_txt_electric_current);

			d1_0.setText((String) map.get("givenSpeed"));
			d1_1.setText((String) map.get("feedbackSpeed"));
			d1_2.setText((String) map.get("busVoltage"));
			d1_3.setText((String) map.get("electricCurrent"));

			text = csvDetailRes.getTroubleRecord((String) map.get("errorCode"), 2);
			if (text != null) {
				ecm.setText(text[1].replace("-LF-", ""));
				cs.setText(text[2].replace("-LF-", ""));
			} else {
				// 没有在表中查到相应的故障
				ecm.setText(R.string.ts_txt_default_code_meaning);
				cs.setText(R.string.ts_txt_default_common_solution);
			}
			break;
		}

	}

	/**
	 * 数据接收处理器
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both completion and a null payload close the dialog; a null payload is read as a
			// timeout and ends handling. A per-data message with a payload changes nothing here.
			if (msg.what == MESSAGE_RECEIVE_ALLDATA || msg.obj == null) {
				// 关闭对话框
				if (dialogImageWaiting != null) {
					dialogImageWaiting.dismiss();
				}
				// 通讯超时
				if (msg.obj == null) {
					displayToast(getString(R.string.common_time_out));
					return;
				}
			}

			if (msg.what == MESSAGE_RECEIVE_ALLDATA) {
				String className = "";
				String code = (String) map.get("errorCode");
				// Code "3" is resolved through the driver mapping table; every other code names a
				// logic class directly.
				if ("3".equals(code)) {
					// 驱动故障
					CSVFile csvfile = new CSVFile(assets, "error_analysis/driver_error_mapping.txt");

					// Each row holds a power, an error code and a class name. The loop does not
					// stop at a match, so the last matching row decides; with no match className
					// stays empty.
					for (int i = 0, lengthOfRecord = csvfile.getRowCount(); i < lengthOfRecord; i++) {
						int power = Integer.parseInt(csvfile.getData(i, 0));
						int errorCode = Integer.parseInt(csvfile.getData(i, 1));
						String errorName = csvfile.getData(i, 2);
						// Rows with power up to 2 are matched by a boolean test on the store, and
						// the rest by comparing the store's value to the row's error code.
						if (power <= 2) {
							if (mDataStore.getE(0, power, errorCode)) {
								className = PACKAGE_NAME + DRIVER_PERFIX + errorName;
							}
						} else {
							if (mDataStore.getE(0, power) == errorCode) {
								className = PACKAGE_NAME + DRIVER_PERFIX + errorName;
							}
						}
					}
				} else {
					className = PACKAGE_NAME + LOGIC_PERFIX + code;
				}
				// 异常标志
				boolean isException = false;
				// Filled by the condition class's query method with one finding per entry.
				List<String> result = new ArrayList<String>();
				try {
					// An empty or unknown name ends up in the ClassNotFoundException branch, and
					// the result list stays empty.
					Class<?> cls = classLoader.loadClass(className);
					// The condition class must declare query(ErrorAnalysisDataStore, List) and
					// have a no-argument constructor for newInstance.
					Method m = cls.getDeclaredMethod("query", ErrorAnalysisDataStore.class, List.class);
					m.setAccessible(true);
					m.invoke(cls.newInstance(), mDataStore, result);
				} catch (ClassNotFoundException e) {
					isException = true;
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					isException = true;
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					isException = true;
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					isException = true;
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					isException = true;
					e.printStackTrace();
				} catch (InstantiationException e) {
					isException = true;
					e.printStackTrace();
				} finally {
					// The display is built in finally, so the screen is filled whether or not
					// reflection failed; exceptions not caught above still pass through here.
					StringBuffer buffer = null;
					if (isException) {
						buffer = new StringBuffer();
						// Several findings are numbered, e.g. "1.A\n2.B\n"; a single one is shown
						// without a number; none leaves only the closing hint.
						if (result.size() > 0) {
							// 最终结果
							if (result.size() > 1) {
								for (int i = 0; i < result.size(); i++) {
									buffer.append((i + 1) + "." + result.get(i) + "\n");
								}
							} else {
								buffer.append(result.get(0) + "\n");
							}
						}
						buffer.append("\n\n");
						buffer.append(getString(R.string.ea_error_cant_recover_restart));
						tvResult.setVisibility(View.VISIBLE);
						btnUpload.setVisibility(View.VISIBLE);
						findViewById(R.id.analysis_error_meaning_title).setVisibility(View.VISIBLE);
						findViewById(R.id.analysis_error_meaning).setVisibility(View.VISIBLE);
						// Modes 0 to 7 map to mode names; any other value leaves the mode empty in
						// the sentence.
						int runMode = mDataStore.getRunMode(-1);
						String modeState = "";
						switch (runMode) {
						case 0:
							modeState = mDataStore.mActivity.getString(R.string.ea_state_repair);
							break;
						case 1:
							modeState = mDataStore.mActivity.getString(R.string.ea_state_rescue);
							break;
						case 2:
							modeState = mDataStore.mActivity.getString(R.string.ea_state_selfstudy);
							break;
						case 3:
							modeState = mDataStore.mActivity.getString(R.string.ea_state_common);
							break;
						case 4:
							modeState = mDataStore.mActivity.getString(R.string.ea_state_reflat);
							break;
						case 5:
							modeState = mDataStore.mActivity.getString(R.string.ea_state_backtop);
							break;
						case 6:
							modeState = mDataStore.mActivity.getString(R.string.ea_state_brakeforce_test);
							break;
						case 7:
							modeState = mDataStore.mActivity.getString(R.string.ea_state_wriggle_auto_loc);
							break;
						}
						int floor = mDataStore.getFloor(-1);
						boolean direction0, direction1;
						String runningDirection = mDataStore.mActivity.getString(R.string.ea_no_running);
						String runningSequence = mDataStore.mActivity.getString(R.string.ea_null);
						// Flag 5 of byte 5 marks downward travel and is checked first; flag 4
						// marks upward; with neither set the text stays "not running".
						byte[] signal15Band = mDataStore.getChildData(true, -1);
						direction0 = DataUtil.getBooleanFrom(signal15Band[5], 5);
						if (direction0) {
							runningDirection = mDataStore.mActivity.getString(R.string.ea_down);
						} else {
							direction1 = DataUtil.getBooleanFrom(signal15Band[5], 4);
							if (direction1) {
								runningDirection = mDataStore.mActivity.getString(R.string.ea_up);
							}
						}
						// Steps 0 to 12 map to names; other values keep the null label set above.
						int sequence = mDataStore.getRunSequence(-1);
						switch (sequence) {
						case 0:
							runningSequence = mDataStore.mActivity.getString(R.string.ea_null);
							break;
						case 1:
							runningSequence = mDataStore.mActivity.getString(R.string.ea_kdy_output);
							break;
						case 2:
							runningSequence = mDataStore.mActivity.getString(R.string.ea_dir_given);
							break;
						case 3:
							runningSequence = mDataStore.mActivity.getString(R.string.ea_open_brake);
							break;
						case 4:
							runningSequence = mDataStore.mActivity.getString(R.string.ea_start_smooth_running);
							break;
						case 5:
							runningSequence = mDataStore.mActivity.getString(R.string.ea_accelerate);
							break;
						case 6:
							runningSequence = mDataStore.mActivity.getString(R.string.ea_regulation);
							break;
						case 7:
							runningSequence = mDataStore.mActivity.getString(R.string.ea_change);
							break;
						case 8:
							runningSequence = mDataStore.mActivity.getString(R.string.ea_door_proofread);
							break;
						case 9:
							runningSequence = mDataStore.mActivity.getString(R.string.ea_stop_no_speed);
							break;
						case 10:
							runningSequence = mDataStore.mActivity.getString(R.string.ea_down_brake);
							break;
						case 11:
							runningSequence = mDataStore.mActivity.getString(R.string.ea_dir_off);
							break;
						case 12:
							runningSequence = mDataStore.mActivity.getString(R.string.ea_kdy_off);
							break;
						}
						float feedbackSpeed = mDataStore.getFeedbackSpeed(-1);
						// 保留2位小数
						feedbackSpeed = Math.round(feedbackSpeed * 100.0F) / 100.0F;

						// Builds one sentence: mode, floor, direction, sequence step and speed,
						// joined by fixed phrases from resources.
						StringBuilder su = new StringBuilder(mDataStore.mActivity.getString(R.string.ea_error_occor_at));
						su.append(modeState);
						su.append(mDataStore.mActivity.getString(R.string.ea_runmode_lift_at));
						su.append(floor);
						su.append(mDataStore.mActivity.getString(R.string.ea_floor));
						su.append(runningDirection);
						su.append(mDataStore.mActivity.getString(R.string.ea_at));
						su.append(runningSequence);
						su.append(mDataStore.mActivity.getString(R.string.ea_state_speed));
						su.append(feedbackSpeed);

						TextView tv = (TextView) findViewById(R.id.analysis_error_meaning_content);
						tv.setText(su.toString());
						// With no findings the "solution not found" text goes in front of the
						// hint.
						if (result.size() != 0) {
							tvResult.setText(buffer.toString());
						} else {
							tvResult.setText(getString(R.string.ea_solution_not_found) + buffer.toString());
						}
						// 写入日志
						ErrorAnanlysisLogFile el = new ErrorAnanlysisLogFile(((String) map.get("errorTime")).replace(" ", "\n"), mDataStore);
						// Records this run under the fault time, with the same line break as the
						// header.
						el.writeAll();
					} else {
						// Builds the same display as the branch above, step for step.
						buffer = new StringBuffer();
						if (result.size() > 0) {
							// 最终结果
							if (result.size() > 1) {
								for (int i = 0; i < result.size(); i++) {
									buffer.append((i + 1) + "." + result.get(i) + "\n");
								}
							} else {
								buffer.append(result.get(0) + "\n");
							}
						}
						buffer.append("\n\n");
						buffer.append(getString(R.string.ea_error_cant_recover_restart));
						tvResult.setVisibility(View.VISIBLE);
						btnUpload.setVisibility(View.VISIBLE);
						findViewById(R.id.analysis_error_meaning_title).setVisibility(View.VISIBLE);
						findViewById(R.id.analysis_error_meaning).setVisibility(View.VISIBLE);
						// Same mode mapping as above; an unmapped mode gives an empty name.
						int runMode = mDataStore.getRunMode(-1);
						String modeState = "";
						switch (runMode) {
						case 0:
							modeState = mDataStore.mActivity.getString(R.string.ea_state_repair);
							break;
						case 1:
							modeState = mDataStore.mActivity.getString(R.string.ea_state_rescue);
							break;
						case 2:
							modeState = mDataStore.mActivity.getString(R.string.ea_state_selfstudy);
							break;
						case 3:
							modeState = mDataStore.mActivity.getString(R.string.ea_state_common);
							break;
						case 4:
							modeState = mDataStore.mActivity.getString(R.string.ea_state_reflat);
							break;
						case 5:
							modeState = mDataStore.mActivity.getString(R.string.ea_state_backtop);
							break;
						case 6:
							modeState = mDataStore.mActivity.getString(R.string.ea_state_brakeforce_test);
							break;
						case 7:
							modeState = mDataStore.mActivity.getString(R.string.ea_state_wriggle_auto_loc);
							break;
						}
						int floor = mDataStore.getFloor(-1);
						boolean direction0, direction1;
						String runningDirection = mDataStore.mActivity.getString(R.string.ea_no_running);
						String runningSequence = mDataStore.mActivity.getString(R.string.ea_null);
						// Same direction test as above: flag 5 of byte 5 first, then flag 4.
						byte[] signal15Band = mDataStore.getChildData(true, -1);
						direction0 = DataUtil.getBooleanFrom(signal15Band[5], 5);
						if (direction0) {
							runningDirection = mDataStore.mActivity.getString(R.string.ea_down);
						} else {
							direction1 = DataUtil.getBooleanFrom(signal15Band[5], 4);
							if (direction1) {
								runningDirection = mDataStore.mActivity.getString(R.string.ea_up);
							}
						}
						int sequence = mDataStore.getRunSequence(-1);
						switch (sequence) {
						case 0:
							runningSequence = mDataStore.mActivity.getString(R.string.ea_null);
							break;
						case 1:
							runningSequence = mDataStore.mActivity.getString(R.string.ea_kdy_output);
							break;
						case 2:
							runningSequence = mDataStore.mActivity.getString(R.string.ea_dir_given);
							break;
						case 3:
							runningSequence = mDataStore.mActivity.getString(R.string.ea_open_brake);
							break;
						case 4:
							runningSequence = mDataStore.mActivity.getString(R.string.ea_start_smooth_running);
							break;
						case 5:
							runningSequence = mDataStore.mActivity.getString(R.string.ea_accelerate);
							break;
						case 6:
							runningSequence = mDataStore.mActivity.getString(R.string.ea_regulation);
							break;
						case 7:
							runningSequence = mDataStore.mActivity.getString(R.string.ea_change);
							break;
						case 8:
							runningSequence = mDataStore.mActivity.getString(R.string.ea_door_proofread);
							break;
						case 9:
							runningSequence = mDataStore.mActivity.getString(R.string.ea_stop_no_speed);
							break;
						case 10:
							runningSequence = mDataStore.mActivity.getString(R.string.ea_down_brake);
							break;
						case 11:
							runningSequence = mDataStore.mActivity.getString(R.string.ea_dir_off);
							break;
						case 12:
							runningSequence = mDataStore.mActivity.getString(R.string.ea_kdy_off);
							break;
						}
						float feedbackSpeed = mDataStore.getFeedbackSpeed(-1);
						// 保留2位小数
						feedbackSpeed = Math.round(feedbackSpeed * 100.0F) / 100.0F;

						StringBuilder su = new StringBuilder(mDataStore.mActivity.getString(R.string.ea_error_occor_at));
						su.append(modeState);
						su.append(mDataStore.mActivity.getString(R.string.ea_runmode_lift_at));
						su.append(floor);
						su.append(mDataStore.mActivity.getString(R.string.ea_floor));
						su.append(runningDirection);
						su.append(mDataStore.mActivity.getString(R.string.ea_at));
						su.append(runningSequence);
						su.append(mDataStore.mActivity.getString(R.string.ea_state_speed));
						su.append(feedbackSpeed);

						TextView tv = (TextView) findViewById(R.id.analysis_error_meaning_content);
						tv.setText(su.toString());
						// Same rule as above: an empty result gets the "solution not found"
						// prefix.
						if (result.size() != 0) {
							tvResult.setText(buffer.toString());
						} else {
							tvResult.setText(getString(R.string.ea_solution_not_found) + buffer.toString());
						}
						// 写入日志
						ErrorAnanlysisLogFile el = new ErrorAnanlysisLogFile(((String) map.get("errorTime")).replace(" ", "\n"), mDataStore);
						// Writes the log for this run as in the other branch.
						el.writeAll();
					}
				}

			}
		}
	};

	/**
	 * The loader of the app's own classes, where the condition classes are.
	 */
	ClassLoader classLoader = ErrorDetailActivity.class.getClassLoader();

}
