/*
 * Lets the user choose and store the Bluetooth connection mode and whether to connect to a typed
 * MAC address or by search, under the PrefUtil keys BT_CONNECT_MODE, BT_CONNECT_TYPE and
 * BT_MAC_ADDRESS. onCreate wires the views and calls init, which restores the saved choices and
 * splits a stored address back into the six input fields. The save button writes the choices back,
 * checking a direct address against a pattern first. A second button shows the remote and local
 * Bluetooth addresses when the shared service is connected.
 */
package com.talnoria.expertsystem.mobile.activities.more;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.util.regex.Pattern;

/**
 * 模块功能介绍<br>
 * 蓝牙设置
 * <p>
 * 蓝牙设置
 */
public class BluetoothSettingActivity extends BaseActivity {

	private RadioGroup rgBluetoothMode;
	private RadioGroup rgBluetoothConnect;
	private RadioButton rb1, rb2, rb3, rb4;
	/**
	 * One field per address byte; getMacInputText joins them with colons.
	 */
	private EditText etMac0, etMac1, etMac2, etMac3, etMac4, etMac5;
	private Button btnSave;
	private PrefUtil prefUtil;
	private Button btnMac;
	private TextView tvTip;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth_setting);
		
		prefUtil = PrefUtil.getInstance(this);
		
		rgBluetoothMode = (RadioGroup) findViewById(R.id.radio_mode_select);
		rgBluetoothConnect = (RadioGroup) findViewById(R.id.radio_connect_select);
		rb1 = (RadioButton) findViewById(R.id.bt_mode_a);
		rb2 = (RadioButton) findViewById(R.id.bt_mode_b);
		rb3 = (RadioButton) findViewById(R.id.bt_connect_direct);
		rb4 = (RadioButton) findViewById(R.id.bt_connect_search);
		etMac0 = (EditText) findViewById(R.id.bt_mode_c_mac_0);
		etMac1 = (EditText) findViewById(R.id.bt_mode_c_mac_1);
		etMac2 = (EditText) findViewById(R.id.bt_mode_c_mac_2);
		etMac3 = (EditText) findViewById(R.id.bt_mode_c_mac_3);
		etMac4 = (EditText) findViewById(R.id.bt_mode_c_mac_4);
		etMac5 = (EditText) findViewById(R.id.bt_mode_c_mac_5);
		btnSave = (Button) findViewById(R.id.bt_setting_save);
		btnMac = (Button) findViewById(R.id.bt_setting_mac);
		
		tvTip = (TextView) findViewById(R.id.bt_setting_tip);
		
		String text = getString(R.string.bluetooth_setting_tip);
		// Colors only the tip's first line red, so the string resource needs a newline: indexOf
		// returns -1 otherwise and setSpan rejects that end.
		int pos = text.indexOf("\n");
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		style.setSpan(new ForegroundColorSpan(Color.RED), 0, pos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvTip.setText(style);
		
		init();
		
		// Direct connection enables the six address fields and any other choice disables them,
		// keeping their text.
		rgBluetoothConnect.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (R.id.bt_connect_direct == checkedId) {
					setMacAddressEnabled(true);
				} else {
					setMacAddressEnabled(false);
				}
			}
		});
		
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String tip = getString(R.string.bluetooth_setting_save_success);
				// 保存蓝牙连接模式
				switch (rgBluetoothMode.getCheckedRadioButtonId()) {
				case R.id.bt_mode_a:
					prefUtil.set("BT_CONNECT_MODE", "1");
					break;
				case R.id.bt_mode_b:
					prefUtil.set("BT_CONNECT_MODE", "2");
					break;
				}
				
				switch (rgBluetoothConnect.getCheckedRadioButtonId()) {
				case R.id.bt_connect_direct:
					// Six uppercase hex pairs joined by colons; getMacInputText uppercases the
					// input, so lowercase entries pass, but one-digit fields fail.
					Pattern pattern = Pattern.compile("[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}:[0-9A-F]{2}");
					String address = getMacInputText();
					boolean b = pattern.matcher(address).matches();
					// 保存蓝牙连接类型
					if (b) {
						prefUtil.set("BT_CONNECT_TYPE", "2");
						// 保存蓝牙地址
						prefUtil.set("BT_MAC_ADDRESS", address);
					} else {
						tip = getString(R.string.bluetooth_setting_save_fail_by_wrong_mac);
					}
					break;
				case R.id.bt_connect_search:
					// 保存蓝牙连接类型
					prefUtil.set("BT_CONNECT_TYPE", "1");
					break;
				}
				
				displayToast(tip);
			}
		});
		
		btnMac.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMacAddress();
			}
		});
	}
	
	private String getMacInputText() {
		String mac0 = etMac0.getText().toString();
		String mac1 = etMac1.getText().toString();
		String mac2 = etMac2.getText().toString();
		String mac3 = etMac3.getText().toString();
		String mac4 = etMac4.getText().toString();
		String mac5 = etMac5.getText().toString();
		// Fields a1, b2, c3, d4, e5, f6 become A1:B2:C3:D4:E5:F6; trim only strips outer spaces,
		// so a space inside a field stays and fails the pattern.
		String address = mac0 + ":" + mac1 + ":" + mac2 + ":" + mac3 + ":" + mac4 + ":" + mac5;
		address = address.trim().toUpperCase();
		return address;
	}

	private void init() {
		// Values other than "1" or "2", including none stored, leave both mode radios as the
		// layout set them.
		String connectMode = prefUtil.get("BT_CONNECT_MODE");
		if ("2".equals(connectMode)) {
			rb2.setChecked(true);
		} else if ("1".equals(connectMode)) {
			rb1.setChecked(true);
		}
		
		String connectType = prefUtil.get("BT_CONNECT_TYPE");
		if ("2".equals(connectType)) {
			setMacAddressEnabled(true);
			rb3.setChecked(true);
			String address = prefUtil.get("BT_MAC_ADDRESS");
			// The address is stored only after matching the six-part pattern, so split yields the
			// six parts read here.
			String[] mac = address.split(":");
			etMac0.setText(mac[0]);
			etMac1.setText(mac[1]);
			etMac2.setText(mac[2]);
			etMac3.setText(mac[3]);
			etMac4.setText(mac[4]);
			etMac5.setText(mac[5]);
		} else {
			// Any stored type other than "2" falls back to search with the fields disabled.
			rb4.setChecked(true);
			setMacAddressEnabled(false);
		}
	}
	
	private void setMacAddressEnabled(boolean enabled) {
		etMac0.setEnabled(enabled);
		etMac1.setEnabled(enabled);
		etMac2.setEnabled(enabled);
		etMac3.setEnabled(enabled);
		etMac4.setEnabled(enabled);
		etMac5.setEnabled(enabled);
	}

	/**
	 * 帮助对话框
	 */
	private ESDialog esdialog;
	private String message;

	/**
	 * <li>功能描述：显示远程与本地蓝牙地址对话框
	 */
	private void showMacAddress() {
		// A new dialog is built on each click; the service is looked up from
		// ExpertSystemMobileActivityGroup if not set yet, and the addresses come from that class's
		// static fields.
		esdialog = new ESDialog(this);
		// 可取消，点击对话框以外区域关闭
		esdialog.setCancelable(true);
		esdialog.setCanceledOnTouchOutside(true);
		
		// 初始化并启动数据服务
		if (mBluetoothService == null){
			mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
		}
		if (mBluetoothService!=null && mBluetoothService.isConnected()){
			message = getString(R.string.help_bluetooth_address_remote);
			message += "\n";
			message += ExpertSystemMobileActivityGroup.mRemoteMacAddress;
			message += "\n";
			message += "\n";
			message += getResources().getText(R.string.help_bluetooth_address_local);
			message += "\n";
			message += ExpertSystemMobileActivityGroup.mLocalMacAddress;
			esdialog.setTitle(getString(R.string.help_bluetooth_setting));
			esdialog.setMessage(message);
			esdialog.show();
		} else {
			displayToast(getString(R.string.setting_not_connected));
		}
	}
}
