/*
 * A LinearLayout that shows one monitored parameter: its code, name, note, current value and unit,
 * all taken from a Parameter at construction. The three-argument constructor copies the Parameter
 * fields and then calls init, which inflates the layout and fills its text views. For codes in the
 * static grid list, init hides the note area and calls showGridView, which builds one cell per
 * TerminalInfo. Touching a cell's image shows a shared popup with that terminal's name until the
 * finger moves far enough or lifts. setText later updates only the value text.
 */
package com.talnoria.expertsystem.mobile.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.data.Parameter;
import com.talnoria.expertsystem.mobile.data.TerminalInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoniterView extends LinearLayout {
    private static final String TAG = "MoniterView";
    /**
     * Parameter codes whose terminal states are shown as a grid; init checks mTitle against this
     * list with contains.
     */
    private static List<String> mGrideViewCodes = new ArrayList<String>();

    private Context mContext = null;
    public String result = "";

    private String mTitle = null;
    private String mDesc = null;
    private String mContent = null;
    private String mCurrentValue = null;
    private String mUnit = null;
    private List<TerminalInfo> mInfo = null;

    private LinearLayout mRootView = null;
    private TextView mMonitorParameterValue = null;
    private TextView mMonitorParameterName = null;
    private TextView mMonitorParameterUnit = null;
    /**
     * pop and text are created in init, and the adapter's touch handler writes into text and shows
     * pop, so touches rely on init having run.
     */
    private PopupWindow pop = null;
    TextView text;

    static {
        // 以网格显示端子状态的参数代码
        mGrideViewCodes.add("U1-00");
        mGrideViewCodes.add("U2-00");
        mGrideViewCodes.add("U3-00");
    }

    /**
     * This constructor does not call init, so the child views, the popup and the value view stay
     * null, and setText then does nothing.
     */
    public MoniterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public MoniterView(Context context, Parameter parameter, List<TerminalInfo> info) {
        super(context);
        mContext = context;
        mTitle = parameter.code;
        mDesc = parameter.name;
        mContent = parameter.note;
        // The value is passed through DataUtil.accuracyData with the parameter's decDegit before
        // it is stored for display.
        mCurrentValue = DataUtil.accuracyData(parameter.currentValue, parameter.decDegit);
        mUnit = parameter.unit;
        mInfo = info;
        // init reads the fields set above, so it must run after them.
        init();
    }

    public void setText(String text) {
        // The value view is null until init has run, for example when the view was built through
        // the XML constructor.
        if (null != mMonitorParameterValue) {
            mMonitorParameterValue.setText(text);
        }
    }

    /**
     * 隐藏内容区域，以网格显示各端子的状态。
     *
     * @param infoList :端子信息的列表
     */
    public void showGridView(List<TerminalInfo> infoList) {
        // The view must already be inflated by init, because these lookups search the children
        // added there.
        ScrollView contentView = (ScrollView) findViewById(R.id.moniter_view_content);
        contentView.setVisibility(View.GONE);
        GridView gridView = (GridView) findViewById(R.id.moniter_grid_view);
        gridView.setSelector(new ColorDrawable(0));
        // Each map holds code, status and name. The getView below builds each cell itself from the
        // code and status entries, and it reads name only on touch.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (TerminalInfo i : infoList) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("code", i.getmTerminalNum());
            map.put("status", i.ismState());
            map.put("name", i.getmTerminalName());
            list.add(map);
        }
        ItemAdapter adapter = new ItemAdapter(mContext, list, R.layout.moniter_gridview, new String[] { "name", "status"},
                new int[] { R.id.moniter_listview_item_name, R.id.moniter_listview_item_status });
        gridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private class ItemAdapter extends SimpleAdapter {
        /**
         * Keeps the data list so that getView and the touch handler can read entries by position.
         */
        List<? extends Map<String, Object>> mList = null;

        public ItemAdapter(Context c, List<? extends Map<String, Object>> data, int resource, String[] from,
                           int[] to) {
            super(c, data, resource, from, to);
            mList = data;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new cell is inflated on every call and convertView is never reused, so each cell
            // gets its own touch listener.
            convertView = (RelativeLayout) View.inflate(mContext, R.layout.moniter_grid_item, null);
            ImageView image = (ImageView) convertView.findViewById(R.id.grid_item_image);
            TextView text = (TextView) convertView.findViewById(R.id.grid_item_text);
            text.setText(mList.get(position).get("code").toString());
            // showGridView stores status as a Boolean. True gives black text and the valid image;
            // false gives dark gray text and the invalid image.
            if ((Boolean) mList.get(position).get("status")) {
                text.setTextColor(Color.BLACK);
                image.setImageResource(R.drawable.valid);
            } else {
                text.setTextColor(Color.DKGRAY);
                image.setImageResource(R.drawable.invalid);
            }
            image.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        {
                            // The down position goes into the outer view's fields, which all cells
                            // share.
                            startX = event.getX();
                            startY = event.getY();
                            MoniterView.this.text.setText(mList.get(position).get("name").toString());
                            // The popup appears at the top right of the window, 120 pixels down
                            // from the top.
                            pop.showAtLocation(mRootView.getRootView(), Gravity.TOP | Gravity.RIGHT, 0, 120);
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            Logger.d(TAG, "ACTION_MOVE");
                            endX = event.getX();
                            endY = event.getY();
                            Logger.d("startX", startY + "");
                            Logger.d("endX", endY + "");
                            // The popup closes after more than 10 px of vertical or more than 32
                            // px of horizontal movement. For example, from a down at (50,50), a
                            // move to (60,55) keeps it open, while a move to (50,61) closes it.
                            if (Math.abs(endY - startY) > 10 || Math.abs(endX - startX) > 30 + 2) {
                                if (null != pop) {
                                    pop.dismiss();
                                }
                            }
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                            if (null != pop) {
                                pop.dismiss();
                            }
                            break;
                        default:
                            break;
                    }
                    // Returning false leaves the event unconsumed, so other handling of the touch,
                    // such as long clicks, still takes place.
                    return false;
                }
            });
            image.setLongClickable(true);
            return convertView;
        }
    }

    /**
     * Touch coordinates are relative to the touched image and shared across all grid cells.
     */
    float startX = 0;
    float startY = 0;
    float endX;
    float endY;

    /**
     * 自定义控件的初始化
     *
     * @return : 无返回值
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // The layout is inflated without attaching and then added, so its root's layout params are
        // resolved against this view.
        mRootView = (LinearLayout) inflater.inflate(R.layout.moniter_view, this, false);
        addView(mRootView);
        TextView title = (TextView) findViewById(R.id.moniter_view_title);
        TextView cTitle = (TextView) findViewById(R.id.moniter_view_cntitle);
        TextView content = (TextView) findViewById(R.id.moniter_view_content_txet);
        String titleString = mTitle;
        String contentString = mContent;
        String cTitleString = mDesc;
        title.setText(titleString);
        cTitle.setText(cTitleString);
        content.setText(contentString);
        mMonitorParameterValue = (TextView) findViewById(R.id.moniter_view_value);
        mMonitorParameterValue.setText(mCurrentValue);
        mMonitorParameterUnit = (TextView) findViewById(R.id.moniter_view_unit);
        mMonitorParameterUnit.setText(mUnit);
        // Toast
        View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.llToast));
        text = (TextView) layout.findViewById(R.id.tvTextToast);
        // The popup is created non-focusable and sized to its content.
        pop = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
        // For example, mTitle "U2-00" takes the grid branch with 20 sp value text. Any other code
        // hides the grid header and shows a centered 30 sp value.
        if (mGrideViewCodes.contains(mTitle)) {
            showGridView(mInfo);
            cTitle.setText(cTitleString + "(" + mContext.getString(R.string.parmeter_check_meaning) + ")");
            mMonitorParameterValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            mMonitorParameterName = (TextView) findViewById(R.id.moniter_view_name);
            mMonitorParameterName.setText(R.string.monitor_parameter_title_value);
        } else {
            LinearLayout gridViewContainer = (LinearLayout) findViewById(R.id.monitor_view_balls_title);
            gridViewContainer.setVisibility(View.GONE);
            mMonitorParameterValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            LinearLayout monitorValue = (LinearLayout) findViewById(R.id.moniter_view_container);
            monitorValue.setHorizontalGravity(Gravity.CENTER);
        }
    }
}
