/*
 * Shows one multi-byte parameter as a list of on/off switches, one row per bit, inside a panel
 * with confirm and back buttons. The constructor sizes a byte buffer and the static bit count from
 * the parameter length, then init inflates the layout, copies the parameter's current value into
 * the buffer and builds the rows. Row titles are the parameter code plus a two-digit bit index.
 * Row notes are a slice of one of three explanation arrays loaded from JSON for the stored
 * pattern, chosen by parameter id. The switches write straight into the boolean array that
 * getSmallParameters returns, and the two buttons forward to a listener set by the caller.
 */
package com.talnoria.expertsystem.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.FileUtils;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.data.Parameter;
import com.talnoria.expertsystem.mobile.views.switherwidget.Switch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SwitcherListView extends LinearLayout {

    /**
     * Bits per parameter, starting at 32; each constructor overwrites it with length × 8, and
     * because it is static the value is shared by every instance, so the most recently built view
     * sets it for all of them.
     */
    private static int EXPANSION_PARAMETER_DIGIT = 32;
    private static final String SIGN_ = "-";
    private static final String SIGN_0 = SIGN_ + "0";
    private static final int NUM_TEN = 10;
    private ListView mItemsListView;
    private Button mConfirm;
    private Button mBack;
    private List<HashMap<String, Object>> mDialogPListViewItems;
    private SwitcherAdapter mDialogListViewAdapter;
    private Context mContext = null;
    private SwitcherListOnClickListener mSwitcherListOnClickListener = null;
    private LinearLayout mSwitcherlistView = null;
    /**
     * One flag per bit, read by the adapter and edited by the switches; this first array is sized
     * from the static count before the constructor body runs, and it is replaced by an array of
     * the right size when the rows are built.
     */
    private boolean[] mSmallParameters = new boolean[EXPANSION_PARAMETER_DIGIT];
    /**
     * Raw bytes of the parameter's current value, resized in the constructor to parameter.length.
     */
    private byte[] mListParametersByte = new byte[4];
    /**
     * Explanation text arrays from the JSON keys FTD_S, FTD_I and FTD_B, which initialNoteArray
     * slices per parameter id.
     */
    private String[] mSpecialParameterExplain;
    private String[] mInputTypeParameterExplain;
    private String[] mBackupParameterExplain;
    private Parameter mSelectedParameter;
    private static final int DOOR_SELECT_A1_ID = 308; // 门机开门方式A1设定
    private static final int DOOR_SELECT_B1_ID = 309; // 门机开门方式B1设定
    private static final int CAR_INPUT_TYPE_ID = 0x127;
    private static final int INPUT_TYPE_ID = 0x126;
    private static final int SET_STOP_FLOOR1_ID = 304;    //车轿设置停靠层设定
    private static final int SET_STOP_FLOOR2_ID = 305;    //对重设置停靠层设定
    private static final int TIM_STOP_FLOOR1_ID = 306;    //车轿定时停靠
    private static final int TIM_STOP_FLOOR2_ID = 307;    //对重定时停靠
    private static final int FUNTION_SELECT1_ID = 310;  // 功能选择
    private static final int FUNTION_SELECT2_ID = 311;     // 功能选择
    /**
     * Decides whether rows take their switch states from the parameter value or stay all off.
     */
    private boolean mIsBluetoothServiceAvailable;

    public SwitcherListView(Context context, Parameter selectedParameter,
                            boolean isBluetoothServiceAvailable) {
        super(context);
        this.mContext = context;
        this.mSelectedParameter = selectedParameter;
        mIsBluetoothServiceAvailable = isBluetoothServiceAvailable;
        // Both sizes follow the parameter length: a 2-byte parameter gives a 2-byte buffer and 16
        // bits, so 16 rows.
        this.mListParametersByte = new byte[selectedParameter.length];
        SwitcherListView.EXPANSION_PARAMETER_DIGIT = selectedParameter.length * 8;
        // init needs the buffer and bit count set above, so it runs last.
        init();
    }

    private void init() {

        // Inflated without attaching so the width set below is applied before the panel is added.
        mSwitcherlistView = (LinearLayout) LayoutInflater.from(mContext).inflate(
                R.layout.activity_switcherlist, SwitcherListView.this, false);

        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        // The panel is 80% of the screen width, so 1080 px gives 864 px; multiplying first keeps
        // integer division from dropping the fraction.
        width = width * 8 / 10;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
        mSwitcherlistView.setLayoutParams(params);
        SwitcherListView.this.addView(mSwitcherlistView);

        PrefUtil pref = PrefUtil.getInstance(mContext);
        String currentPattern = pref.get("pattern");
        mSpecialParameterExplain = FileUtils.getJsonToArray(currentPattern,
                "FTD_S");
        mInputTypeParameterExplain = FileUtils.getJsonToArray(currentPattern,
                "FTD_I");
        mBackupParameterExplain = FileUtils.getJsonToArray(currentPattern,
                "FTD_B");

        // These lookups work because the inflated panel was just added as a child of this view.
        mItemsListView = (ListView) findViewById(R.id.lv_switcher);
        mConfirm = (Button) findViewById(R.id.btn_confirm);
        mBack = (Button) findViewById(R.id.btn_back);
        mConfirm.setOnClickListener(mBtnConfirmClickListener);
        mBack.setOnClickListener(mBtnBackClickListener);

        // The buffer must hold the value before setupListView turns its bits into switch states.
        setupDialogListViewData(mSelectedParameter);

        setupListView(mSelectedParameter);

    }

    /**
     * Has the same effect as setSwitcherListOnClickListener; one of the two must be called before
     * either button is tapped, because the click handlers call the stored listener directly.
     */
    public void setListViewAdapter(
            SwitcherListOnClickListener SwitcherListOnClickListener) {
        mSwitcherListOnClickListener = SwitcherListOnClickListener;
    }

    public void setSwitcherListOnClickListener(
            SwitcherListOnClickListener SwitcherListOnClickListener) {
        mSwitcherListOnClickListener = SwitcherListOnClickListener;
    }

    private OnClickListener mBtnConfirmClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            mSwitcherListOnClickListener.onPositiveBtnClick();

        }
    };

    private OnClickListener mBtnBackClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            mSwitcherListOnClickListener.onBackBtnClick();

        }
    };

    /**
     * Returns the same array the switches write into, not a copy, so it reflects every toggle made
     * so far.
     */
    public boolean[] getSmallParameters() {
        return mSmallParameters;
    }

    private void setupDialogListViewData(Parameter parameter) {

        DataUtil.longToByte(parameter.currentValue);
        int parameterLength = parameter.length;
        // With length 2, for example, only the first two bytes of the long's byte form are kept;
        // length must not exceed the size of the array that longToByte returns.
        byte[] value = DataUtil.longToByte(parameter.currentValue);

        System.arraycopy(value, 0, mListParametersByte, 0, parameterLength);
    }

    /**
     * Rebuilds the row maps (name and optional note) and, when connected, the switch states, then
     * returns the note slice for the parameter; init is true on the first build, when the adapter
     * does not exist yet.
     */
    private String[] upDateDialogParametersListItems(boolean init,
                                           Parameter parameter) {
        mDialogPListViewItems.clear();

        PrefUtil pref = PrefUtil.getInstance(mContext);
        pref.get("pattern");
        // This equals EXPANSION_PARAMETER_DIGIT for this instance, since both come from
        // parameter.length × 8.
        int totalParameter = mListParametersByte.length * 8; // 位

        // A fresh array is all false, which is what the switches show when there is no connection.
        mSmallParameters = new boolean[totalParameter];
        String[] noteArray = initialNoteArray(parameter.id);

        if (mIsBluetoothServiceAvailable) {// 连接

            for (int i = 0; i < totalParameter; i++) {
                // Position i of the flag array comes from DataUtil.getBooleanFrom applied to the
                // buffer at index i.
                mSmallParameters[i] = DataUtil.getBooleanFrom(
                        mListParametersByte, i);
            }

            mDialogPListViewItems.clear();

            for (int i = 0; i < mSmallParameters.length; i++) {

                HashMap<String, Object> map = new HashMap<String, Object>();

                String tempTitle;
                // The suffix is always two digits: bit 5 gives the code followed by "-05", and bit
                // 12 gives "-12".
                if (i < NUM_TEN) {
                    tempTitle = parameter.code + SIGN_0 + i;
                } else {
                    tempTitle = parameter.code + SIGN_ + i;
                }

                map.put("name", tempTitle);
                if (noteArray != null) {
                    // noteArray has EXPANSION_PARAMETER_DIGIT entries, which matches the row
                    // count, so index i stays in range.
                    map.put("note", noteArray[i]);
                }
                mDialogPListViewItems.add(map);
            }

            // Skipped on the first build, because setupListView creates the adapter only after
            // this method returns.
            if (!init) {
                mDialogListViewAdapter.notifyDataSetChanged();
                mDialogListViewAdapter.setSwitchValues(mSmallParameters);
            }

        } else {// 未连接
            // Builds the same rows as the connected branch but leaves every flag off.
            for (int i = 0; i < totalParameter; i++) {

                HashMap<String, Object> map = new HashMap<String, Object>();
                String tempTitle;
                if (i < NUM_TEN) {
                    tempTitle = parameter.code + SIGN_0 + i;
                } else {
                    tempTitle = parameter.code + SIGN_ + i;
                }

                map.put("name", tempTitle);

                if (noteArray != null) {
                    map.put("note", noteArray[i]);
                }
                mDialogPListViewItems.add(map);
            }
        }
        return noteArray;
    }

    private void setupListView(Parameter parameter) {

        // The list must exist before upDateDialogParametersListItems runs, because that method
        // clears it first.
        mDialogPListViewItems = new ArrayList<HashMap<String, Object>>();

        String i0Code = mSelectedParameter.code;
        // Builds the flags and returns the note slice that the adapter shows as row descriptions.
        String[] noteArray = upDateDialogParametersListItems(true, parameter);
        mDialogListViewAdapter = new SwitcherAdapter(mContext, noteArray,
                i0Code);
        mItemsListView.setAdapter(mDialogListViewAdapter);
        if (mSmallParameters != null) {
            mDialogListViewAdapter.setSwitchValues(mSmallParameters);
        }
    }

    /**
     * To set the explain list from JSON text array
     */
    private String[] initialNoteArray(int id) {
        String[] note;

        // The three arrays are reloaded here for the stored pattern, replacing the ones loaded in
        // init.
        PrefUtil pref = PrefUtil.getInstance(mContext);
        String currentPattern = pref.get("pattern");
        mSpecialParameterExplain = FileUtils.getJsonToArray(currentPattern,
                "FTD_S");
        mInputTypeParameterExplain = FileUtils.getJsonToArray(currentPattern,
                "FTD_I");
        mBackupParameterExplain = FileUtils.getJsonToArray(currentPattern,
                "FTD_B");

        // Each id picks one slice of EXPANSION_PARAMETER_DIGIT entries, where slice k covers
        // entries k × bits through k × bits + bits − 1; with 32 bits, id 0x1AA reads backup
        // entries 32 to 63. Backup ids use slices 0 to 4, input-type ids use slices 0 and 1, and
        // the special ids use slices 0 to 7; any other id yields null, and the rows then have no
        // note.
        switch (id) {
            // Backup Explain
            case 0x1A9:
                note = new String[EXPANSION_PARAMETER_DIGIT];

                for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
                    note[i] = mBackupParameterExplain[i];
                }
                break;

            case 0x1AA:
                note = new String[EXPANSION_PARAMETER_DIGIT];

                for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
                    note[i] = mBackupParameterExplain[EXPANSION_PARAMETER_DIGIT
                            + i];
                }
                break;

            case 0x1B9:
                note = new String[EXPANSION_PARAMETER_DIGIT];

                for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
                    note[i] = mBackupParameterExplain[EXPANSION_PARAMETER_DIGIT
                            * 2 + i];
                }
                break;

            case 0x1BA:
                note = new String[EXPANSION_PARAMETER_DIGIT];

                for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
                    note[i] = mBackupParameterExplain[EXPANSION_PARAMETER_DIGIT
                            * 3 + i];
                }
                break;

            case 0x1BB:
                note = new String[EXPANSION_PARAMETER_DIGIT];

                for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
                    note[i] = mBackupParameterExplain[EXPANSION_PARAMETER_DIGIT
                            * 4 + i];
                }
                break;

            // Door-mode A1 and B1 take special slices 4 and 5, after the four stop-floor slices.
            case DOOR_SELECT_A1_ID://  门机开门方式A1设定
                note = new String[EXPANSION_PARAMETER_DIGIT];

                for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
                    note[i] = mSpecialParameterExplain[EXPANSION_PARAMETER_DIGIT
                            * 4 + i];
                }
                break;
            case DOOR_SELECT_B1_ID://  门机开门方式B1设定
                note = new String[EXPANSION_PARAMETER_DIGIT];

                for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
                    note[i] = mSpecialParameterExplain[EXPANSION_PARAMETER_DIGIT
                            * 5 + i];
                }
                break;
            case FUNTION_SELECT1_ID:
                note = new String[EXPANSION_PARAMETER_DIGIT];

                for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
                    note[i] = mSpecialParameterExplain[EXPANSION_PARAMETER_DIGIT
                            * 6 + i];
                }
                break;
            case FUNTION_SELECT2_ID:
                note = new String[EXPANSION_PARAMETER_DIGIT];

                for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
                    note[i] = mSpecialParameterExplain[EXPANSION_PARAMETER_DIGIT
                            * 7 + i];
                }
                break;
            case TIM_STOP_FLOOR1_ID:// 车轿定时停靠
                note = new String[EXPANSION_PARAMETER_DIGIT];

                for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
                    note[i] = mSpecialParameterExplain[EXPANSION_PARAMETER_DIGIT
                            * 2 + i];
                }
                break;
            case TIM_STOP_FLOOR2_ID:// 对重定时停靠
                note = new String[EXPANSION_PARAMETER_DIGIT];

                for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
                    note[i] = mSpecialParameterExplain[EXPANSION_PARAMETER_DIGIT
                            * 3 + i];
                }
                break;
            case INPUT_TYPE_ID:
                note = new String[EXPANSION_PARAMETER_DIGIT];
                for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {

                    note[i] = mInputTypeParameterExplain[i];
                }
                break;
            case CAR_INPUT_TYPE_ID:
                note = new String[EXPANSION_PARAMETER_DIGIT];
                for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
                    note[i] = mInputTypeParameterExplain[i + EXPANSION_PARAMETER_DIGIT];
                }
                break;
            case SET_STOP_FLOOR1_ID:// 车轿设置停靠层设定
                note = new String[EXPANSION_PARAMETER_DIGIT];

                for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
                    note[i] = mSpecialParameterExplain[i];
                }
                break;
            case SET_STOP_FLOOR2_ID:// 对重设置停靠层
                note = new String[EXPANSION_PARAMETER_DIGIT];

                for (int i = 0; i < EXPANSION_PARAMETER_DIGIT; i++) {
                    note[i] = mSpecialParameterExplain[EXPANSION_PARAMETER_DIGIT
                            + i];
                }
                break;
            default:
                note = null;
        }

        return note;
    }

    /**
     * Receives the two button taps; the view does nothing else on either tap.
     */
    public interface SwitcherListOnClickListener {

        void onPositiveBtnClick();

        void onBackBtnClick();

    }

    /**
     * Caches a row's three child views in the row's tag so that recycled rows skip the lookups.
     */
    final class ViewHolder {
        TextView titleTV;
        TextView decsTV;
        Switch switcher;

    }

    /**
     * 重载的ListView显示的adapter
     */
    private class SwitcherAdapter extends BaseAdapter implements
            CompoundButton.OnCheckedChangeListener {

        private LayoutInflater mInflater;
        private String mTitle = null;
        private String[] mNotes = null;

        /**
         * notes may be null; title is the parameter code used as the prefix of each row title.
         */
        public SwitcherAdapter(Context context, String[] notes, String title) {
            mInflater = LayoutInflater.from(context);
            mNotes = notes;
            mTitle = title;
        }

        /**
         * The number of items in the list is the number of notes, or the number of bits when
         * there are no notes.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        @Override
        public int getCount() {
            // The row count follows the note array, or the switch values when there is none.
            return mNotes != null ? mNotes.length : mSmallParameters.length;
        }

        /**
         * Returns the note at the given position.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return mNotes[position];
        }

        /**
         * Every item has the id 0.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A null convertView means there is no row to recycle, so one is inflated and its
            // views are cached.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.switcherlist_items,
                        null);

                holder.titleTV = (TextView) convertView
                        .findViewById(R.id.listview_item_name_text);
                holder.decsTV = (TextView) convertView
                        .findViewById(R.id.listview_item_desciption_text);
                holder.switcher = (Switch) convertView
                        .findViewById(R.id.switch_btn);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String tempTitle;
            // The position tag is set before setChecked so that any checked-change callback on a
            // recycled row writes to this row's own slot, with the value that slot already holds.
            holder.switcher.setTag(Integer.valueOf(position));
            holder.switcher.setChecked(mSmallParameters[position]);
            holder.switcher.setOnCheckedChangeListener(this);

            if (position < NUM_TEN) {
                tempTitle = mTitle + SIGN_0 + position;
            } else {
                tempTitle = mTitle + SIGN_ + position;
            }

            holder.titleTV.setText(tempTitle);
            // The description is cleared when there are no notes, so a recycled row does not keep
            // an old note.
            holder.decsTV.setText(mNotes != null ? mNotes[position] : null);

            return convertView;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // The tag set in getView maps the switch back to its bit; toggling row 3, for example,
            // sets mSmallParameters[3].
            int id = (Integer) buttonView.getTag();
            SwitcherListView.this.mSmallParameters[id] = isChecked;

        }

        public void setSwitchValues(boolean[] switchValues) {
        }
    }
}
