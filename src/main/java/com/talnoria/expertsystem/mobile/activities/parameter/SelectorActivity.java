package com.talnoria.expertsystem.mobile.activities.parameter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.views.Selector;

/**
 * Floor selector screen. It hosts the Selector panel, which reads the floor count (0xA000), the
 * two-door mode (0xA06B) and the up, down and car calls (0xC050, 0xC058, 0xC048) while the screen
 * is in front, sends a car call for a tapped floor and the door operation codes (2, 3, 9, 10) for
 * the door buttons. The close button leaves the screen.
 */
public class SelectorActivity extends Activity {

	private Selector mSelector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_selector);

		// The panel stays on screen: taps beside it do not hide it, only the close button ends it.
		RelativeLayout selectorView = (RelativeLayout) findViewById(R.id.selector_view);
		mSelector = new Selector(this, selectorView, true);

		findViewById(R.id.btn_selector_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts reading floor count and door mode again, then polls the calls and floor.
		mSelector.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSelector.onPause();
	}
}
