/*
 * Lets the user pick one of eleven patterns on a segmented control, shows that pattern's
 * description, and saves the choice under the preference key "pattern" when Set is pressed.
 * onCreate restores the saved choice, and the change listener keeps the description in step with
 * the selected segment. The Set handler compares the choice with a pattern derived from
 * ExpertSystemMobileActivityGroup.SOFTWARE_VERSION_NUMBER_LOGIC. When isBluetoothService() is true
 * and the two differ, a dialog is shown instead of saving. Segment seg<i>, SP_PATTERN_ARRAY[i] and
 * the i-th description string are kept in the same order in all three places.
 */
package com.talnoria.expertsystem.mobile.activities.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.data.Pattern;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;
import com.talnoria.expertsystem.mobile.views.SegmentedGroup;

public class PatternActivity extends BaseActivity {
	/**
	 * Preference store for the "pattern" key, read once in onCreate and written only by the Set
	 * handler.
	 */
	private PrefUtil prefUtil;
	private SegmentedGroup mSeg;
	private TextView mDescription;
	private Button mSet;
	
	private static final String TAG = "PatternActivity";
	
	/**
	 * Index i here must stay aligned with segment seg<i> in the restore chain and the Set handler;
	 * reordering either side would make a saved value restore to the wrong segment.
	 */
	String[] SP_PATTERN_ARRAY = Pattern.SP_PATTERN_ARRAY;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of the layout inflation below.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//屏幕不息灭
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_pattern);
		
		mSeg = (SegmentedGroup)findViewById(R.id.segmented_pattern);
		mDescription = (TextView)findViewById(R.id.description);
		mSet = (Button)findViewById(R.id.set);
		
		prefUtil = PrefUtil.getInstance(this);
		// The value can be null when nothing was saved yet; equals then returns false for every
		// element and the final else branch is taken.
		String pattern = prefUtil.get("pattern");
		
		// Each branch checks the matching segment and shows its description, so the screen opens
		// on the stored choice.
		if(SP_PATTERN_ARRAY[0].equals(pattern)){
			mSeg.check(R.id.seg0);
			mDescription.setText(R.string.pattern_description_muv5);
		}else if(SP_PATTERN_ARRAY[1].equals(pattern)){
			mSeg.check(R.id.seg1);
			mDescription.setText(R.string.pattern_description_muv6);
		}else if(SP_PATTERN_ARRAY[2].equals(pattern)){
			mSeg.check(R.id.seg2);
			mDescription.setText(R.string.pattern_description_hmu);
		}else if(SP_PATTERN_ARRAY[3].equals(pattern)){
			mSeg.check(R.id.seg3);
			mDescription.setText(R.string.pattern_description_klb_2nd);
		}else if(SP_PATTERN_ARRAY[4].equals(pattern)){
			mSeg.check(R.id.seg4);
			mDescription.setText(R.string.pattern_description_klb2);
		}else if(SP_PATTERN_ARRAY[5].equals(pattern)){
			mSeg.check(R.id.seg5);
			mDescription.setText(R.string.pattern_description_klb1);
		}else if(SP_PATTERN_ARRAY[6].equals(pattern)){
			mSeg.check(R.id.seg6);
			mDescription.setText(R.string.pattern_description_klb0);
		}else if(SP_PATTERN_ARRAY[7].equals(pattern)){
			mSeg.check(R.id.seg7);
			mDescription.setText(R.string.pattern_description_bmuv5);
		}else if(SP_PATTERN_ARRAY[8].equals(pattern)){
			mSeg.check(R.id.seg8);
			mDescription.setText(R.string.pattern_description_bmuv6);
		}else if(SP_PATTERN_ARRAY[9].equals(pattern)){
			mSeg.check(R.id.seg9);
			mDescription.setText(R.string.pattern_description_ns01);
		}
		else if (SP_PATTERN_ARRAY[10].equals(pattern)) {
			mSeg.check(R.id.seg10);
			mDescription.setText(R.string.pattern_description_ns05);
		} else{
			mSeg.check(R.id.seg1);
			mDescription.setText(R.string.pattern_description_muv6);
		}
		
		// Selecting a segment only swaps the description text; the preference changes only when
		// Set is pressed.
		mSeg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.seg0:
					mDescription.setText(R.string.pattern_description_muv5);
					break;
				case R.id.seg1:
					mDescription.setText(R.string.pattern_description_muv6);
					break;
				case R.id.seg2:
					mDescription.setText(R.string.pattern_description_hmu);
					break;
				case R.id.seg3:
					mDescription.setText(R.string.pattern_description_klb_2nd);
					break;
				case R.id.seg4:
					mDescription.setText(R.string.pattern_description_klb2);
					break;
				case R.id.seg5:
					mDescription.setText(R.string.pattern_description_klb1);
					break;
				case R.id.seg6:
					mDescription.setText(R.string.pattern_description_klb0);
					break;
				case R.id.seg7:
					mDescription.setText(R.string.pattern_description_bmuv5);
					break;
				case R.id.seg8:
					mDescription.setText(R.string.pattern_description_bmuv6);
					break;
				case R.id.seg9:
					mDescription.setText(R.string.pattern_description_ns01);
					break;
				case R.id.seg10:
					mDescription.setText(R.string.pattern_description_ns05);
					break;
				default:
					break;
				}
			}
		});
		
		mSet.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Computed on every click, so it reflects the version value held by the activity
				// group at that moment.
				String versionPattern = getVersionPatternNew();
				
				// getCheckedRadioButtonId returns -1 when no segment is checked, which lands in
				// the default case and does nothing.
				int checkId = mSeg.getCheckedRadioButtonId();
				
				// The service reference is fetched lazily from the activity group the first time
				// it is found null.
				if(mBluetoothService == null){
					mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
				}
				switch (checkId) {
				case R.id.seg0:
					// When isBluetoothService() is false the choice is saved without any version
					// check. When it is true, the choice is saved only if the derived pattern
					// matches; for example, a derived "MU_V6" with seg0 selected shows the
					// mismatch dialog and leaves the stored value unchanged.
					if(isBluetoothService()&&!"MU_V5".equals(versionPattern)){
						showDialogs(getString(R.string.pattern_text_muv5));
					}else{
						prefUtil.set("pattern", SP_PATTERN_ARRAY[0]);
						displayToast(getString(R.string.pattern_set_success));
					}
					break;
				case R.id.seg1:
					if(isBluetoothService()&&!"MU_V6".equals(versionPattern)){
						showDialogs(getString(R.string.pattern_text_muv6));
					}else{
						prefUtil.set("pattern", SP_PATTERN_ARRAY[1]);
						displayToast(getString(R.string.pattern_set_success));
					}
					break;
				case R.id.seg2:
					if(isBluetoothService()&&!"HL".equals(versionPattern)){
						showDialogs(getString(R.string.pattern_text_hmu));
					}else{
						prefUtil.set("pattern", SP_PATTERN_ARRAY[2]);
						displayToast(getString(R.string.pattern_set_success));
					}
					break;
				case R.id.seg3:
					if(isBluetoothService()&&!"KLB_2ND".equals(versionPattern)){
						showDialogs(getString(R.string.pattern_text_klb_2nd));
					}else{
						prefUtil.set("pattern", SP_PATTERN_ARRAY[3]);
						displayToast(getString(R.string.pattern_set_success));
					}
					break;
				case R.id.seg4:
					if(isBluetoothService()&&!"KLB_JY".equals(versionPattern)){
						showDialogs(getString(R.string.pattern_text_klb2));
					}else{
						prefUtil.set("pattern", SP_PATTERN_ARRAY[4]);
						displayToast(getString(R.string.pattern_set_success));
					}
					break;
				case R.id.seg5:
					if(isBluetoothService()&&!"KLB_YY".equals(versionPattern)){
						showDialogs(getString(R.string.pattern_text_klb1));
					}else{
						prefUtil.set("pattern", SP_PATTERN_ARRAY[5]);
						displayToast(getString(R.string.pattern_set_success));
					}
					break;
				case R.id.seg6:
					if(isBluetoothService()&&!"KLB_YY".equals(versionPattern)){
						showDialogs(getString(R.string.pattern_text_klb0));
					}else{
						prefUtil.set("pattern", SP_PATTERN_ARRAY[6]);
						displayToast(getString(R.string.pattern_set_success));
					}
					break;
				case R.id.seg7:
					if(isBluetoothService()&&!"BMU_V5".equals(versionPattern)){
						showDialogs(getString(R.string.pattern_text_bmuv5));
					}else{
						prefUtil.set("pattern", SP_PATTERN_ARRAY[7]);
						displayToast(getString(R.string.pattern_set_success));
					}
					break;
				case R.id.seg8:
					if(isBluetoothService()&&!"BMU_V6".equals(versionPattern)){
						showDialogs(getString(R.string.pattern_text_bmuv6));
					}else{
						prefUtil.set("pattern", SP_PATTERN_ARRAY[8]);
						displayToast(getString(R.string.pattern_set_success));
					}
					break;
				case R.id.seg9:
					if(isBluetoothService()&&!"NS01".equals(versionPattern)){
						showDialogs(getString(R.string.pattern_text_ns01));
					}else{
						prefUtil.set("pattern", SP_PATTERN_ARRAY[9]);
						displayToast(getString(R.string.pattern_set_success));
					}
					break;
				case R.id.seg10:
					if (isBluetoothService()&&!"NS05".equals(versionPattern)) {
						showDialogs(getString(R.string.pattern_text_ns05));
					}else{
						prefUtil.set("pattern", SP_PATTERN_ARRAY[10]);
						displayToast(getString(R.string.pattern_set_success));
					}
					break;
				default:
					break;
				}
			}
		});
		
	}
	
	/**
	 * Maps the version number to a pattern name using the same ranges as the mixed branch of
	 * getVersionPatternNew, minus the 7300–7499 ranges, so a value ending in 7350 yields the
	 * default "MU_V6" here.
	 */
	private String getVersionPattern(){
		long SOFTWARE_VERSION_NUMBER = ExpertSystemMobileActivityGroup.
				SOFTWARE_VERSION_NUMBER_LOGIC;
		
		// Whole-number ranges are tested before the modulo step, because reduced values would miss
		// them: 15204150 % 10000 is 4150, which matches no low range and would give "MU_V6".
		if(SOFTWARE_VERSION_NUMBER >= 15204100L && SOFTWARE_VERSION_NUMBER <= 15204199L){//K兰保2代软件
			return "KLB_2ND";
		}
		
		if(SOFTWARE_VERSION_NUMBER >= 15306033L && SOFTWARE_VERSION_NUMBER <= 15306099L){//临时K兰保软件
			return "KLB_YY";
		}

		if(SOFTWARE_VERSION_NUMBER >= 15204200L && SOFTWARE_VERSION_NUMBER <= 15204299L){//临时K兰保软件
			return "KLB_JY";
		}
		
		// Keeps only the last four digits; for example 15207105 becomes 7105, which falls in the
		// 7001–7199 range.
		SOFTWARE_VERSION_NUMBER = SOFTWARE_VERSION_NUMBER % 10000;
		//如果SOFTWARE_VERSION_NUMBER大于6000,介于6001到6099
		if(SOFTWARE_VERSION_NUMBER > 6000L && SOFTWARE_VERSION_NUMBER <= 6099L){
			return "MU_V5";
		}
		//如果SOFTWARE_VERSION_NUMBER大于7000,介于7001到7199
		if(SOFTWARE_VERSION_NUMBER > 7000L && SOFTWARE_VERSION_NUMBER <= 7199L){ 
			return "MU_V6";
		}
		//如果SOFTWARE_VERSION_NUMBER介于7200到7299 
		if(SOFTWARE_VERSION_NUMBER >= 7200L && SOFTWARE_VERSION_NUMBER <= 7299L){
			return "HL";
		}
		//如果SOFTWARE_VERSION_NUMBER介于5100到5199 
		if(SOFTWARE_VERSION_NUMBER >= 5100L && SOFTWARE_VERSION_NUMBER <= 5199L){
			return "BMU_V5";
		}
		//如果SOFTWARE_VERSION_NUMBER介于5500到5699 
		if(SOFTWARE_VERSION_NUMBER >= 5500L && SOFTWARE_VERSION_NUMBER <= 5699L){
			return "BMU_V6";
		}
		//默认的返回
		return "MU_V6";
	}
	
	/**
	 * Derives the expected pattern name from the version number in two ways: a prefix taken from
	 * ten-digit-or-longer numbers, or range tests on shorter ones. The Set handler compares its
	 * result with the expected name for each segment.
	 */
	private String getVersionPatternNew(){
		long SOFTWARE_VERSION_NUMBER = ExpertSystemMobileActivityGroup.
				SOFTWARE_VERSION_NUMBER_LOGIC;
		
		//如果SOFTWARE_VERSION_NUMBER大于999999999,说明全是新的规则
		if(SOFTWARE_VERSION_NUMBER > 999999999L){
			// The cast binds before the division, so the long is narrowed to int first; for
			// example 1030000012 / 10000000 gives 103, which returns "NS01".
			int newPre = (int)SOFTWARE_VERSION_NUMBER / 10000000;
			// Logs the extracted prefix at warning level for tracing which branch was taken.
			Log.w(TAG, "newPre: "+newPre);
			if(newPre == 101){
				return "MU_V6";
			}else if(newPre == 102){
				return "BMU_V6";
			}else if(newPre == 103){
				return "NS01";
			}else if(newPre == 104){
				return "NS05";
			}else if(newPre == 105){
				return "HL";
			}else{
				return "MU_V6";
			}
		//否则,说明是新老混合
		}else{
			// As in getVersionPattern, these whole-number ranges must come before the modulo step
			// or they would be reduced into unmatched values.
			if(SOFTWARE_VERSION_NUMBER >= 15204100L && SOFTWARE_VERSION_NUMBER <= 15204199L){//K兰保2代软件
				return "KLB_2ND";
			}
			
			if(SOFTWARE_VERSION_NUMBER >= 15306033L && SOFTWARE_VERSION_NUMBER <= 15306099L){//临时K兰保软件
				return "KLB_YY";
			}

			if(SOFTWARE_VERSION_NUMBER >= 15204200L && SOFTWARE_VERSION_NUMBER <= 15204299L){//临时K兰保软件
				return "KLB_JY";
			}
			
			// The low ranges tested below do not overlap, so their order does not affect the
			// result. Values such as 6000, 7000 or 5300 match none and reach the default.
			SOFTWARE_VERSION_NUMBER = SOFTWARE_VERSION_NUMBER % 10000;
			//如果SOFTWARE_VERSION_NUMBER大于6000,介于6001到6099
			if(SOFTWARE_VERSION_NUMBER > 6000L && SOFTWARE_VERSION_NUMBER <= 6099L){
				return "MU_V5";
			}
			//如果SOFTWARE_VERSION_NUMBER大于7000,介于7001到7199
			if(SOFTWARE_VERSION_NUMBER > 7000L && SOFTWARE_VERSION_NUMBER <= 7199L){ 
				return "MU_V6";
			}
			//如果SOFTWARE_VERSION_NUMBER介于7200到7299 
			if(SOFTWARE_VERSION_NUMBER >= 7200L && SOFTWARE_VERSION_NUMBER <= 7299L){
				return "HL";
			}
			
			// Only this method recognises 7300–7399 and 7400–7499; for example 15207420 reduces to
			// 7420 and returns "NS05".
			if(SOFTWARE_VERSION_NUMBER >= 7300L && SOFTWARE_VERSION_NUMBER <= 7399L){
				return "NS01";
			}
			if(SOFTWARE_VERSION_NUMBER >= 7400L && SOFTWARE_VERSION_NUMBER <= 7499L){
				return "NS05";
			}
			//如果SOFTWARE_VERSION_NUMBER介于5100到5199 
			if(SOFTWARE_VERSION_NUMBER >= 5100L && SOFTWARE_VERSION_NUMBER <= 5199L){
				return "BMU_V5";
			}
			//如果SOFTWARE_VERSION_NUMBER介于5500到5699 
			if(SOFTWARE_VERSION_NUMBER >= 5500L && SOFTWARE_VERSION_NUMBER <= 5699L){
				return "BMU_V6";
			}
			//默认的返回
			return "MU_V6";
		}
	}
	
	@Override
	protected void close() {
		finish();
	}

	/**
	 * Shows the mismatch warning with the pattern text placed between the two fixed message parts.
	 * The pattern is not saved, so the user must pick the segment matching the derived pattern and
	 * press Set again.
	 */
	private void showDialogs(String string) {
		
		String dialogTitle = getString(R.string.pattern_title_not_match);
		
		ESDialog builder = new ESDialog(this);
		
		builder.setTitle(dialogTitle);
		builder.setMessage(getString(R.string.pattern_warn_ahead)+string+getString(R.string.pattern_warn_behind));
		
		builder.setCancelable(false);
		
		// The only button just dismisses the dialog; it takes no further action.
		builder.setPositiveButton(R.string.es_dlg_confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				dialog.dismiss();
			}
		});
		
		builder.show();
		
	}
	
}
