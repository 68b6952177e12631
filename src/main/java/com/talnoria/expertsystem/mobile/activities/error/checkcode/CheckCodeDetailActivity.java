/*
 * Shows one check code's code, meaning, reason and solution in a window sized to part of the
 * screen. Codes starting with "ER" also get C0 and C1 sections. The text comes from intent extras
 * set by the code list, and "-LF-" markers in meaning and solution become line breaks. For "ER"
 * codes, the code is looked up in the ER_C0 and ER_C1 JSON objects for the stored pattern, and
 * each key is listed with its value. A section whose lookup fails is hidden, and the reason
 * section is hidden when the reason is empty.
 */
package com.talnoria.expertsystem.mobile.activities.error.checkcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.util.FileUtils;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.common.util.StringUtils;

import java.util.Iterator;

import org.json.JSONObject;

public class CheckCodeDetailActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_check_detail);

        //fix dialog size
        Display display = this.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        // The window takes 80% of the display height and 90% of its width, cut down to whole
        // pixels; e.g. a 1920 by 1080 display gives 1536 by 972.
        lp.height = (int) ((display.getHeight()) * 0.8);
        lp.width = (int) ((display.getWidth()) * 0.90);
        this.getWindow().setAttributes(lp);

        TextView tvC0Title = (TextView)findViewById(R.id.tv_c0_title);
        TextView tvC0 = (TextView)findViewById(R.id.tv_c0);
        TextView tvC1Title = (TextView)findViewById(R.id.tv_c1_title);
        TextView tvC1 = (TextView)findViewById(R.id.tv_c1);
        TextView tvCode = (TextView)(findViewById(R.id.tv_code));
        TextView tvMeaning = (TextView)(findViewById(R.id.tv_meaning));
        TextView tvReasonTitle = (TextView)findViewById(R.id.tv_reason_title);
        TextView tvReason = (TextView)(findViewById(R.id.tv_reason));
        TextView tvSolution = (TextView)(findViewById(R.id.tv_solution));
        Intent intent = getIntent();
        String code = intent.getStringExtra("code");
        String meaning = intent.getStringExtra("meaning");
        String reason = intent.getStringExtra("reason");
        String solution = intent.getStringExtra("solution");
        // replaceAll reads "-LF-" as a regex, but it has no special characters, so it matches
        // literally.
        meaning = meaning.replaceAll("-LF-", "\n");
        solution = solution.replaceAll("-LF-", "\n");


        // Only codes starting with "ER" get C0 and C1 details; all others hide both sections in
        // the else branch.
        if (code != null && code.startsWith("ER")) {
            final String PATTERN = PrefUtil.getInstance(this).get("pattern");
            JSONObject jsonC0 = FileUtils.getJsonObject(PATTERN, "ER_C0");
            JSONObject jsonC1 = FileUtils.getJsonObject(PATTERN, "ER_C1");
            try {
                // Throws if the code has no entry, and a null jsonC0 throws as well. Both land in
                // the catch, which hides the C0 section.
                JSONObject json = jsonC0.getJSONObject(code);
                StringBuffer sb = new StringBuffer();
                Iterator<String> iterator = json.keys();
                String key = null;
                while (iterator.hasNext()) {
                    key = iterator.next();
                    // Each entry adds a newline, the key, a full-width colon and the value; e.g.
                    // keys a=1 and b=2 give "\na：1\nb：2", in iterator order.
                    sb.append("\n").append(key).append("：").append(json.get(key));
                }
                // deleteCharAt(0) drops the leading newline. An empty object sets no text and
                // leaves the section visible.
                if(sb.length() > 0)
                    tvC0.setText(sb.deleteCharAt(0));
            } catch (Exception e) {
                tvC0Title.setVisibility(View.GONE);
                tvC0.setVisibility(View.GONE);
            }

            try {
                // Same lookup and formatting as C0, against the ER_C1 object.
                JSONObject json = jsonC1.getJSONObject(code);
                StringBuffer sb = new StringBuffer();
                Iterator<String> iterator = json.keys();
                String key;
                while (iterator.hasNext()) {
                    key = iterator.next();
                    sb.append("\n").append(key).append("：").append(json.get(key));
                }
                if(sb.length() > 0)
                    tvC1.setText(sb.deleteCharAt(0));
            } catch (Exception e) {
                tvC1Title.setVisibility(View.GONE);
                tvC1.setVisibility(View.GONE);
            }
        } else {
            // A null code also ends up here, hiding both detail sections.
            tvC0Title.setVisibility(View.GONE);
            tvC0.setVisibility(View.GONE);
            tvC1Title.setVisibility(View.GONE);
            tvC1.setVisibility(View.GONE);
        }
        tvCode.setText(code);
        tvMeaning.setText(meaning);
        tvReason.setText(reason);
        tvSolution.setText(solution);
        // Both branches set visibility explicitly, so the reason section shows only when isEmpty
        // returns false.
        if (StringUtils.isEmpty(reason)) {
            tvReasonTitle.setVisibility(View.GONE);
            tvReason.setVisibility(View.GONE);
        } else {
            tvReasonTitle.setVisibility(View.VISIBLE);
            tvReason.setVisibility(View.VISIBLE);
        }
    }
}
