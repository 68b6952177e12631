/*
 * Shows host types loaded from a CSV asset as a scrolling list, with names that occur more than
 * once merged into one row, and a letter strip beside it that scrolls the list and flashes the
 * touched letter in a floating overlay. initData fills repeatHostTypeMap and mParameters,
 * DataAdapter and mAlphaIndexMap are built from that map, and onTouch and findLocation drive the
 * list position. A tapped row resolves to one CSV row index, directly or through a choice dialog,
 * and showData scales that row into mParameters and uploads them. It then re-reads them through
 * mReadHandler and opens HostSettingDetailActivity inside the parent activity group.
 */
package com.talnoria.expertsystem.mobile.activities.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.CSVFile;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.data.Parameter;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostSelectorActivity extends HostSettingBaseActivity implements
        View.OnTouchListener {
    /**
     * Attaches the letter overlay in a posted runnable in onCreate and detaches it in onDestroy.
     */
    private WindowManager mWindowManager;
    private TextView mDialogText;
    /**
     * Only hides the overlay; removeCallbacks before each post keeps at most one pending hide.
     */
    private RemoveWindow mRemoveWindow = new RemoveWindow();
    Handler mHandler = new Handler();
    private ListView mListView;
    private LinearLayout mLinearLayout;
    /**
     * Number of index letters, set in initData and used in onTouch as the divisor for one letter's
     * height.
     */
    private int mLettersLength = 0;
    private String[] mLetters;
    /**
     * Upper-case first letter mapped to the list position where rows for that letter begin; any
     * key not starting with a letter is folded into "#" at position 0.
     */
    private HashMap<String, Integer> mAlphaIndexMap = new HashMap<String, Integer>();
    /**
     * LinkedHashMap keeps CSV order, so list positions follow the file; each distinct name maps to
     * every row index carrying it, e.g. rows 3 and 7 both named "AB" give "AB" -> [3, 7] and one
     * list row.
     */
    private HashMap<String, List<Integer>> repeatHostTypeMap = new LinkedHashMap<String, List<Integer>>();
    /**
     * Values written for the encoder and PG type slots, which take no value from the CSV row.
     */
    private static final String DEFAULT_ENCODER = "2048";
    private static final String DEFAULT_PGTYPE = "1";
    /**
     * Positions in mParameters, following the order of host_setting_parameter_ids; mReadHandler
     * also treats the reply for pgType as the cue to rebuild row 0 and open the detail screen.
     */
    private static final int POLES = 0, SYNCFREQ = 1, RATEDPOWER = 2,
            RATEDSPEED = 3, RATEDFLA = 4, encoderThread = 5, pgType = 6;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host_selector);

        // Must run before the letter loop and the adapter, since both read mLetters and
        // repeatHostTypeMap filled here.
        initData();
        mWindowManager = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        mListView = (ListView) findViewById(R.id.lv_datalist);
        mLinearLayout = (LinearLayout) findViewById(R.id.ll_indicator);
        // Each letter gets height 0 with weight 1, so all letters share the strip height equally,
        // which the division in onTouch depends on.
        for (int i = 0; i < mLetters.length; i++) {
            TextView textView = new TextView(this);
            textView.setText(mLetters[i]);
            textView.setTextSize(16);
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    0, 1));
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(android.graphics.Color.BLACK);
            textView.setPadding(4, 0, 2, 0);

            mLinearLayout.addView(textView);
        }
        mLinearLayout.setOnTouchListener(HostSelectorActivity.this);
        mListView.setAdapter(new DataAdapter());
        mListView.setOnItemClickListener(mSpinnerOnItemSelectedListener);

        LayoutInflater mInflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDialogText = (TextView) mInflater.inflate(R.layout.list_position, null);

        mDialogText.setVisibility(View.INVISIBLE);
        // Adds the overlay on a later pass of the main looper rather than during onCreate itself.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Not focusable and not touchable, so the overlay never takes touches away from
                // the letter strip beneath it.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
                mWindowManager.addView(mDialogText, lp);
            }
        });
    }

    private void initData() {
        mLetters = getResources().getStringArray(R.array.host_series);
        mLettersLength = mLetters.length;

        // The stored "pattern" preference is handed to CSVFile along with the asset path.
        String pattern = PrefUtil.getInstance(this).get("pattern");
        CSVFile csvFile = new CSVFile("host_type", getAssets(),
                "host_setting/host_type.txt", pattern);
        mHostTypeParameter = csvFile.getHostTypePars();

        int n = mHostTypeParameter.length;
        mHostType = new String[n];
        repeatHostTypeMap.clear();
        for (int i = 0; i < n; i++) {
            String key = mHostType[i] = mHostTypeParameter[i].name;
            // A name seen before reuses its list, so duplicates append their row index instead of
            // replacing it.
            List<Integer> indexs = repeatHostTypeMap.get(mHostType[i]);
            if (indexs == null) {
                indexs = new ArrayList<Integer>();
            }
            indexs.add(i);
            repeatHostTypeMap.put(key, indexs);
        }

        String[] parameterIds = getResources()
                .getStringArray(R.array.host_setting_parameter_ids);
        // Each resource entry is a numeric parameter id, so the array length fixes how many
        // parameters exist and their order.
        mParametersNum = parameterIds.length;
        mParameters = new Parameter[mParametersNum];

        for (int i = 0; i < mParametersNum; i++) {
            mParameters[i] = getParameter(Integer.valueOf(parameterIds[i]));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only hides the overlay; it stays attached to the window until onDestroy.
        removeWindow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWindowManager.removeView(mDialogText);
    }

    private void removeWindow() {
        mDialogText.setVisibility(View.INVISIBLE);
    }

    /**
     * True only when the whole string is one or more ASCII letters; callers pass a single
     * upper-cased character, so digits or other scripts fall under "#".
     */
    private boolean isLetter(String string) {
        Pattern pattern = Pattern.compile("[a-zA-Z]+");
        Matcher letterMatcher = pattern.matcher(string);
        if (letterMatcher.matches()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rows are the distinct keys of repeatHostTypeMap in insertion order; a letter header is shown
     * on the first row of each letter.
     */
    private class DataAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * Last letter recorded, so a letter is written only when it differs from the previous
         * key's letter; with keys starting A, A, B the map gets A -> 0 and B -> 2.
         */
        String temp = "-1";

        public DataAdapter() {
            inflater = LayoutInflater.from(HostSelectorActivity.this);
            List<String> data = new ArrayList<String>(repeatHostTypeMap.keySet());
            for (int i = 0, size = data.size(); i < size; i++) {
                // Keys are assumed non-empty, since charAt(0) is read for each one.
                String v = String.valueOf(data.get(i).charAt(0)).toUpperCase();
                if (isLetter(v)) {
                    if (!v.equals(temp)) {
                        mAlphaIndexMap.put(v, i);
                        temp = v;
                    }
                } else {
                    // Every non-letter key maps "#" to 0, whatever its real position.
                    mAlphaIndexMap.put("#", 0);
                }
            }
        }

        @Override
        public int getCount() {
            return repeatHostTypeMap.size();
        }

        @Override
        public String getItem(int position) {
            // Copies the key set each call to index into it by position, matching the order used
            // to build mAlphaIndexMap.
            List<String> data = new ArrayList<String>(repeatHostTypeMap.keySet());

            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (null == convertView) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.selector_list_item,
                        null);

                holder.tvAlphaHeader = (TextView) convertView
                        .findViewById(R.id.tv_alphabar);
                holder.tvData = (TextView) convertView.findViewById(R.id.tv_data);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Recomputes the row's letter exactly as the constructor did, so the lookup below
            // always finds an entry.
            String letter = String.valueOf(getItem(position).charAt(0))
                    .toUpperCase();
            if (!isLetter(letter)) {
                letter = "#";
            }
            int selection = mAlphaIndexMap.get(letter);

            // Only the row whose position equals its letter's recorded start shows the header;
            // recycled views are hidden again in the else branch.
            if (selection == position) {
                holder.tvAlphaHeader.setVisibility(View.VISIBLE);
                holder.tvAlphaHeader.setText(letter);
            } else {
                holder.tvAlphaHeader.setVisibility(View.GONE);
            }

            holder.tvData.setText(getItem(position));

            return convertView;
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Maps the touch height to a letter index, e.g. a 520-pixel strip with 26 letters gives 20
        // pixels each, and y = 105 gives index 5.
        int itemHeight = v.getHeight() / mLettersLength;
        int pos = (int) (event.getY() / itemHeight);
        // A drag above or below the strip is handled like a release: the highlight is cleared and
        // the overlay hidden.
        if (pos >= 0 && pos <= mLettersLength - 1) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    findLocation(mLetters[pos]);
                    break;

                case MotionEvent.ACTION_MOVE:
                    findLocation(mLetters[pos]);
                    break;

                case MotionEvent.ACTION_UP:
                    mLinearLayout.setBackgroundResource(android.R.color.transparent);

                    mHandler.removeCallbacks(mRemoveWindow);
                    mHandler.post(mRemoveWindow);
                    break;
            }
            // Returning true keeps the MOVE and UP events of the same gesture coming to this
            // listener.
            return true;
        } else {
            mLinearLayout.setBackgroundResource(android.R.color.transparent);

            mHandler.removeCallbacks(mRemoveWindow);
            mHandler.post(mRemoveWindow);
            return true;
        }
    }

    private void findLocation(String alpha) {
        String v = String.valueOf(alpha.charAt(0));
        // Letters with no host type are ignored, so the strip highlight and list position do not
        // change for them.
        if (mAlphaIndexMap.containsKey(v)) {
            mLinearLayout.setBackgroundResource(android.R.color.darker_gray);
            mDialogText.setVisibility(View.VISIBLE);
            mDialogText.setText(alpha);
            int pos = mAlphaIndexMap.get(v);
            mListView.setSelection(pos);
        }
    }

    /**
     * Uses the text of the tapped row as the map key rather than the position.
     */
    private AdapterView.OnItemClickListener mSpinnerOnItemSelectedListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos,
                                long id) {
            String type = ((TextView) view.findViewById(R.id.tv_data)).getText()
                    .toString();
            // A name shared by several CSV rows needs a choice; a single row is shown at once.
            if (repeatHostTypeMap.get(type).size() > 1) {
                showDialog(type);
            } else {
                showData(repeatHostTypeMap.get(type).get(0));
            }
        }
    };
    /**
     * Held in a field so the dialog callback can turn its item index back into a CSV row index.
     */
    private List<Integer> selected_indexs;

    /**
     * Every item shows the same name, so the user chooses among duplicates by position only.
     */
    private void showDialog(final String type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请选择具体种类");

        selected_indexs = repeatHostTypeMap.get(type);
        String[] choiceItems = new String[selected_indexs.size()];
        for (int i = 0; i < choiceItems.length; i++) {
            choiceItems[i] = type;
        }

        builder.setItems(choiceItems,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showData(selected_indexs.get(which));
                    }
                });
        builder.create().show();
    }

    /**
     * Row 0 is not written from the CSV; mReadHandler fills it from values read from the device.
     * For other rows each value is scaled by its decimal digits, e.g. "7.5" with decDegit 1
     * becomes 75 and the encoder "2048" with 0 stays 2048.
     */
    private void showData(int selectedIndex) {
        if (selectedIndex != 0) {
            String data;
            // The last two parameters are left out of this write.
            for (int i = 0; i < mParametersNum - 2; i++) {
                int ratio = mParameters[i].decDegit;
                switch (i) {
                    case POLES:
                        data = mHostTypeParameter[selectedIndex].poles;
                        break;
                    case SYNCFREQ:
                        data = mHostTypeParameter[selectedIndex].syncFreq;
                        break;
                    case RATEDPOWER:
                        data = mHostTypeParameter[selectedIndex].ratedPower;
                        break;
                    case RATEDSPEED:
                        data = mHostTypeParameter[selectedIndex].ratedSpeed;
                        break;
                    case RATEDFLA:
                        data = mHostTypeParameter[selectedIndex].ratedFla;
                        break;
                    case encoderThread:
                        data = DEFAULT_ENCODER;
                        break;
                    case pgType:
                        data = DEFAULT_PGTYPE;
                        break;
                    default:
                        data = "0";
                }
                if (selectedIndex == 0) {
                    mParameters[i].unsureValue = (long) Float.parseFloat(data);
                    mParameters[i].currentValue = (long) Float.parseFloat(data);
                } else {
                    mParameters[i].unsureValue = (long) (float) (Float.parseFloat(data) * Math
                            .pow(10, ratio));
                    mParameters[i].currentValue = (long) (float) (Float.parseFloat(data) * Math
                            .pow(10, ratio));
                }
            }
            // Sends the values just placed in mParameters before they are read back below.
            tryToUploadParameters();
        }
        // 刷新界面
        refreshParameterData();

        // With no connected Bluetooth service the list is built from local values and the detail
        // screen opens here; otherwise it opens from mReadHandler once the pgType value arrives.
        if (mBluetoothService == null || !mBluetoothService.isConnected()) {
            updateParametersListItems(mParameters);
            startHostDetailActivity();
        }
    }

    /**
     * Starts a read for every parameter, passing its index; mReadHandler treats msg.what as that
     * index into mParameters.
     */
    protected void refreshParameterData() {
        if (null != mParameters) {
            for (int i = 0; i < mParametersNum; i++) {
                initialParameterCurrentValue(mParameters[i], mReadHandler, 0, i);
            }
        }
    }

    /**
     * 读取参数当前值，读完最后一项后进入详情界面
     */
    protected Handler mReadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A null payload marks a failed read and only shows a toast, so the detail screen is
            // not opened.
            if (msg.obj == null) {
                String text = getResources().getString(
                        R.string.setupwizard_dialog_reddelay_failure);
                displayToast(text);
            } else {
                mParameters[msg.what].currentValue = (Long) msg.obj;
                updateParametersListItems(mParameters);
                // Copies the values read into row 0 as strings so that row holds the device's
                // settings.
                if (msg.what == pgType) {
                    mHostTypeParameter[0].id = (0);
                    mHostTypeParameter[0].poles = Long.toString(mParameters[POLES].currentValue);
                    mHostTypeParameter[0].syncFreq = (Long.toString(mParameters[SYNCFREQ].currentValue));
                    mHostTypeParameter[0].ratedPower = (Long
                            .toString(mParameters[RATEDPOWER].currentValue));
                    mHostTypeParameter[0].ratedSpeed = (Long
                            .toString(mParameters[RATEDSPEED].currentValue));
                    mHostTypeParameter[0].ratedFla = (Long.toString(mParameters[RATEDFLA].currentValue));
                    startHostDetailActivity();
                }
            }
        }
    };

    /**
     * Reads parameter 312; the reply is handled by mReadMoteTypeHandler, which may show the choice
     * dialog.
     */
    private void judgetMotorType() {
        mMotorTypeParameter = getParameter(312);
        initialParameterCurrentValue(mMotorTypeParameter, mReadMoteTypeHandler,
                2);
    }

    /**
     * 阻塞读电机型号
     */
    private final Handler mReadMoteTypeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == null) {
                String text = getResources().getString(
                        R.string.setupwizard_dialog_reddelay_failure);
                displayToast(text);
            } else if (msg.what == 312) {
                mMotorTypeParameter.currentValue = (Integer) msg.obj;
                // startHostDetailActivity sets this extra to false on the return intent, so coming
                // back does not show the dialog again.
                if (getIntent().getBooleanExtra("showDialog", true)) {
                    showChoiceDialog();
                }
            }
        }
    };

    /**
     * 显示自定义对话框
     */
    private void showChoiceDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.host_choice_dialog, null);
        RadioGroup hostTypeGroup = (RadioGroup) view.findViewById(R.id.host_type);
        RadioGroup motorTypeGroup = (RadioGroup) view
                .findViewById(R.id.motor_type);
        RadioButton syncButton = (RadioButton) view.findViewById(R.id.sync_motor);
        RadioButton asyncButton = (RadioButton) view
                .findViewById(R.id.async_motor);
        // 0 checks synchronous and 1 asynchronous; any other value leaves both unchecked.
        if (mMotorTypeParameter.currentValue == 0) {
            syncButton.setChecked(true);
        } else if (mMotorTypeParameter.currentValue == 1) {
            asyncButton.setChecked(true);
        }
        hostTypeGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        int checkedRadioButtonId = group
                                .getCheckedRadioButtonId();
                        switch (checkedRadioButtonId) {
                            case R.id.is_languang:
                                mUseLanGuangHost = true;
                                break;
                            case R.id.not_languang:
                                mUseLanGuangHost = false;
                                break;
                            default:
                                break;
                        }
                    }
                });
        motorTypeGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        int checkedRadioButtonId = group
                                .getCheckedRadioButtonId();
                        switch (checkedRadioButtonId) {
                            case R.id.sync_motor:
                                mMotorTypeParameter.currentValue = 0;
                                break;
                            case R.id.async_motor:
                                mMotorTypeParameter.currentValue = 1;
                                break;
                            default:
                                break;
                        }
                    }
                });
        ESDialog dialog = new ESDialog(this);

        dialog.setTitle(R.string.host_motor_choice);
        dialog.setView(view);
        dialog.setPositiveButton(R.string.setting_btn_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With the host flag set, the chosen motor type is written through
                        // mWriteHandler; otherwise, and on cancel, parameters are only re-read.
                        if (mUseLanGuangHost) {
                            uploadParameter(isContinueUpload,
                                    mMotorTypeParameter, mWriteHandler);
                        } else {
                            refreshParameterData();
                        }
                    }
                });
        dialog.setNegativeButton(R.string.setting_btn_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        refreshParameterData();
                    }
                });
        dialog.show();
    }

    /**
     * Sends the built list items and the host flag to the detail screen, launched through the
     * parent group with or without the permission check depending on connection.
     */
    private void startHostDetailActivity() {
        ExpertSystemMobileActivityGroup parent = (ExpertSystemMobileActivityGroup) getParent();
        Intent intent = new Intent(HostSelectorActivity.this,
                HostSettingDetailActivity.class);
        intent.putExtra("POSITION", 3);
        intent.putExtra("dataItems", mListItems);
        intent.putExtra("useLanGuangHost", mUseLanGuangHost);
        if (mBluetoothService == null || !mBluetoothService.isConnected()) {
            parent.launchNewActivityWithoutPermission(intent);
        } else {
            parent.launchNewActivity(intent);
        }
        setIntentForReturn(getIntent().putExtra("showDialog", false));
    }

    /**
     * Cached row views so getView looks them up only when it inflates a new row.
     */
    static class ViewHolder {
        public TextView tvData;
        public TextView tvAlphaHeader;
    }

    /**
     * Posted through mHandler so hiding the overlay runs on the main looper.
     */
    private final class RemoveWindow implements Runnable {
        @Override
        public void run() {
            removeWindow();
        }
    }
}
