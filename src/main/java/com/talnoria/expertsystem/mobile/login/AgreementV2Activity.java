/*
 * Shows the licence text on an agreement screen and moves to the login screen once the user taps
 * agree. onCreate inflates the layout, wires the agree button, then reads the licence text from a
 * language-specific asset file through CSVFile and puts it into the text view.
 */
package com.talnoria.expertsystem.mobile.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.CSVFile;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;

public class AgreementV2Activity extends Activity {
    private static final String TAG = "AgreementV2Activity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement_v2);
        initView();
        setupLicence();
    }

    private void initView() {
        Button btn_agree = (Button) findViewById(R.id.btn_agree);
        btn_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing right after starting login takes this screen off the back stack, so
                // Back from login does not return here.
                startActivity(new Intent(AgreementV2Activity.this, LoginV2Activity.class));
                finish();
            }
        });
    }

    private void setupLicence() {
        // The value stored under "pattern" is handed to CSVFile with the asset path, which follows
        // whatever Definition.LANGUAGE_TAG holds now, e.g. "EN" gives licence/licence_EN.txt.
        String imsi = PrefUtil.getInstance(this).get("pattern");
        CSVFile csvLicence = new CSVFile("licence",
                this.getAssets(), "licence/licence_" + Definition.LANGUAGE_TAG + ".txt", imsi);
        String str_licence = csvLicence.getLicence();
        TextView tv_licence = (TextView) this.findViewById(R.id.tv_licence);
        tv_licence.setText(str_licence);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }
}
