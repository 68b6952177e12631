/*
 * Shows the host parameter list received from the host setting screen and keeps it current by
 * reading every parameter again each time the screen resumes. It builds its own mParameters from
 * the same resource id array. Read replies refill the mListItems list that the adapter is bound
 * to, and the adapter is told to redraw when the reply for index 6 arrives. Tapping a row opens
 * HostSettingValueActivity with the list, its size and the tapped position.
 */
package com.talnoria.expertsystem.mobile.activities.setting;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.HostSettingListItemAdapter;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.data.Parameter;

import java.util.ArrayList;
import java.util.HashMap;

public class HostSettingDetailActivity extends HostSettingBaseActivity{
    private ListView mHostParListView;
    private HostSettingListItemAdapter mHostParAdapter;
    private TextView mTextNote;
    /**
     * Static text fields, filled from resources on each onCreate and used by setupTextView to find
     * the phrases it highlights.
     */
    private static String NOTE;
    private static String ENCODER_LINE_NUMBER;
    private static String PG_TYPE;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host_setting_detail);

        NOTE = getString(R.string.host_motor_notice);
        ENCODER_LINE_NUMBER = getString(R.string.host_motor_coder_line_number);
        PG_TYPE = getString(R.string.host_motor_pg_type);

        // The Chinese note gets styled spans; the English note is shown as plain text.
        if(Definition.IS_CHINESE){
            setupTextView();
        }else{
            setupTextViewEn();
        }
        
        mHostParListView = (ListView)findViewById(android.R.id.list);

        Intent intent = this.getIntent();
        // The list from the intent replaces the base class's empty list; the adapter below is
        // bound to this object, and updateParametersListItems clears and refills it in place.
        mListItems = (ArrayList<HashMap<String, Object>>) intent.getSerializableExtra(DATA_ITEMS);
        // mParameters is still null here, so this call returns without reading; onResume, which
        // runs after onCreate, performs the reads.
        refreshParameterData();

        // Uses the same order as HostSettingActivity, so the msg.what index in each read reply
        // matches an array position.
        String pars[] = this.getResources().getStringArray(R.array.host_setting_parameter_ids);
        mParametersNum = pars.length;
        mParameters = new Parameter[mParametersNum];

        for (int i = 0; i < mParametersNum; i++) {
            mParameters[i] = getParameter(Integer.valueOf(pars[i]));
        }
        
        mHostParAdapter = new HostSettingListItemAdapter(this, mListItems, R.layout.host_par_listview_items, new String[] { "code",
                "name","currentvalue"},
                new int[] { R.id.listview_item_name_text, R.id.listview_item_desciption_text, R.id.listview_item_currentvalue_text});
        
        // The flag defaults to true when the extra is missing; in that case rows 5 to 8 are passed
        // to setSelectedItem.
        if(this.getIntent().getBooleanExtra(USE_LANGUANGHOST, true)){
            mHostParAdapter.setSelectedItem(new int[]{5,6,7,8});
        }
            
        mHostParListView.setAdapter(mHostParAdapter);
        mHostParListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Started with startActivity directly, not through the activity group; when this
                // screen comes back to the front, onResume reads every value again.
                Intent intent = new Intent(HostSettingDetailActivity.this, HostSettingValueActivity.class);
                intent.putExtra(DATA_ITEMS, mListItems);
                intent.putExtra(DATA_SIZE, mParametersNum);
                intent.putExtra(DATA_POSITION, position);
                startActivity(intent);
                
            }
        });
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        refreshParameterData();
    }
    
    protected void refreshParameterData(){
        if(mParameters != null){
            for(int i = 0;i<mParametersNum;i++){
                initialParameterCurrentValue(mParameters[i],mReadHandler,0,i);
            }
        }
    }
    
    protected Handler mReadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.obj == null){
                String cmd = getResources().getString(R.string.setupwizard_dialog_reddelay_failure);
                displayToast(cmd);
            }else{
                // Each reply overwrites one parameter and rebuilds every row, but the adapter is
                // notified only on the reply for index 6.
                mParameters[msg.what].currentValue = (Long) msg.obj;
                updateParametersListItems(mParameters);
                if (msg.what == 6) {
                    mHostParAdapter.notifyDataSetChanged();
                }
            }
        }
    };
    
    private void setupTextViewEn(){
        mTextNote = (TextView) findViewById(R.id.hostsettings_txt_note);
        String noteString = getResources().getString(R.string.hostsettings_detail_txt_note);
        
        mTextNote.setText(noteString);
    }
    
    private void setupTextView(){
        mTextNote = (TextView) findViewById(R.id.hostsettings_txt_note);
        String noteString = getResources().getString(R.string.hostsettings_detail_txt_note);

        // Each phrase must appear in the note string; otherwise indexOf returns -1 and setSpan
        // rejects the negative start. NOTE is shown red, bold and 22 dp; the other two phrases are
        // bold and 22 dp.
        int start = noteString.indexOf(NOTE);
        int end = start + NOTE.length();
        SpannableString msp = new SpannableString(noteString);
        msp.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        msp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        msp.setSpan(new AbsoluteSizeSpan(22, true), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        start = noteString.indexOf(ENCODER_LINE_NUMBER);
        end = start + ENCODER_LINE_NUMBER.length();
        msp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        msp.setSpan(new AbsoluteSizeSpan(22, true), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        start = noteString.indexOf(PG_TYPE);
        end = start + PG_TYPE.length();
        msp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        msp.setSpan(new AbsoluteSizeSpan(22, true), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        mTextNote.setText(msp);    
    }

}
