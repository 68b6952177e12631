/*
 * Shows the Parameter passed in the launching Intent under "prmt_list" by placing a SwitchersView
 * in the final_root frame of activity_parameterfinal. The extra is cast to Parameter, so any other
 * serializable type throws, and a missing extra passes null.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.data.Parameter;

public class ParDetailActivity extends Activity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parameterfinal);
		FrameLayout frameLayout = (FrameLayout)findViewById(R.id.final_root);
		
		Intent intent = getIntent();
		Parameter parList = (Parameter)intent.getSerializableExtra("prmt_list");
		SwitchersView swview = new SwitchersView(ParDetailActivity.this, parList,true);
		frameLayout.addView(swview);
	}

	
}
