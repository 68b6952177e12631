/*
 * Shows the parameter records from a comma-separated file as an expandable list, grouped by the
 * code prefix before the first hyphen, and lets the user open, edit or delete entries. onCreate
 * queues a message to the main-thread handler, which shows a waiting dialog and starts a
 * background thread that parses the file into mParListItems. When parsing ends, the thread posts
 * back so the handler can either build the adapter or show the empty notice. The adapter holds the
 * same row lists as mParListItems, so edits from onActivityResult and deletions in the confirm
 * dialog change both before notifyDataSetChanged redraws. Scrolling drives a pinned group header
 * that can collapse the group beneath it.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.data.Parameter;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ParListActivity extends ChatBaseActivity {
    /**
     * Message codes for mHandler: 1 shows the waiting dialog and starts parsing, 2 ends parsing
     * normally, and 0 ends it on a malformed line by closing the screen.
     */
    private static final int SHOW_PROCESS_DIALOG = 1;
    private static final int DISMISS_FILED = 0;
    private static final int DISMISS_PROCESS_DIALOG = 2;
    private static final String SPLIT_CHAR = ",";

    private ExpandableListView mListView;

    //The parameters are divided into group according to the group attribution
    private LinkedHashMap<String, ArrayList<String[]>> mParListItems = new LinkedHashMap<String, ArrayList<String[]>>();

    /**
     * Used only by the parsing thread, whose finally block closes both readers, including when it
     * returns early on a malformed line.
     */
    private InputStreamReader mInputStreamReader;
    private BufferedReader mBufferedreader;
    private String mFilePath = null;

    /**
     * Read from the "type" extra only after parsing produces at least one group, so it stays 0
     * until then; onChildClick compares it with TYPE_CHANGEDPAR.
     */
    private int mType;
    private ExpandableParAdapter mParAdapter;
    /**
     * When mType equals this value in comMsg mode, clicking a row opens no editor.
     */
    private static final int TYPE_CHANGEDPAR = 8;
    private ESDialog dialogWaiting;
    private RelativeLayout mGroupTitleView;
    private TextView groupTitleText;
    /**
     * Group shown in the pinned header, with -1 meaning none yet. indicatorGroupHeight stays 0
     * until a group header has reached the top of the list, and onScroll stops early while it is
     * 0.
     */
    private int indicatorGroupId = -1;
    private int indicatorGroupHeight;
    /**
     * Taken from the "comMsg" extra: false sends row clicks to the detail screen, true to the
     * settings screen.
     */
    private boolean mComMsg;
    /**
     * Maps group keys such as "F0" or "U5" to display titles; filled in onCreate and read when the
     * adapter is built.
     */
    private HashMap<String, String> nameMap = new HashMap<String, String>();

    /**
     * Created on the main thread while the activity is constructed, so handleMessage runs on the
     * UI thread and can touch views and dialogs even for messages posted from the parsing thread.
     */
    private Handler mHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DISMISS_FILED:
                    dialogWaiting.dismiss();
                    displayToast(getString(R.string.format_error));
                    finish();
                    break;
                case SHOW_PROCESS_DIALOG:
                    showWaitingDialog();
                    // A thread can be started only once, and SHOW_PROCESS_DIALOG is sent only from
                    // onCreate.
                    ht.start();
                    break;
                case DISMISS_PROCESS_DIALOG:
                    // The map is empty when no line began with F or U, or when the file could not
                    // be opened.
                    if (mParListItems.size() == 0) {
                        ((TextView) findViewById(R.id.tv_info)).setVisibility(View.VISIBLE);
                        dialogWaiting.dismiss();
                    } else {
                        // The adapter copies the group order from mParListItems at this moment, so
                        // it must be built only after parsing has finished.
                        mParAdapter = new ExpandableParAdapter();
                        mListView.setAdapter(mParAdapter);
                        mListView.setOnChildClickListener(mParAdapter);
                        mType = getIntent().getIntExtra("type", -1);
                        mListView.setOnScrollListener(mParAdapter);
                        dialogWaiting.dismiss();
                    }
                    break;
            }
        }
    };
    /**
     * run is overridden, so this thread performs the parse directly and never loops on messages.
     * It fills mParListItems off the UI thread and reports its outcome through mHandler.
     */
    HandlerThread ht = new HandlerThread("initData") {
        @Override public void run() {
            mFilePath = getIntent().getStringExtra("path");
            File file = new File(mFilePath);
            String line;
            try {
                mInputStreamReader = new InputStreamReader(new FileInputStream(file));
                mBufferedreader = new BufferedReader(mInputStreamReader);

                while ((line = mBufferedreader.readLine()) != null) {
                    // Only lines whose first character is F or U are kept; blank lines and any
                    // others are skipped. Example: "F0-01,Speed,...,50" passes, while "#header"
                    // does not.
                    if (!line.isEmpty() && (line.charAt(0) == 'F' || line.charAt(0) == 'U')) {
                        // A trailing comma counts as a format error: the handler shows a toast and
                        // finishes the activity. The return skips DISMISS_PROCESS_DIALOG, though
                        // finally still closes the readers.
                        if (line.charAt(line.length() - 1) == ',') {
                            mHandler.sendEmptyMessage(DISMISS_FILED);
                            return;
                        }
                        String parStr[] = line.split(SPLIT_CHAR);
                        if (parStr[0].startsWith("M")) {
                            parStr[0] = parStr[0].replace('M', 'U');
                        }
                        if(parStr[0].startsWith("S")){
                            parStr[0] = parStr[0].replace('S','F');
                        }
                        // The group key is the code up to the first hyphen, so "F0-01" gives "F0";
                        // a code with no hyphen is its own key.
                        final String groupKey = parStr[0].split("-")[0];

                        //The value of map  is list which are divided by function number as group
                        if (!mParListItems.containsKey(groupKey)) {
                            ArrayList<String[]> list = new ArrayList<String[]>();
                            list.add(parStr);
                            mParListItems.put(groupKey, list);
                        } else {
                            mParListItems.get(groupKey).add(parStr);
                        }
                    } else {
                        continue;
                    }
                }
            } catch (IOException e) {
                // On a read failure, the rows parsed so far are kept and the normal completion
                // message is still sent below.
                e.printStackTrace();
            } finally {
                if (mBufferedreader != null) {
                    try {
                        mBufferedreader.close();
                    } catch (IOException e) {
                    }
                }
                if (mInputStreamReader != null) {
                    try {
                        mInputStreamReader.close();
                    } catch (IOException e) {
                    }
                }
            }
            mHandler.sendEmptyMessage(DISMISS_PROCESS_DIALOG);
        }
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_par_list);

        mListView = (ExpandableListView) findViewById(android.R.id.list);

        mGroupTitleView = (RelativeLayout) findViewById(R.id.group_title_view);
        groupTitleText = (TextView)findViewById(R.id.tv_group_name);
        mComMsg = getIntent().getBooleanExtra("comMsg", false);
        // The handler processes this message only after onCreate returns, so nameMap below is full
        // before parsing starts and before the adapter reads it.
        mHandler.sendEmptyMessage(SHOW_PROCESS_DIALOG);

        nameMap.put("U5",getString(R.string.help_u5));
        nameMap.put("F0",getString(R.string.help_f0));
        nameMap.put("F1",getString(R.string.help_f1));
        nameMap.put("F2",getString(R.string.help_f2));
        nameMap.put("F3",getString(R.string.help_f3));
        nameMap.put("F4",getString(R.string.help_f4));
        nameMap.put("F5",getString(R.string.help_f5));
        nameMap.put("F6",getString(R.string.help_f6));
        nameMap.put("F7",getString(R.string.help_f7));
        nameMap.put("F8",getString(R.string.help_f8));
        nameMap.put("F9",getString(R.string.help_f9));
        nameMap.put("FA",getString(R.string.help_fa));
        nameMap.put("FB",getString(R.string.help_fb));
        nameMap.put("FC",getString(R.string.help_fc));
        nameMap.put("FD",getString(R.string.help_fd));
        nameMap.put("FE",getString(R.string.help_fe));
        nameMap.put("FX",getString(R.string.help_fx));
    }

    //进度对话框显示方法
    private void showWaitingDialog() {
        dialogWaiting = new ESDialog(this);
        dialogWaiting.setIcon(R.drawable.es_dialog_icon);
        dialogWaiting.setTitle(R.string.msg_waiting);
        dialogWaiting.setMessage(R.string.loading_data);
        dialogWaiting.setImage(R.drawable.es_dialog_loading);
        dialogWaiting.setIsAnimation(true);
        dialogWaiting.show();
    }

    /**
     * A result code of 1 from ParSettingActivity carries the edited parameter's "code" and new
     * "value". The last field of the first row with that code is overwritten in place, and because
     * the adapter shares this list, notifyDataSetChanged shows the new value.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1) {
            final String code = data.getStringExtra("code");

            final String groupKey = code.split("-")[0];

            String value = data.getStringExtra("value");
            // Relies on the code's group already being in the map, since the code came from a row
            // of this list.
            for (String[] s : mParListItems.get(groupKey)) {
                if (s[0].equals(code)) {
                    s[s.length - 1] = value;
                    break;
                }
            }
            mParAdapter.notifyDataSetChanged();
        }
    }

    @Override public void onBackPressed() {
        finish();
    }

    /**
     * Flattens mParListItems into parallel lists: groupList holds display titles and childList
     * holds the row arrays at the same index. The adapter also serves as the child-click, scroll
     * and long-click listener.
     */
    private class ExpandableParAdapter extends BaseExpandableListAdapter
            implements ExpandableListView.OnChildClickListener, AbsListView.OnScrollListener ,AdapterView.OnItemLongClickListener{

        LayoutInflater inflater;
        ArrayList<String> groupList;
        ArrayList<ArrayList<String[]>> childList;

        public ExpandableParAdapter() {
            groupList = new ArrayList<String>();
            childList = new ArrayList<ArrayList<String[]>>();
            inflater = LayoutInflater.from(ParListActivity.this);
            // Iterates in map order. Each title comes from nameMap and is null for a key without
            // an entry. childList receives the ArrayList object stored in the map, not a copy.
            for (String groupName : mParListItems.keySet()) {
                if(groupName.startsWith("M")){
                    groupName.replace('M','U');
                }
                if (groupName.startsWith("S")) {
                    groupName.replace('S','F');
                }
                groupList.add(nameMap.get(groupName));

                ArrayList<String[]> arrL =  mParListItems.get(groupName);
                childList.add(arrL);
            }
        }

        @Override public int getGroupCount() {
            return groupList.size();
        }

        @Override public int getChildrenCount(int groupPosition) {
            return childList.get(groupPosition).size();
        }

        @Override public String getGroup(int groupPosition) {
            return groupList.get(groupPosition);
        }

        @Override public String[] getChild(int groupPosition, int childPosition) {
            return childList.get(groupPosition).get(childPosition);
        }

        @Override public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Ids are plain positions, so they shift when rows are removed.
         */
        @Override public boolean hasStableIds() {
            return false;
        }

        @Override public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            GroupViewHolder viewHolder;
            View v;
            // Inflates only when no recycled view is offered; the holder stored as the tag avoids
            // repeated findViewById calls.
            if (convertView == null) {
                viewHolder = new GroupViewHolder();
                v = inflater.inflate(R.layout.parlist_group_view, null);
                viewHolder.tvGroupName = (TextView) v.findViewById(R.id.tv_group_name);
                viewHolder.ivIndicator = (ImageView) v.findViewById(R.id.iv_indicator);
                v.setTag(viewHolder);
            } else {
                v = convertView;
                viewHolder = (GroupViewHolder) v.getTag();
            }

            viewHolder.tvGroupName.setText(getGroup(groupPosition));
            // The indicator icon is set on every bind because a recycled view may still carry the
            // other state's icon.
            if (isExpanded) {
                viewHolder.ivIndicator.setBackgroundResource(R.drawable.expander_ic_maximized);
            } else {
                viewHolder.ivIndicator.setBackgroundResource(R.drawable.expander_ic_minimized);
            }
            return v;
        }

        @Override public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View v;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                v = inflater.inflate(R.layout.listview_items, null);
                viewHolder.tvName = (TextView) v.findViewById(R.id.listview_item_name_text);
                viewHolder.tvDesc = (TextView) v.findViewById(R.id.listview_item_desciption_text);
                viewHolder.tvCurrentValue =
                        (TextView) v.findViewById(R.id.listview_item_currentvalue_text);
                viewHolder.tvUnit =
                        (TextView) v.findViewById(R.id.listview_item_currentvalue_unit);

                v.setTag(viewHolder);
            } else {
                v = convertView;
                viewHolder = (ViewHolder) v.getTag();
            }

            String[] child = getChild(groupPosition, childPosition);
            viewHolder.tvName.setText(child[0]);

            // Columns used from the parameter table: index 1 is the description, 8 the unit and 16
            // the length.
            String[] parData = mCsvFile.getParDataByCode(child[0]);
            PrefUtil.getInstance(v.getContext()).get("pattern");
            viewHolder.tvDesc.setText(parData[1]);
            // Stores the code under a keyed tag so a long-click on this row can find it without a
            // position lookup; the plain tag still holds the holder.
            v.setTag(R.id.listview_item_name_text, child[0]);

            Object currentValue = getShowValue(child, parData);
            String length =  parData[16];
            // For length 1, the shown value is parsed as a long and formatted through
            // DataUtil.longToByte and getFloorParameter; other lengths show the value as text. A
            // non-numeric length or value throws NumberFormatException here.
            if(Integer.parseInt(length) == 1) {
                viewHolder.tvCurrentValue.setText(DataUtil.getFloorParameter(DataUtil.longToByte(Long.parseLong(currentValue.toString()))));
            } else {
                viewHolder.tvCurrentValue.setText(String.valueOf(currentValue));
            }
            viewHolder.tvUnit.setText(parData[8]);
            return v;
        }

        @Override public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Every path returns true, so the click is always consumed. Without comMsg, only rows
         * whose parData[14] is 1 open ParDetailActivity; other rows do nothing.
         */
        @Override public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                int childPosition, long id) {
            String[] child = getChild(groupPosition, childPosition);
            final String code = child[0];
            String[] parData = mCsvFile.getParDataByCode(code);
            if (!mComMsg) {
                int length = Integer.valueOf(parData[14]);
                if(length == 1){
                    Intent intent = new Intent();
                    intent.setClass(ParListActivity.this, ParDetailActivity.class);
                    Parameter parameter = new Parameter();
                    // Parameter fields come from column 11 (length), column 0 (id) and column 9
                    // (code), and the shown value must parse as a long.
                    parameter.length = Integer.valueOf(parData[11]);
                    parameter.id = Integer.valueOf(parData[0]);
                    parameter.code = parData[9];
                    parameter.currentValue = Long.parseLong(getShowValue(child, parData).toString());
                   intent.putExtra("prmt_list",parameter);
                    startActivity(intent);
                }
                return true;
            }
            // In comMsg mode, rows in U groups and lists of type 8 are read-only.
            if (code.charAt(0) == 'U' || mType==TYPE_CHANGEDPAR) {

                return true;

            } else {
                // Opens the editor for a result, passing the code, type, path and current value;
                // onActivityResult applies the value it returns.
                Intent intent = new Intent();
                intent.setClass(ParListActivity.this, ParSettingActivity.class);
                intent.putExtra("code", code);
                String mPath = getIntent().getStringExtra("path");
                intent.putExtra("type", mType);
                intent.putExtra("path", mPath);
                intent.putExtra("value", getShowValue(child, parData).toString());
                startActivityForResult(intent, 0);
                return true;
            }
        }

        @Override public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i,
                long id) {
           // Reads the code tagged in getChildView. Group header views carry no such tag, so a
           // null code shows no dialog.
           final String code = (String) view.getTag(R.id.listview_item_name_text);
            if(code !=null){
                showDeleteDialog(code);
            }
            return true;
        }

        /**
         * Asks for confirmation, then removes the record from both the file and the in-memory
         * list.
         */
        private void showDeleteDialog(final String parCode){
            ESDialog dialog = new ESDialog(ParListActivity.this);
            dialog.setTitle(R.string.setupwizard_dialog_prompt);
            dialog.setMessage(
                    String.format(ParListActivity.this.getString(R.string.confirm_to_remove),
                            ParListActivity.this.getString(R.string.this_record)));
            dialog.setImage(R.drawable.es_dialog_confirm);
            dialog.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    try {
                        final File file = new File(mFilePath);
                        // If the file is missing, an empty one is created, so the rewrite below
                        // produces an empty file.
                        if (!file.exists()) {
                            file.createNewFile();
                        }

                        FileReader fileReader = new FileReader(file);
                        BufferedReader bufferedReader = new BufferedReader(fileReader);
                        StringBuilder sb = new StringBuilder("");
                        String line;
                        // Every line whose first comma field equals parCode is dropped, and the
                        // kept lines are joined with "\n", so the file ends with a newline.
                        // Example: deleting "F0-01" removes "F0-01,..." but keeps "F0-010,...".
                        while ((line = bufferedReader.readLine()) != null) {
                            String code = line.split(",")[0];
                            if (code.equals(parCode)) {
                                continue;
                            } else {
                                sb.append(line);
                                sb.append("\n");
                            }
                        }
                        bufferedReader.close();
                        fileReader.close();

                        // FileWriter truncates the file, so the whole filtered content is written
                        // back.
                        FileWriter fileWriter = new FileWriter(file);
                        fileWriter.write(sb.toString());
                        fileWriter.close();
                        String groupKey = parCode.split("-")[0];
                        // Only the first matching row is removed from memory, and the adapter sees
                        // the change because it shares this list.
                        ArrayList<String[]> list= mParListItems.get(groupKey);
                        for(int i  =0 ;i < list.size() ;i++){
                            if(list.get(i)[0].equals(parCode)){
                                list.remove(i);
                                break;
                            }
                        }
                        ExpandableParAdapter.this.notifyDataSetChanged();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            });
            dialog.setNegativeButton(R.string.setting_btn_cancel, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();

        }

        @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        /**
         * Maintains a pinned header over the list that shows the group of the top row.
         */
        @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {

            // Retrieve the underlying ExpandableListView
            final ExpandableListView listView = (ExpandableListView) view;

            // Get the current position; this is the first item of the current ExpandableListView
            int position = listView.pointToPosition(0, 0);
            // pointToPosition(0, 0) gives the flat position of the row at the top-left corner, or
            // INVALID_POSITION when no row is there, for example on an empty list.
            if (position == AbsListView.INVALID_POSITION) {
                // There's something wrong with the position
                return;
            }

            // Get the position in packed ExpandableListView form
            long pos = listView.getExpandableListPosition(position);

            // Get the group and child positions
            final int childPosition = ExpandableListView.getPackedPositionChild(pos);
            // The packed position separates the group index from the child index; the child index
            // is INVALID_POSITION when the row is a group header.
            final int groupPosition = ExpandableListView.getPackedPositionGroup(pos);

            // When the top row is a group header, that header is already visible, so the pinned
            // one is hidden and the header's height is recorded for later checks; otherwise the
            // pinned header shows that group's title.
            if (childPosition == ExpandableListView.INVALID_POSITION) {
                // We're dealing with a group
                final View groupView = listView.getChildAt(position - listView.getFirstVisiblePosition());
                indicatorGroupHeight = groupView.getHeight();
                mGroupTitleView.setVisibility(View.GONE);
            } else {
                mGroupTitleView.setVisibility(View.VISIBLE);
                groupTitleText.setText(getGroup(groupPosition));
            }

            if (indicatorGroupHeight == 0) {
                // No need to do anything if the heights are naught
                return;
            }

            // The click listener is replaced only when the top group changes. It reads
            // indicatorGroupId at click time, so it collapses whichever group is then under the
            // header.
            if (groupPosition != indicatorGroupId) {
                // Moved to a new group
                indicatorGroupId = groupPosition;
                mGroupTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        listView.collapseGroup(indicatorGroupId);
                        mGroupTitleView.setVisibility(View.GONE);
                    }
                });
            }

            if (indicatorGroupId == -1) {
                // We don't have a valid group, don't do anything
                return;
            }

            // Get the child view that is at the indicator height, if it exists
            final int childPos = listView.pointToPosition(0, indicatorGroupHeight);
            if (childPos == AbsListView.INVALID_POSITION) {
                // Nothing within range of that height
                return;
            }

        }

    }

    /**
     * Caches the four text views of a child row so that rebinding a recycled row skips the
     * lookups.
     */
    private static class ViewHolder {
        TextView tvName;
        TextView tvDesc;
        TextView tvCurrentValue;
        TextView tvUnit;
    }

    private static class GroupViewHolder {
        TextView tvGroupName;
        ImageView ivIndicator;
    }
}
