/*
 * Base for the intelligent parameter screens: dialogs, Bluetooth reads and writes of single enable
 * bits, parsing CSV rows into Parameter objects, a timestamped console log and a help lookup.
 * setEnabledByName is a read-modify-write built on getEnabledByName. It reads the flags with order
 * -10086, and its handler flips one bit and sends the write. Subclasses must assign console and
 * scrollView before any console, showEnd or showErrorEnd call.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.CSVFile;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.ParamsDataUtil;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ReadEnabledCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.WriteParameterValueCommand;
import com.talnoria.expertsystem.mobile.data.Parameter;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class IntelligentBaseActivity extends BaseActivity{
	protected ESDialog dialogAlert;
	protected ScrollView scrollView;
	protected TextView console;

	private CSVFile csvFile;

	/**
	 * Each call creates a new ESDialog that is not stored in dialogAlert, so dismissDialog cannot
	 * close it; the OK button only closes the dialog.
	 */
	protected void showDialog(String title,String msg){
		ESDialog dialog = new ESDialog(this);  //创建Dialog构造器  
		dialog.setTitle(title);
		dialog.setMessage(msg);
		dialog.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.show();
	}

	/**
	 * Closes only the dialog held in dialogAlert, which subclasses must assign themselves.
	 */
	protected void dismissDialog(){
		if(dialogAlert!=null){
			dialogAlert.dismiss();
		}
	}

	protected void showDialog(int title,int msg){
		showDialog(getString(title), getString(msg));
	}

	/**
	 * 根据名字读取有效禁止标志
	 */
	protected void getEnabledByName(String name,final Handler handler, int order){
		// The name has the form "A-B-N": the first two parts form the parameter code and the third
		// is the bit index, e.g. "F1-05-3" gives code "F1-05" and bit 3.
		String[] strs = name.split("-");
		String n = strs[0] + "-" + strs[1];
		int index = 0;
		index = Integer.parseInt(strs[2]);

		byte remoteList[] = new byte[3];
		// Column 10 of the matched row is the address column (see setupParameter); it is
		// byte-swapped and its first two bytes head the request.
		String scode = ParamsDataUtil.getParDataByCode(n,
				mAllParamsList)[10];
		String param_code = DataUtil.makeCommandCode(scode);
		remoteList[0] = DataUtil
				.convertHEXString2bytes(param_code)[0];
		remoteList[1] = DataUtil
				.convertHEXString2bytes(param_code)[1];
		remoteList[2] = 4;

		// Falls back to the activity group's shared service; if none is connected, nothing is sent
		// and the handler never receives a reply.
		mBluetoothService = mBluetoothService == null ? ExpertSystemMobileActivityGroup
				.getBluetoothService() : mBluetoothService;
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			if(order<=0){
				ReadEnabledCommand readcom_enabled = new ReadEnabledCommand(remoteList, index, 1, handler, order);
				mBluetoothService.sendCommand(readcom_enabled);
			}else{
				ReadEnabledCommand readcom_enabled = new ReadEnabledCommand(remoteList, index, 3, handler, order);
				mBluetoothService.sendCommand(readcom_enabled);
			}
		}
	}

	protected void setEnabledByName(final String name,final Handler handler, final boolean b, final int kind){
		String[] strs = name.split("-");
		final String n = strs[0] + "-" + strs[1];
		final int index = Integer.parseInt(strs[2]);

		String scode = ParamsDataUtil.getParDataByCode(n,
				mAllParamsList)[10];

		final String param_code = DataUtil.makeCommandCode(scode);

		// Reads the current flags first with order -10086, so the reply lands in the first branch
		// of getEnabledByName and carries what == -10086.
		getEnabledByName(name, new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// A null payload means the read failed; a failure toast is shown and no write is
				// attempted.
				if(msg.obj == null){
					String failure = getResources().getString(R.string.setupwizard_dialog_reddelay_failure);
					displayToast(failure);
				}else{
					if(msg.what == -10086){
						byte[] array = (byte[])msg.obj;
						// Unpacks every bit into a boolean array, sets only the requested bit,
						// then repacks. An index past the last bit throws
						// ArrayIndexOutOfBoundsException.
						int len = array.length * 8;
						boolean arr[] = new boolean[len];
						for(int i=0;i<arr.length;i++){
							arr[i] = DataUtil.getBooleanFrom(array, i);
						}
						arr[index] = b;
						byte [] bytes = DataUtil.getBytesFrom(arr);
						// The write payload is the two address bytes followed by the first four
						// repacked flag bytes; System.arraycopy throws if fewer than four bytes
						// come back.
						byte[] datas = new byte[6];
						datas[0] = DataUtil.convertHEXString2bytes(param_code)[0];
						datas[1] = DataUtil.convertHEXString2bytes(param_code)[1];

						System.arraycopy(bytes, 0, datas, 2, 4);

						if (mBluetoothService != null && mBluetoothService.isConnected()) {
							// The write result goes to the caller's handler, tagged with kind.
							WriteParameterValueCommand param_write = new WriteParameterValueCommand(datas, handler, kind);
							mBluetoothService.sendCommand(param_write);
						}
					}
				}
			}
		}, -10086);
	}

	/**
	 * Maps a CSV row by fixed column positions and needs at least 19 columns; any non-numeric
	 * value in an integer column throws NumberFormatException. The range text is built as "min ~
	 * max", so min "0" and max "100" give "0 ~ 100".
	 */
	protected Parameter setupParameter(String[] parameter) {
		Parameter mParameter = new Parameter();
		mParameter.id = Integer.parseInt(parameter[0]);
		mParameter.name = parameter[1];
		mParameter.type = Integer.parseInt(parameter[2]);
		mParameter.defaultValue = parameter[3];
		mParameter.max = parameter[4];
		mParameter.min = parameter[5];
		mParameter.intDegit = Integer.parseInt(parameter[6]);
		mParameter.decDegit = Integer.parseInt(parameter[7]);
		mParameter.unit = parameter[8];
		mParameter.code = parameter[9];
		mParameter.address = parameter[10];
		mParameter.length = Integer.parseInt(parameter[11]);
		mParameter.commonlyUsed = Integer.parseInt(parameter[12]);
		mParameter.groupId = Integer.parseInt(parameter[13]);
		mParameter.order = Integer.parseInt(parameter[14]);
		mParameter.range = parameter[5] + " ~ " + parameter[4];
		mParameter.note = parameter[15];
		mParameter.isLed = Integer.parseInt(parameter[16]);
		mParameter.bitVariable = Integer.parseInt(parameter[17]);
		mParameter.several = Integer.parseInt(parameter[18]);

		return mParameter;
	}

	/**
	 * Posts to the UI thread and appends, so worker threads can log safely.
	 */
	public void console(final String text){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				console(text, false);
			}
		});
	}

	/**
	 * With isFirst the console is replaced by one stamped line; otherwise a new "HH:mm:ss text"
	 * line is appended after a newline.
	 */
	public void console(final String text,final boolean isFirst){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
				if(isFirst){
					console.setText(formatter.format(new Date())+" "+text);
				}else{
					console.setText(console.getText()+"\n"+formatter.format(new Date())+" "+text);
				}
				scrollToBottom(scrollView, console);
			};
		});

	}

	/**
	 * The post runs later on the calling thread's looper, after the text change, and does nothing
	 * if either view is null.
	 */
	public static void scrollToBottom(final View scroll,final View inner){
		Handler mHandler = new Handler();
		mHandler.post(new Runnable(){
			@Override
			public void run(){
				if(scroll==null||inner==null){
					return;
				}
				// 内层高度超过外层
				int offset = inner.getMeasuredHeight() - scroll.getHeight()+100;
				offset = offset < 0 ? 0 :offset;
				scroll.scrollTo(0, 0+offset);
			}
		});
	}

	protected void showEnd() {
		// Skips the message when the console already ends with "===", so a finished run is not
		// marked twice.
		if(!console.getText().toString().endsWith("===")){
			console(getString(R.string.intel_stop_normal));				
		}								
	}

	protected void showErrorEnd() {
		// Uses the same "===" check as showEnd, but appends the error-stop text.
		if(!console.getText().toString().endsWith("===")){
			console(getString(R.string.intel_stop_by_error));				
		}		
	}
	
	public String getHelpRecord(String key, ArrayList<String> recorders){
		// Returns the second comma field of the first record whose first field equals key, or null
		// if none matches. The "-LF-" newline replacement touches only the last field, so it
		// reaches the result only for two-field records.
		for(String recorder:recorders){
			String[] result = recorder.split(",");
			result[result.length-1] = result[result.length-1].replace("-LF-", "\n");
			if (result[0].equals(key)) {// find help info
				return result[1];
			}
		}
		
		return null;
	}
	
	protected void initHelpButton(final Class cls) {
		// The layout must contain the intelligent_help view. The help file is read again on every
		// click, and the lookup key is the simple name of cls.
		ImageView helpButton = (ImageView) findViewById(R.id.intelligent_help);
		helpButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				String language = PrefUtil.getInstance(v.getContext()).get("pattern");
				String path = "intelligent/help_info_" + Definition.LANGUAGE_TAG + ".txt";
				CSVFile csvFile = new CSVFile("intelligent_help", getAssets(), path,
						language);
				ArrayList<String> recorders = csvFile.getIntelligentHelpRecordAll();
				String helpInfo = getHelpRecord(cls.getSimpleName(), recorders);
				showDialog(getString(R.string.intel_tip), helpInfo);
			}
		});		
	}
}
