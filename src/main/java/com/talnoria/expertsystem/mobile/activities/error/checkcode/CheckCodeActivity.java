/*
 * Lists the check codes of one category picked in a spinner, and opens a detail screen for the
 * tapped code. onCreate builds a CSVFile over the "code_check" asset using the stored "pattern"
 * preference, fills the spinner from a string array, and reselects the category kept in the static
 * mCodeType. Each selection loads that category's CheckCodeData array into mCheckCodeData and
 * rebuilds the list adapter from titles made of type plus id. A tap indexes the same array, so
 * list rows and array entries stay aligned.
 */
package com.talnoria.expertsystem.mobile.activities.error.checkcode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.ArrowItemAdapter;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.CSVFile;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.data.CheckCodeData;

import java.util.ArrayList;

/**
 * 显示错误码列表
 */
public class CheckCodeActivity extends BaseActivity implements AdapterView.OnItemClickListener{

    /**
     * 显示所选类型错误码的listView
     */
    private ListView mLvCodes;

    /**
     * listView的适配器
     */
    private ArrowItemAdapter mListAdapter;

    /**
     * 读取csv文件
     */
    private CSVFile mCsvFile;

    /**
     * 错误码相关信息
     */
    private CheckCodeData[] mCheckCodeData;

    /**
     * Kept so the anonymous selection listener can build the adapter with this activity.
     */
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_check);
        //获取存储View的容器
        mLvCodes = (ListView) findViewById(R.id.lv_codes);
        mContext = this;
        //新建读取csv对象
        final String PATTERN = PrefUtil.getInstance(this).get("pattern");
        // The stored "pattern" preference is passed in, so the codes read depend on that setting.
        mCsvFile = new CSVFile("code_check", getAssets(), null , PATTERN);
        mLvCodes.setOnItemClickListener(this);

        Spinner spinner = (Spinner)findViewById(R.id.spinner);
        ArrayList<String> listStr = new ArrayList<String>();
        for (String s : getResources().getStringArray(R.array.ecp_ary_check_type)) {
            listStr.add(s);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.error_check_spinner, listStr);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(mOnItemSelectedListener);
        // Reselects the category chosen last, even in a new instance, because mCodeType is static.
        // The spinner reports the selection to mOnItemSelectedListener, and that listener is what
        // loads the list.
        spinner.setSelection(mCodeType);
    }

    AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Spinner positions 0 to 3 map to the same category index, e.g. position 2 loads
            // getCheckCodes(2) and stores 2. Any other position keeps the previous data and type.
            switch (position) {
                case 0:
                    mCheckCodeData = mCsvFile.getCheckCodes(0);
                    mCodeType = 0;
                    break;
                case 1:
                    mCheckCodeData = mCsvFile.getCheckCodes(1);
                    mCodeType = 1;
                    break;
                case 2:
                    mCheckCodeData = mCsvFile.getCheckCodes(2);
                    mCodeType = 2;
                    break;
                case 3:
                    mCheckCodeData = mCsvFile.getCheckCodes(3);
                    mCodeType = 3;
                    break;
            }
            // Titles are built from whatever array is current, so the list always mirrors
            // mCheckCodeData.
            String title[] = getCodeTitle(mCheckCodeData);
            mListAdapter = new ArrowItemAdapter(mContext,R.layout.listview_items_outside, title);
            mLvCodes.setAdapter(mListAdapter);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Static, so the chosen category outlives this activity for as long as the process runs.
     */
    private static int mCodeType;

    /**
     * 获取错误码的标题
     */
    private String[] getCodeTitle(CheckCodeData[] item) {
        // One title per record, in the same order, so a row position equals its array index; e.g.
        // type "ER" and id "12" give "ER12".
        String mTitle[] = new String[item.length];
        for(int i = 0; i < mTitle.length; ++i) {
            mTitle[i] = item[i].type + item[i].id;
        }
        return mTitle;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        ExpertSystemMobileActivityGroup parentActi = (ExpertSystemMobileActivityGroup) getParent();
        //添加跳转Activity处理
        CheckCodeData data = mCheckCodeData[position];
        Intent intent = new Intent(this, CheckCodeDetailActivity.class);
        intent.putExtra("meaning", data.meaning);
        intent.putExtra("reason", data.reason);
        intent.putExtra("solution", data.solution);
        // Sent as type plus id, the same text as the row title; the detail screen looks at its
        // "ER" prefix.
        intent.putExtra("code", data.type+data.id);
        intent.putExtra("POSITION", 2);
        startActivity(intent);
    }
}
