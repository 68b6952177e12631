package com.talnoria.expertsystem.mobile.login;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.CSVFile;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;

/**
 * Privacy policy, opened from the login screen. It shares the agreement screen's layout; the
 * button only closes the page and returns to the login screen underneath.
 */
public class SecretV2Activity extends Activity {
    private static final String TAG = "SecretV2Activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement_v2);
        initView();
        setupPrivacy();
    }

    private void initView() {
        Button btn_agree = (Button) findViewById(R.id.btn_agree);
        btn_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void setupPrivacy() {
        String imsi = PrefUtil.getInstance(this).get("pattern");
        // Read from licence/privacy_<language tag>.txt, as LoginActivity does.
        CSVFile csvPrivacy = new CSVFile("privacy",
                this.getAssets(), "licence/privacy_" + Definition.LANGUAGE_TAG + ".txt", imsi);
        TextView tv_privacy = (TextView) this.findViewById(R.id.tv_licence);
        tv_privacy.setText(csvPrivacy.getPrivacy());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }
}
