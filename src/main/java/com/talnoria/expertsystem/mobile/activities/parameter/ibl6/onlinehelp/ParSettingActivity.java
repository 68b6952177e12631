/*
 * Lets the user edit one parameter, chosen by the "code" extra, and on confirm records its new
 * value as hex bytes in a "_f" file at the "path" extra. onCreate calls setupData, which builds a
 * Parameter from the row ParamsDataUtil returns for that code, converts the incoming "value" extra
 * into the form the editor needs, and adds either a SwitcherListView (order 1) or a
 * WheelWidgetView to the root frame. Each listener's confirm button calls changeValue, which reads
 * the value back from the same kind of view, because it tests order the same way. changeValue then
 * replaces the parameter's line in the file and returns the hex string through setResult(1, ...)
 * before the activity finishes.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.ParamsDataUtil;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.data.Parameter;
import com.talnoria.expertsystem.mobile.views.SwitcherListView;
import com.talnoria.expertsystem.mobile.views.WheelWidgetView;
import com.talnoria.expertsystem.mobile.views.wheelwidget.WheelView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class ParSettingActivity extends BaseActivity {
	private Parameter mSelectedParameter;
	private SwitcherListView mSwitcherListView;
	private WheelWidgetView mWheelWidgetView;
	private WheelView[] mWheelViews;
	private boolean[] mSmallParameters;
	private byte[] mListParametersByte = new byte[4];
	
	/**
	 * Group-0 parameters with an id of at least this value use the four-argument WheelWidgetView
	 * constructor and get the value without digit formatting.
	 */
	private static final int WHEEL_MIN_ID =175;
	private static final int ZERO_VALUE =0;
	private String mCurrentValue;
	private FrameLayout mFrameLayout;
	private Intent mIntent;
	private String mPath;
	float x_begin = 0.0F;
	float x_end = 0.0F;
	float y_begin = 0.0F;
	float y_end = 0.0F;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parameterfinal);
		mFrameLayout = (FrameLayout) findViewById(R.id.final_root);
		mIntent = getIntent();
		setupData(mIntent);
	}
	private void setupData(Intent intent) {
		String code = intent.getStringExtra("code");
		mPath = intent.getStringExtra("path");
		//从中找出所对应的参数
		String[] par = ParamsDataUtil.getParDataByCode(code,mAllParamsList);
		
		//设置参数别名 名称 默认值    最大值 最小值  原始刻度 修正刻度  单位    参数号    地址   长度    电流值
		mSelectedParameter = new Parameter();
		// The row is read by position, so it must have at least 19 fields, and each numeric field
		// must parse, or Integer.parseInt throws.
		mSelectedParameter.id = Integer.parseInt(par[0]);
		PrefUtil.getInstance(this).get("pattern");
		mSelectedParameter.name = par[1];
		//参数类型 对应的id
		mSelectedParameter.type = Integer.parseInt(par[2]);
		
		mSelectedParameter.defaultValue = par[3];
		mSelectedParameter.max = par[4];
		mSelectedParameter.min = par[5];
		mSelectedParameter.intDegit = Integer.parseInt(par[6]);
		mSelectedParameter.decDegit = Integer.parseInt(par[7]);
		mSelectedParameter.unit = par[8];
		mSelectedParameter.code = par[9];
		mSelectedParameter.address = par[10];
		mSelectedParameter.length = Integer.parseInt(par[11]);
		mSelectedParameter.commonlyUsed = Integer.parseInt(par[12]);
		mSelectedParameter.groupId = Integer.parseInt(par[13]);
		mSelectedParameter.order = Integer.parseInt(par[14]);
		// Shown as "min ~ max": for example min "0" and max "50" give "0 ~ 50".
		mSelectedParameter.range = par[5]+" ~ "+par[4];
		mSelectedParameter.note = par[15];
		mSelectedParameter.isLed = Integer.parseInt(par[16]);
		mSelectedParameter.bitVariable = Integer.parseInt(par[17]);//1-bit转换
		mSelectedParameter.several = Integer.parseInt(par[18]);//0-8bit 中的第几位
		
		/**
		 * 给wheel赋值
		 *bit 处理需注意 此处只是显示十进制值 至于具体的显示需根据表格去对照
		 */
		mCurrentValue = intent.getStringExtra("value");
		
		// A bit variable shows only bit `several` of the incoming value as 0 or 1: for value "5"
		// and several 2, 5 & 4 = 4, which gives "1".
		if(mSelectedParameter.bitVariable == 1) {
			mCurrentValue = String.valueOf(getIntFromNum(Long.parseLong(mCurrentValue), mSelectedParameter.several));
		}else if (mSelectedParameter.isLed == 1) {
			
			mCurrentValue = DataUtil.getFloorParameter(DataUtil.longToByte(Long.parseLong(mCurrentValue)));
		}
		/**
		 * 加载控件
		 */
		if (mSelectedParameter.order ==1) {
			// The switch list is built from the numeric value, so mCurrentValue must be a decimal
			// long string here.
			mSelectedParameter.currentValue = Long.parseLong(mCurrentValue);
			mSwitcherListView = new SwitcherListView(this, mSelectedParameter,true);
			mSwitcherListView.setSwitcherListOnClickListener(mSwitcherListOnClickListener);
			mFrameLayout.addView(mSwitcherListView);
		}else {
			String unit = mSelectedParameter.unit;
			String range = mSelectedParameter.range;
			if (!TextUtils.isEmpty(unit)) {
			}
			if (mSelectedParameter.groupId ==0&& Integer.valueOf(mSelectedParameter.id).intValue() >=WHEEL_MIN_ID) {
				mWheelWidgetView = new WheelWidgetView(this, mSelectedParameter,mCurrentValue,true);
			}else {
				String value = mCurrentValue;
				// Only ranges that allow negatives go through formatIntegerDigits with intDegit
				// digits.
				if (Float.parseFloat(mSelectedParameter.min) < 0) {
					value =DataUtil.formatIntegerDigits(mCurrentValue, mSelectedParameter.intDegit);
				}
				mWheelWidgetView = new WheelWidgetView(this, mSelectedParameter,value);
			}
			mWheelWidgetView.setWheelOnChangeListener(mWheelOnClickListener);
			mFrameLayout.addView(mWheelWidgetView);
			// Kept so that confirm can stop any wheel that is still scrolling.
			mWheelViews = mWheelWidgetView.getWheelViews();
		}
	}
	private WheelWidgetView.WheelOnClickListener mWheelOnClickListener = new WheelWidgetView.WheelOnClickListener() {
		
		@Override
		public void onPositiveBtnClick() {
			// Each scroll that is still moving is finished first, so getResult reads the wheels'
			// final positions.
			for (int i = 0;i < mWheelViews.length;i++) {
				if (mWheelViews[i].getScrollingPerformed()) {
					mWheelViews[i].finishScrolling();
				}
			}
			changeValue(mSelectedParameter);
			onBackPressed();
		}
		
		@Override
		public void onBackBtnClick() {
			onBackPressed();
		}
	};
	private SwitcherListView.SwitcherListOnClickListener mSwitcherListOnClickListener = new SwitcherListView.SwitcherListOnClickListener() {
		
		@Override
		public void onPositiveBtnClick() {
			changeValue(mSelectedParameter);
			onBackPressed();
		}
		
		@Override
		public void onBackBtnClick() {
			onBackPressed();
		}
	};
	private void changeValue(Parameter par) {
		String mRsltData;
		if (mSelectedParameter.order == 1) {
			// The switch states are packed into bytes and then into one long, which becomes the
			// new value.
			mSmallParameters = mSwitcherListView.getSmallParameters();
			mListParametersByte =DataUtil.getBytesFrom(mSmallParameters);
			mSelectedParameter.currentValue = DataUtil.getLong(mListParametersByte);
			mRsltData = String.valueOf(mSelectedParameter.currentValue);
		}else {
			// Only bit `several` changes. For example, currentValue 0x0F, several 1 and result 0
			// give 0x0F & 0xFD = 0x0D. A result other than 0 or 1 leaves the value as it is but
			// still goes on to the write.
			if (par.bitVariable == 1) {
				long result = mWheelWidgetView.getResult();
				if (result == ZERO_VALUE) {
					par.currentValue = par.currentValue&getNum(false,par.several);
				}else if (result == 1) {
					par.currentValue = par.currentValue|getNum(true,par.several);
				}
			}else if (mWheelWidgetView.getResult() != Parameter.INITIAL_UNSUREVALUE) {
				par.currentValue = mWheelWidgetView.getResult();
			}else {
				// Keeps the value in the same decimal form as the "value" extra so that the
				// comparison below can match it.
				return; // no valid value on the wheels (out of range): nothing is proposed
			}
			mRsltData = DataUtil.accuracyData(par.currentValue, mSelectedParameter.decDegit);
		}
		int plen = par.length;
		byte[] mByteData = new byte[plen];
		byte[] long2Byte = DataUtil.longToByte(par.currentValue);
		// Only the first `length` bytes of the long's byte form are stored and written.
		System.arraycopy(long2Byte, 0,mByteData, 0,plen);
		String byteDataToString =DataUtil.convertBytes2HEXString(mByteData);
		// The file is only rewritten when the value received at start differs from the new one, so
		// confirming an unchanged value writes nothing and sets no result.
		if (!mIntent.getStringExtra("value").equals(mRsltData)) {
            try {
                // mPath is a field, so the suffix is added once, even when the user confirms more
                // than once.
                if (!mPath.endsWith("_f")) {
                    mPath +="_f";
                }
                File f = new File(mPath);
                if (!f.exists()){
                    f.createNewFile();
                }
                FileReader rF = new FileReader(f);
                BufferedReader bW = new BufferedReader(rF);
                StringBuilder sb = new StringBuilder();
                String line;
                // Each line whose first comma field equals this code is dropped, and the new
                // "code,hex" line is appended at the end. This keeps one line per code.
                while ((line = bW.readLine())!=null){
                    String[] str = line.split(",");
                    if (!str[0].equals(par.code)){
                        sb.append(line).append("\n");
                    }
                }
                bW.close();
                rF.close();
                /*java操作文件*/
                FileWriter fW = new FileWriter(f);
                fW.write(sb.append(par.code).append(",").append(byteDataToString).append("\n").toString());
                fW.close();
                // The caller receives the hex string in place of the original decimal value.
                mIntent.putExtra("value",byteDataToString);
                setResult(1,mIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }


        }

    }

	@Override
	public void onBackPressed() {
		// Both buttons' back actions and a confirm all end here, so the activity finishes without
		// any further saving.
		finish();
	}
	
	/**
	 * 置位时返回第several位的掩码，清零时返回低8位中除第several位外的掩码
	 */
	private int getNum(boolean isSet,int several) {
		// For several 2, setting gives the mask 4, and clearing gives 255 - 4 = 251.
		int num = 0;
		if (isSet) {
			num = (int) Math.pow(2, several);
		}else {
			for (int i = 0; i < 8; i++) {
				if (i != several) {
					num+=(int) Math.pow(2, i);
				}
			}
		}
		return num;
	}

	private int getIntFromNum(long readValue,int index) {
		// Returns 1 when bit `index` of readValue is set: for value 6 and index 1, 6 & 2 = 2,
		// which gives 1. The 1L allows indexes up to 63.
		long leftValue =readValue&(1L<<index);
		return 0L != leftValue?1:0;
	}
}
