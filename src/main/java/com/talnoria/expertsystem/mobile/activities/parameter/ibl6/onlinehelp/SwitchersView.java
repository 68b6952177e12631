/*
 * Displays one multi-byte parameter as a read-only list of per-bit switches, each row named from
 * the parameter code and bit number and described by a note. The constructor sizes the byte buffer
 * and the bit count from parameter.length. init then inflates the layout, hides the buttons,
 * copies the current value's bytes and builds the list. upDateDialogParametersListItems decodes
 * the bits and fills the row maps, and initialNoteArray chooses the notes by parameter id from
 * JSON arrays that FileUtils loads under the "pattern" preference. SwitcherAdapter draws each row
 * from the notes array and from the view's own mSmallParameters field. EXPANSION_PARAMETER_DIGIT
 * is static and rewritten by each constructor, so every instance uses the bit count of the most
 * recently built one.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.FileUtils;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.data.Parameter;
import com.talnoria.expertsystem.mobile.views.switherwidget.Switch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SwitchersView extends LinearLayout {
	/**
	 * For indexes below 10 the row name uses "-0", so that numbers have two digits: code "F5"
	 * gives "F5-03" for bit 3 and "F5-12" for bit 12.
	 */
	private static final String SIGN_ = "-";
	private static final String SIGN_0 = "-0";
	private static final int NUM_TEN = 10;

	/**
	 * initialNoteArray matches these parameter ids to choose which block of notes the rows show.
	 */
	private static final int INPUT_TYPE_ID= 294;
	private static final int CAR_INPUT_TYPE_ID= 295;
	private static final int SET_STOP_FLOOR1_ID= 304;
	private static final int SET_STOP_FLOOR2_ID= 305;
	private static final int TIM_STOP_FLOOR1_ID= 306;
	private static final int TIM_STOP_FLOOR2_ID = 307;
	private static final int DOOR_SELECT_A1_ID= 308;
	private static final int DOOR_SELECT_B1_ID= 309;
	private static final int FUNTION_SELECT1_ID = 310;
	private static final int FUNTION_SELECT2_ID= 311;
	// 8b*4
	private static int EXPANSION_PARAMETER_DIGIT = 32;
	/**
	 * The initial arrays are replaced once the parameter's length is known: the byte buffer in the
	 * constructor and the bit array in upDateDialogParametersListItems.
	 */
	private boolean[] mSmallParameters = new boolean[EXPANSION_PARAMETER_DIGIT];
	private byte[] mListParametersByte = new byte[4];
	/**
	 * 构造函数参数
	 */
	private Context mContext = null;
	private Parameter mSelectedParameter;
	private boolean mIsBluetoothServiceAvailable;
	private LinearLayout mSwitcherlistView = null;
	/*对话框参数部分*/
	private ListView mItemsListView;
	private SwitcherAdapter mDialogListViewAdapter;
	private List<HashMap<String, Object>> mDialogPListViewItems;
	private Button mConfirm, mBack;

	private String[] mSpecialParameterExplain;
	private String[] mInputTypeParameterExplain;
	private String[] mBackupParameterExplain;
	private JSONObject mSpecialParameterExplainJ;

	private JSONObject mInputTypeParameterExplainJ;

	public SwitchersView(Context context,Parameter selectedpar,boolean bluetoothavailable) {
		super(context);
		mContext = context;
		mSelectedParameter = selectedpar;
		mIsBluetoothServiceAvailable= bluetoothavailable;
		mListParametersByte = new byte[mSelectedParameter.length];
		// Each byte contributes 8 switches: a length of 4 gives 32 rows.
		EXPANSION_PARAMETER_DIGIT = mSelectedParameter.length*8;
		init();
	}
	private void init() {
		mSwitcherlistView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.activity_switcherlist,this , false);
		addView(mSwitcherlistView);
		String pattern =PrefUtil.getInstance(mContext).get("pattern");
		mSpecialParameterExplain = FileUtils.getJsonToArray(pattern, "FTD_S");
		mInputTypeParameterExplain = FileUtils.getJsonToArray(pattern, "FTD_I");
		mBackupParameterExplain = FileUtils.getJsonToArray(pattern, "FTD_B");
		mItemsListView = (ListView) findViewById(R.id.lv_switcher);
		mConfirm = (Button) findViewById(R.id.btn_confirm);
		mBack = (Button) findViewById(R.id.btn_back);
		// Both buttons are hidden, and the switches are set non-clickable in getView, so the list
		// is display only.
		mConfirm.setVisibility(View.GONE);
		mBack.setVisibility(View.GONE);
		// The bytes must be copied before setupListView, because the row states are decoded from
		// mListParametersByte.
		setupDialogListViewData(mSelectedParameter);
		setupListView(mSelectedParameter);
	}
	/*对话框部分*/
	private void setupDialogListViewData(Parameter parameter) {
		//long转字节部分
		int size = parameter.length;
		byte[] longData = DataUtil.longToByte(parameter.currentValue);
		// Copies the first `length` bytes of the value's byte form. Bits beyond that are not
		// shown.
		System.arraycopy(longData, 0, mListParametersByte, 0, size);
	}
	private String[] upDateDialogParametersListItems(boolean isFirst,Parameter par) {
		// mDialogPListViewItems must already exist here. setupListView creates it before its first
		// call.
		mDialogPListViewItems.clear();
		// A new array is allocated on every call, so each bit starts as false and adapter rows
		// read the latest array.
		mSmallParameters = new boolean[mListParametersByte.length*8];
		String[] explain = new String[EXPANSION_PARAMETER_DIGIT];
		initialNoteArray(explain,par.id);
		// With the service available, each bit is decoded into a switch state. Otherwise the
		// states stay false, and only the names and notes are filled.
		if (mIsBluetoothServiceAvailable) {
			int len = mListParametersByte.length*8;
			for (int i = 0; i < len; i ++) {
				mSmallParameters[i] = DataUtil.getBooleanFrom(mListParametersByte,i);
			}
			mDialogPListViewItems.clear();
			for (int i = 0; i < mSmallParameters.length; i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				if (i < 10) {
					map.put("name", par.code+SIGN_0+i);
				}else {
					map.put("name", par.code+SIGN_+i);
				}
				map.put("note", explain[i]);
				mDialogPListViewItems.add(map);
			}
			// On refreshes, the adapter is notified. setSwitchValues does nothing, and getView
			// reads mSmallParameters directly, so the new array is still shown.
			if (!isFirst) {
				mDialogListViewAdapter.notifyDataSetChanged();
				mDialogListViewAdapter.setSwitchValues(mSmallParameters);
			}
		}else {
			int len = mListParametersByte.length*8;
			for (int i = 0; i < len; i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				if (i < 10) {
					map.put("name", par.code+SIGN_0+i);
				}else {
					map.put("name", par.code+SIGN_+i);
				}
				map.put("note", explain[i]);
				mDialogPListViewItems.add(map);
			}
		}
		// This array becomes the adapter's notes, so its length sets the row count. Its entries
		// stay null for ids that initialNoteArray does not handle.
		return explain;
	}
	private void setupListView(Parameter par) {
		mDialogPListViewItems = new ArrayList<HashMap<String,Object>>();
		String title = mSelectedParameter.code;
		String[] explain = upDateDialogParametersListItems(true,par);
		mDialogListViewAdapter = new SwitcherAdapter(mContext,explain,title);
		mItemsListView.setAdapter(mDialogListViewAdapter);
		if (mSmallParameters!=null) {
			mDialogListViewAdapter.setSwitchValues(mSmallParameters);
		}
	}
	private class SwitcherAdapter extends BaseAdapter {
		private String mTitle = null;
		private String[] mNotes = null;
		private LayoutInflater mInflater;
		public SwitcherAdapter(Context context,String[] items,String title) {
			mInflater = LayoutInflater.from(context);
			mNotes = items;
			this.mTitle = title;
		}
		@Override
		public int getCount() {
			// One row per bit, because mNotes has EXPANSION_PARAMETER_DIGIT entries.
			return mNotes.length;
		}

		@Override
		public Object getItem(int position) {
			return mNotes[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		public void setSwitchValues(boolean[] values) {
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// An inflated row is reused through its ViewHolder tag. The name, note and switch
			// state are set again for each position.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.switcherlist_items, null);
				holder.titleTV =(TextView)convertView.findViewById(R.id.listview_item_name_text);
				holder.decsTV = (TextView)convertView.findViewById(R.id.listview_item_desciption_text);
				holder.switcher = (Switch) convertView.findViewById(R.id.switch_btn);
				holder.switcher.setClickable(false);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.switcher.setTag(position);
			// The state comes from the enclosing view's mSmallParameters, which must have at least
			// as many entries as mNotes.
			holder.switcher.setChecked(mSmallParameters[position]);
			String name;
			if (position < 10) {
				name = mTitle+SIGN_0+position;
			}else {
				name= mTitle+SIGN_+position;
			}
			holder.titleTV.setText(name);
			holder.decsTV.setText(mNotes[position]);
			return convertView;
		}

		final class ViewHolder {
			public TextView titleTV;
			public TextView decsTV;
			public Switch switcher;

		}
	}
	/**
	 * Each case copies EXPANSION_PARAMETER_DIGIT notes starting at slot k times that count. For
	 * example, with 32 bits DOOR_SELECT_A1_ID (slot 4) reads FTD_S entries 128 to 159. The source
	 * array must be long enough for the slot, or the copy throws ArrayIndexOutOfBoundsException.
	 */
	private void initialNoteArray(String[] explain,int index) {
		String pattern =PrefUtil.getInstance(mContext).get("pattern");
		mSpecialParameterExplain = FileUtils.getJsonToArray(pattern, "FTD_S");
		mInputTypeParameterExplain = FileUtils.getJsonToArray(pattern, "FTD_I");
		mBackupParameterExplain = FileUtils.getJsonToArray(pattern, "FTD_B");
		switch (index) {
		// In FTD_S, ids 304 to 311 use slots 0, 1, 2, 3, 4, 5, 6 and 7 in the order SET1, SET2,
		// TIM1, TIM2, DOOR_A1, DOOR_B1, FUNTION1 and FUNTION2.
		case DOOR_SELECT_A1_ID:
			for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
				explain[i] = mSpecialParameterExplain[EXPANSION_PARAMETER_DIGIT*4+i];
			}
						break;
		case DOOR_SELECT_B1_ID:
			for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
				explain[i] = mSpecialParameterExplain[EXPANSION_PARAMETER_DIGIT*5+i];
			}
						break;
		case TIM_STOP_FLOOR1_ID:
			for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
				explain[i] = mSpecialParameterExplain[EXPANSION_PARAMETER_DIGIT*2+i];
			}
						break;
		case TIM_STOP_FLOOR2_ID:
			for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
				explain[i] = mSpecialParameterExplain[EXPANSION_PARAMETER_DIGIT*3+i];
			}
						break;
		case SET_STOP_FLOOR1_ID:
			for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
				explain[i] = mSpecialParameterExplain[i];
			}
						break;
		case SET_STOP_FLOOR2_ID:
			for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
				explain[i] = mSpecialParameterExplain[EXPANSION_PARAMETER_DIGIT+i];
			}
						break;
		// Ids 294 and 295 read slots 0 and 1 of FTD_I.
		case INPUT_TYPE_ID:
			for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
				explain[i] = mInputTypeParameterExplain[i];
			}
						break;
		case CAR_INPUT_TYPE_ID:
			for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
				explain[i] = mInputTypeParameterExplain[EXPANSION_PARAMETER_DIGIT+i];
			}
						break;
		case FUNTION_SELECT1_ID:
			for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
				explain[i] = mSpecialParameterExplain[EXPANSION_PARAMETER_DIGIT*6+i];
			}
						break;
		case FUNTION_SELECT2_ID:
			for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
				explain[i] = mSpecialParameterExplain[EXPANSION_PARAMETER_DIGIT*7+i];
			}
						break;

		// Ids 425, 426, 441, 442 and 443 read slots 0 to 4 of FTD_B.
		case 425:
			for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
				explain[i] = mBackupParameterExplain[i];
			}
			break;
		case 426:
			for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
				explain[i] = mBackupParameterExplain[EXPANSION_PARAMETER_DIGIT + i];
			}
			break;
		case 441:
			for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
				explain[i] = mBackupParameterExplain[EXPANSION_PARAMETER_DIGIT*2 + i];
			}
			break;
		case 442:
			for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
				explain[i] = mBackupParameterExplain[EXPANSION_PARAMETER_DIGIT*3 + i];
			}
			break;
		case 443:
			for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
				explain[i] = mBackupParameterExplain[EXPANSION_PARAMETER_DIGIT*4 + i];
			}
			break;
		}
	}
}
