/*
 * Activates a connected unit over Bluetooth. It reads the unit's activation status and base
 * number, sends the base number with the device ID and a Baidu location fix to a web service for a
 * registration code, and writes that code back. Button clicks send read or write commands, and
 * their replies arrive in mHandler tagged by a TYPE_ constant in msg.what, so each reply starts
 * the next step. In one-key mode the chain runs from the status read to the activation write with
 * no input. In step mode the user reads the base number, requests the code, then activates with
 * the code in etInfo. The location listener and the polling thread in getGpsForAsyncPost share
 * mLatitude and mLongitude.
 */
package com.talnoria.expertsystem.mobile.activities.more;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.CommonUtil;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;
import com.talnoria.expertsystem.mobile.views.SegmentedGroup;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	/**
	 * Values of msg.what that tell mHandler which request a reply belongs to; the two status reads
	 * differ only in what follows a not-yet-activated result.
	 */
	private static final int TYPE_READ_STATUS_FOR_ACTIVE_WITH_INPUT = 150;
	private static final int TYPE_READ_BASENUMBER = 200;
	/**
	 * Activation method set by the first segmented group; mActiveMethod starts at
	 * ACTIVE_METHOD_ONKEY, so one-key is in effect until mSeg1 is checked.
	 */
	private static final int ACTIVE_METHOD_ONKEY = -1;
	private static final int ACTIVE_METHOD_STEP = -2;
	private static final int TYPE_ACTIVE = 500;
	/**
	 * Target set by the second group; it picks the logic or driver command codes for every read
	 * and write, and starts as ACTIVE_TYPE_DRIVER.
	 */
	private static final int ACTIVE_TYPE_DRIVER = 1;
	private static final int ACTIVE_TYPE_LOGIC = 0;
	private static final int TYPE_READ_STATUS = 100;
	private Button btnCalc;
	private Button btnActive;
	private EditText etInput;
	private EditText etInfo;
	private int mActiveMethod = -1;
	private int mActiveType = 1;
	private SegmentedGroup mSeg;
	private SegmentedGroup mSegSecond;
	private ESDialog mProgressDialog;
	private AQuery aq;
	private RadioButton mSeg0;
	private RadioButton mSeg1;
	private RadioButton mSeg10;
	private RadioButton mSeg11;
	private Button btnBaseNumber;
	/**
	 * Latest fix from MyLocationListener; 0 means no fix yet, and getGpsForAsyncPost resets both
	 * to 0 before it waits.
	 */
	double mLatitude = 0;
	double mLongitude = 0;
	public LocationClient mLocationClient = null;
	private MyLocationListener myListener = new MyLocationListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_active);
		
		mProgressDialog = new ESDialog(this);
		
		aq = new AQuery(this);
		
		btnCalc = (Button) findViewById(R.id.btn_calc);
		
		btnBaseNumber = (Button) findViewById(R.id.btn_basenumber);
		
		btnActive = (Button) findViewById(R.id.btn_active);
		 
		etInput = (EditText) findViewById(R.id.et_input);
		
		etInfo = (EditText) findViewById(R.id.tv_info);
		
		mSeg = (SegmentedGroup) findViewById(R.id.segmented);
		
		mSegSecond = (SegmentedGroup) findViewById(R.id.segmented2);
		
		mSeg0 = (RadioButton) findViewById(R.id.seg0);
		
		mSeg1 = (RadioButton) findViewById(R.id.seg1);

		mSeg10 = (RadioButton) findViewById(R.id.seg10);
		
		mSeg11 = (RadioButton) findViewById(R.id.seg11);

		btnCalc.setOnClickListener(this);
		
		btnActive.setOnClickListener(this);
		
		mSeg.setOnCheckedChangeListener(this);
		
		mSegSecond.setOnCheckedChangeListener(this);
		
		btnBaseNumber.setOnClickListener(this);
		
		// 初始化并启动数据服务
		if (mBluetoothService == null){
			mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
		}
		mProgressDialog.setTitle(R.string.es_dlg_prompt);
		mProgressDialog.setMessage(R.string.ibl6_comunicating);
		mProgressDialog.setImage(R.drawable.es_dialog_loading);
		mProgressDialog.setIsAnimation(true);
		mProgressDialog.setCancelable(false);
		// 设置对话框超时时间
		mProgressDialog.setTimeOut(5000L, new ESDialog.OnTimeOutListener() {
			@Override
			public void onTimeOut(ESDialog dialog) {
				// Toast提示
				displayToast(getString(R.string.common_time_out));
				// 对话框消失
				dialog.dismiss();
			}
		});
		
		// 声明LocationClient类
        mLocationClient = new LocationClient(getApplicationContext());
        // 注册监听函数
        mLocationClient.registerLocationListener( myListener );
        //参数设置
        initLocationOption();
        
        // Location updates start when the screen opens and are stopped in onDestroy, so the
        // coordinate fields keep filling in while the user works through the steps.
        mLocationClient.start();
	}

	@Override
	protected void onDestroy() {
		mLocationClient.stop();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// btn_active starts the status check that leads to activation, btn_calc requests the code
		// for a typed base number, and btn_basenumber starts the status check that in step mode
		// ends with the base number shown in etInput.
		if (v.getId() == R.id.btn_active) {
			if (!isBluetoothService()) {
				displayToast(getString(R.string.common_bluetooth_disconnect));
				// 对话框消失
				mProgressDialog.dismiss();
				return;
			}
			mProgressDialog.show();
			// One-key reads status and then the base number from the unit; step mode reads status
			// and then writes the code already in etInfo.
			if (isOneKey()) {
				checkStatus();
			} else {
				checkStatusAndActiveWithInput();
			}
		} else if (v.getId() == R.id.btn_calc) {
			String baseNumber = etInput.getText().toString();
			if (TextUtils.isEmpty(baseNumber)) {
				displayToast(getString(R.string.plz_input_base_code));
				return;
			}
			// Disabled while the request runs; asyncPost's callback and the no-fix path in
			// getGpsForAsyncPost re-enable both, and a non-digit value such as 12a4 re-enables
			// them at once below.
			btnCalc.setEnabled(false);
			etInput.setEnabled(false);
			if (TextUtils.isEmpty(baseNumber)
					|| !TextUtils.isDigitsOnly(baseNumber)) {
				displayToast(getString(R.string.ibl6_pls_input_right_basenumber));
				btnCalc.setEnabled(true);
				etInput.setEnabled(true);
			} else {
				// Digits only, but more digits than Long.MAX_VALUE holds make Long.parseLong throw
				// NumberFormatException.
				getGpsForAsyncPost(Long.parseLong(baseNumber));
			}
		} else if (v.getId() == R.id.btn_basenumber) {
			checkStatus();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Both segmented groups report here; each id is tested on its own, so a change in one
		// group only touches its own setting.
		if (checkedId == mSeg0.getId()) {
			etInput.setVisibility(View.GONE);
			btnCalc.setVisibility(View.GONE);
			etInfo.setVisibility(View.GONE);
			btnBaseNumber.setVisibility(View.GONE);
			mActiveMethod = ACTIVE_METHOD_ONKEY;
		}
		if (checkedId == mSeg1.getId()) {
			etInput.setVisibility(View.VISIBLE);
			btnCalc.setVisibility(View.VISIBLE);
			etInfo.setVisibility(View.VISIBLE);
			btnBaseNumber.setVisibility(View.VISIBLE);
			mActiveMethod = ACTIVE_METHOD_STEP;
		}
		if (checkedId == mSeg10.getId()) {
			mActiveType = ACTIVE_TYPE_LOGIC;
		}
		if (checkedId == mSeg11.getId()) {
			mActiveType = ACTIVE_TYPE_DRIVER;
		}
		
	}

	
	private boolean isOneKey() {
		return mActiveMethod == ACTIVE_METHOD_ONKEY;
	}

	private boolean isLogic() {
		return mActiveType == ACTIVE_TYPE_LOGIC;
	}

	/**
	 * Posts the base number, the Android ID and the current fix as "latitude,longitude" to
	 * activeIntegrated.action and acts on the JSON reply; getGpsForAsyncPost calls it only after a
	 * nonzero fix.
	 */
	public void asyncPost(long baseNumber) {
		if (!CommonUtil.isNetworkConnected(this)) {
			mProgressDialog.dismiss();
			displayToast(getString(R.string.common_network_unavailable));
			return;
		}
		String url = getString(R.string.web_url) + "activeIntegrated.action";
		Map params = new HashMap();
		String android_id = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		params.put("regInfo.deviceId", android_id);
		params.put("regInfo.integratedGivenCode", baseNumber);
		params.put("regInfo.gps", mLatitude +","+mLongitude);
		
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json,
					AjaxStatus status) {
				// The branch follows the mode at reply time: one-key writes the returned
				// resultCode to the unit through active, step mode only shows it in etInfo for a
				// later activation.
				if (isOneKey()) {
					if(json!=null){//从服务器得到返回值后，判断返回值是否正确
						try {
							// A reply without a msg or resultCode key raises JSONException,
							// handled below with the same toast as an empty reply.
							if(json.getString("msg").equals("success")){
								//解析出服务器传过来的密码
								String regCode = json.getString("resultCode");
								active(regCode);
							}else{
								//如果返回不正确，提示没有密令
								if(json.getString("msg").equals("nopermission")){
									displayToast(getString(R.string.no_permission));
								}else{
									displayToast(getString(R.string.have_no_psw));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							//如果解析有问题，弹出toast
							displayToast(getString(R.string.get_psw_exception));
						}
					}else{//从服务器没有得到返回值，提示没有返回
						displayToast(getString(R.string.get_psw_exception));
					}
				} else {
					// Step mode closes the dialog here; in one-key mode it stays open for the
					// write that follows, or until its 5 s timeout if no write is sent.
					mProgressDialog.dismiss();
					if(json!=null){//从服务器得到返回值后，判断返回值是否正确
						try {
							if (json.getString("msg").equals("success")) {
								displayToast(getString(R.string.ibl6_read_code_success));
								etInfo.setText(json.getString("resultCode"));
							} else {
								if(json.getString("msg").equals("nopermission")){
									etInfo.setText(R.string.no_permission);
								}else {
									etInfo.setText(R.string.have_no_psw);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							//如果解析有问题，弹出toast
							displayToast(getString(R.string.get_psw_exception));
						}
					}else{//从服务器没有得到返回值，提示没有返回
						etInfo.setText(R.string.have_no_psw);
					}
				}
				// Runs for every reply, null included, undoing the disable done in onClick.
				btnCalc.setEnabled(true);
				etInput.setEnabled(true);
			}
		});
	}

	private void checkStatus() {
		// Status read: the two command bytes from makeCommandCode for the chosen target, then the
		// byte 0x01; the reply reaches mHandler as TYPE_READ_STATUS.
		String command = isLogic() ? makeCommandCode("C080") : makeCommandCode("6224");
		sendReadParameterCommand(new byte[] { DataUtil.convertHEXString2bytes(command)[0], DataUtil.convertHEXString2bytes(command)[1], 0x01 },
				mHandler, 2, TYPE_READ_STATUS);
	}

	private void checkStatusAndActiveWithInput() {
		// Same request as checkStatus, tagged so that a not-activated reply goes on to active with
		// etInfo's code instead of a base-number read.
		String command = isLogic() ? makeCommandCode("C080") : makeCommandCode("6224");
		sendReadParameterCommand(new byte[] { DataUtil.convertHEXString2bytes(command)[0], DataUtil.convertHEXString2bytes(command)[1], 0x01 },
				mHandler, 2, TYPE_READ_STATUS_FOR_ACTIVE_WITH_INPUT);
	}

	private void readBaseNumber() {
		// Base-number read for the chosen target, ending in 0x04 instead of 0x01; the reply comes
		// as TYPE_READ_BASENUMBER carrying a Long.
		String command = isLogic() ? makeCommandCode("C07C") : makeCommandCode("6220");
		sendReadParameterCommand(new byte[] { DataUtil.convertHEXString2bytes(command)[0], DataUtil.convertHEXString2bytes(command)[1], 0x04 },
				mHandler, 0, TYPE_READ_BASENUMBER);
	}
	
	/**
	 * regCode must be a decimal number within long range, since Long.parseLong below throws
	 * otherwise.
	 */
	private void active(String regCode) {
		// 检查蓝牙连接
		if (!isBluetoothService()) {
			displayToast(getString(R.string.common_bluetooth_disconnect));
			mProgressDialog.dismiss();
			return;
		}
		
		String command = isLogic() ? makeCommandCode("A580") : makeCommandCode("83E0");
		byte[] regCodeHex = DataUtil
				.longToByte(Long.parseLong(regCode));
		// 前两个字节为指令码，后四个字节为注册码
		byte[] data = new byte[6];
		// Bytes 2 to 5 take the first four bytes of DataUtil.longToByte's result and bytes 0 to 1
		// the command code, giving the six-byte write that mHandler answers as TYPE_ACTIVE.
		System.arraycopy(regCodeHex, 0, data, 2, 4);
		System.arraycopy(DataUtil.convertHEXString2bytes(command), 0, data, 0, 2);
		sendWriteParameterCommand(data, mHandler, TYPE_ACTIVE);
	}

	/**
	 * Created on the main thread during construction, so replies are handled there; a null obj
	 * means no reply came, and only a toast is shown, leaving the dialog to its timeout.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// 如果返回的obj为空，则提示通讯超时
			if (msg.obj == null) {
				// 通讯失败，提示
				displayToast(getString(R.string.common_time_out));
			} else {
				if (msg.what == TYPE_READ_STATUS) {
					//成功读取到激活状态
					int activeFlag = (Integer) msg.obj;
					if (activeFlag == 1) {
						//已激活
						String tip = isLogic() ? getString(R.string.ibl6_logic_has_activited) : getString(R.string.ibl6_driver_has_activited);
						displayToast(tip);
						mProgressDialog.dismiss();
						return;
					} else {
						readBaseNumber();
					}
				}
				if (msg.what == TYPE_READ_STATUS_FOR_ACTIVE_WITH_INPUT) {
					//成功读取到激活状态
					int activeFlag = (Integer) msg.obj;
					if (activeFlag == 1) {
						//已激活
						String tip = isLogic() ? getString(R.string.ibl6_logic_has_activited) : getString(R.string.ibl6_driver_has_activited);
						displayToast(tip);
						mProgressDialog.dismiss();
						return;
					} else {
						// Uses the code shown in etInfo, which asyncPost fills in step mode; an
						// empty or non-digit value stops here with a toast and the dialog closed.
						String baseNumber = etInfo.getText().toString();
						if (TextUtils.isEmpty(baseNumber)
								|| !TextUtils.isDigitsOnly(baseNumber)) {
							displayToast(getString(R.string.ibl6_pls_input_right_code));
							mProgressDialog.dismiss();
						} else {
							active(baseNumber);
						}
					}
				}
				if (msg.what == TYPE_READ_BASENUMBER) {
					// 成功读取到基码
					Long baseNumber = (Long) msg.obj;
					if (isOneKey()) {
						getGpsForAsyncPost(baseNumber);
						//通过异步请求，能够得到注册码，注册成功，提示激活成功
					} else {
						//显示读取到的基码
						etInput.setText(String.valueOf(baseNumber));
						displayToast(getString(R.string.ibl6_read_basenumber_success));
						mProgressDialog.dismiss();
					}
					
				}else if (msg.what == TYPE_ACTIVE) {
					//激活指令之后的回应
					
					//对话框消失
					mProgressDialog.dismiss();
					
					// Write replies carry a Long; only 1 counts as success.
					long active_flag = (Long) msg.obj;
					if (active_flag == 1L) {
						//激活成功
						displayToast(getString(R.string.ibl6_active_success));
					} else {
						//激活失败
						displayToast(getString(R.string.ibl6_active_fail));
					}
				}
			}
		}

	};

	private void initLocationOption()
	{
		LocationClientOption option = new LocationClientOption();
		// High-accuracy mode with GPS on, results in bd09ll coordinates, and a 1000 ms scan span
		// so the listener refreshes the fix about every second while the client runs.
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式为高精度
		option.setCoorType("bd09ll");//设置返回的定位结果坐标系
		int span=1000;
		option.setScanSpan(span);//设置发起定位请求的间隔
		option.setOpenGps(true);//设置使用gps
		option.setLocationNotify(true);//设置当gps有效时输出GPS结果
		option.setIgnoreKillProcess(false);//设置stop时是否忽略杀死定位进程
		option.SetIgnoreCacheException(false);//设置是否忽略缓存异常
		// 5*60*1000 = 300000 ms, a five-minute Wi-Fi cache time.
		option.setWifiCacheTimeOut(5*60*1000);//设置wifi缓存时间
		option.setEnableSimulateGps(false);//设置不启用仿真gps结果
		mLocationClient.setLocOption(option);
	}
	
	/**
	 * 实现定位回调监听
	 */
	public class MyLocationListener extends BDAbstractLocationListener {
		/**
		 * Overwrites the shared coordinates on every callback; the getRadius, getCoorType and
		 * getLocType results are discarded.
		 */
		@Override
		public void onReceiveLocation(BDLocation location){
			//Receive Location 
			System.out.println("location "+location);
			mLatitude = location.getLatitude();
			mLongitude = location.getLongitude();
			location.getRadius();
			location.getCoorType();
			location.getLocType();

			System.out.println(mLatitude+","+mLongitude);
		}
	}

	// 等待最多10秒获取定位，成功后再发起请求
	public void getGpsForAsyncPost(long baseNumber){
		// Clearing the fix first makes the loop wait for a fresh callback instead of reusing an
		// earlier location.
		mLatitude = 0;
		mLongitude = 0;
		new Thread(){
			public void run() {
				// Checks after each one-second sleep, ten times, so a fix arriving at 3.4 s is
				// seen at the fourth check, about 4 s; a fix with latitude or longitude exactly 0
				// never counts.
				for(int i=0;i<10;i++){
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(mLatitude!=0&&mLongitude!=0){
						// The request is started on the UI thread, which its toasts and views need.
						runOnUiThread(() -> asyncPost(baseNumber));
						return;
					}
				}
				// No fix after about 10 s: no request is sent, a failure toast shows and the
				// inputs are re-enabled.
				runOnUiThread(() -> {
					displayToast(getString(R.string.ibl6_active_fail));
					btnCalc.setEnabled(true);
					etInput.setEnabled(true);
				});
			}
		}.start();
	}
}
