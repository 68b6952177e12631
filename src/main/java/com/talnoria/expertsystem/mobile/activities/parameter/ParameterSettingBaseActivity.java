package com.talnoria.expertsystem.mobile.activities.parameter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.data.Parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared base of the parameter list and the parameter setting screens: the parameters of the
 * group on show, the list rows built from them, and the bit and sign helpers both screens use.
 */
public class ParameterSettingBaseActivity extends BaseActivity {

    /**
     * Parameters of the group shown by the list screen. Static, so the setting screen can store
     * an edited parameter back at its position before it broadcasts CHANGE_VALUE.
     */
    protected static Parameter[] mParameters;

    /**
     * Kind of the parameter group: 0 monitor (UX) parameters, 1 setting (FX) parameters.
     */
    protected int mParamType = -1;

    protected ArrayList<HashMap<String, Object>> mSetParametersListItems = new ArrayList<HashMap<String, Object>>();
    protected ArrayList<HashMap<String, Object>> mMonitorParametersListItems = new ArrayList<HashMap<String, Object>>();
    protected SimpleAdapter mSetParametersAdapter;
    protected SimpleAdapter mMonitorParametersAdapter;

    private static final String[] ITEM_FROM = { "code", "name", "currentvalue", "unit" };
    private static final int[] ITEM_TO = { R.id.listview_item_name_text,
            R.id.listview_item_desciption_text, R.id.listview_item_currentvalue_text,
            R.id.listview_item_currentvalue_unit };

    /**
     * Fills the rows of settable parameters from parameters and creates their adapter on first
     * use. Each row's view is tagged with the parameter's order, so a tag of "1" marks a
     * parameter edited as a list of switches.
     */
    protected void setupParametersData(Parameter[] parameters) {
        mSetParametersListItems.clear();
        for (int i = 0; i < parameters.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("code", parameters[i].code);
            if (parameters[i].bitVariable == Parameter.BITVARIABLE_YES) {
                map.put("currentvalue", getIntFromNum(parameters[i].currentValue, parameters[i].several));
            } else {
                map.put("currentvalue", DataUtil.accuracyData(parameters[i].currentValue, parameters[i].decDegit));
            }
            map.put("unit", parameters[i].unit);
            map.put("name", parameters[i].name);
            map.put("range", parameters[i].range);
            map.put("defaultValue", parameters[i].defaultValue);
            map.put("runchange", parameters[i].runChange);
            map.put("extending", parameters[i].order);
            mSetParametersListItems.add(map);
        }
        if (mSetParametersAdapter == null) {
            mSetParametersAdapter = new ParameterItemAdapter(this, mSetParametersListItems);
        } else {
            mSetParametersAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fills the rows of monitor parameters from parameters and creates their adapter on first
     * use.
     */
    protected void setupMonitorParametersData(Parameter[] parameters) {
        mMonitorParametersListItems.clear();
        for (int i = 0; i < parameters.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("code", parameters[i].code);
            map.put("currentvalue", DataUtil.accuracyData(parameters[i].currentValue, parameters[i].decDegit));
            map.put("name", parameters[i].name);
            map.put("unit", parameters[i].unit);
            map.put("note", parameters[i].note);
            map.put("extending", parameters[i].order);
            mMonitorParametersListItems.add(map);
        }
        if (mMonitorParametersAdapter == null) {
            mMonitorParametersAdapter = new ParameterItemAdapter(this, mMonitorParametersListItems);
        } else {
            mMonitorParametersAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Value (0 or 1) of bit index of num, the way a bit parameter is shown.
     */
    protected int getIntFromNum(long num, int index) {
        return (int) ((num >> index) & 1L);
    }

    /**
     * Mask for bit several of a bit parameter: with isSet the bit alone (to OR in), otherwise
     * every bit but that one (to AND with), so the other bits keep their values.
     */
    protected long getNum(boolean isSet, int several) {
        long bit = 1L << several;
        return isSet ? bit : ~bit;
    }

    /**
     * Reads the first length bytes of data (little-endian) as a signed number: FF FF with length
     * 2 gives -1.
     */
    protected long translateSignParameter(byte[] data, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        int shift = 64 - 8 * length;
        return (value << shift) >> shift;
    }

    /**
     * Parameter row: code, name, value and unit, with the parameter's order as the row tag.
     */
    private static class ParameterItemAdapter extends SimpleAdapter {
        private final List<? extends Map<String, ?>> mItems;

        ParameterItemAdapter(Context context, List<? extends Map<String, ?>> items) {
            super(context, items, R.layout.listview_items, ITEM_FROM, ITEM_TO);
            mItems = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            view.setTag(String.valueOf(mItems.get(position).get("extending")));
            return view;
        }
    }
}
