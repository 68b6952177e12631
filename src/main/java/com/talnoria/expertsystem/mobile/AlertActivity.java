/*
 * Shows a small alert screen whose title and message come from the "title" and "message" string
 * extras of the launching intent, and closes itself when its close button is tapped.
 */
package com.talnoria.expertsystem.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AlertActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);
        TextView titleTV = (TextView) findViewById(R.id.tv_title);
        TextView contentTV = (TextView) findViewById(R.id.tv_message);
        Button closeBtn = (Button) findViewById(R.id.btn_close);

        // getStringExtra returns null when the sender omitted an extra.
        titleTV.setText(getIntent().getStringExtra("title"));
        contentTV.setText(getIntent().getStringExtra("message"));

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ending the activity returns the user to whatever screen launched it.
                finish();
            }
        });
    }
}
