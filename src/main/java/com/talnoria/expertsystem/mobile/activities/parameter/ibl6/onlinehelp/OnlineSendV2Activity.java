/*
 * Shows an online-help contact list and lets the user chat with, dial, add, remove or bulk-sync
 * its entries. The list has two parts: after-sales staff fetched from the server's cs.json, and
 * ordinary contacts kept as a JSON array in SharedPreferences. Every change to ordinary contacts
 * goes through nameSort, which merges one contact by id, sorts by name, lifts unread senders to
 * the top and writes the prefs. setupDataList or listFilter then rebuild numberAllArray, the list
 * the adapter draws. Unread polling saves each message through MsgHandlerV2 and looks up unknown
 * senders by id; device-contact sync looks users up by phone number.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.CommonUtil;
import com.talnoria.expertsystem.mobile.common.util.PermissionUtil;
import com.talnoria.expertsystem.mobile.common.util.StringUtils;
import com.talnoria.expertsystem.mobile.common.util.closure.IClosure;
import com.talnoria.expertsystem.mobile.common.util.net.HttpConnector;
import com.talnoria.expertsystem.mobile.common.util.net.HttpMethod;
import com.talnoria.expertsystem.mobile.common.util.net.processor.BaseProcessor;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;
import com.talnoria.expertsystem.mobile.login.HttpUtilV2;

import java.text.Collator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OnlineSendV2Activity extends BaseActivity
        implements View.OnClickListener, TextWatcher {

    /**
     * Columns read by the device-contact query in syncContacts; the loop finds them with
     * getColumnIndex, so their order here does not matter.
     */
    private static final String[] CONTACT_PROJECTION = new String[] {
        Phone.NUMBER,//电话号码
        Phone.DISPLAY_NAME//联系人姓名
};


    /**
     * After-sales staff list shared by every instance because it is static. initCsList resets it
     * to empty on each resume and refills it when the cs.json reply arrives, so until then the
     * methods that read it see no staff entries.
     */
    private static JSONArray csArray = new JSONArray();

    private EditText etInput;
    private ImageButton ibCall;
    private ImageButton ibMore;
    private ListView lvNumbers;

    private NumbersListAdapter mAdapter;
    private TextView lvbg = null;

    private MessageReceiver mMessageReceiver;
    private ESDialog userMixDialog;

    //账号管理
    private SharedPreferences sp_regist_code;
    //普通联系人
    private SharedPreferences sp_normal_persons;
    //未读消息
    private SharedPreferences sp_unread_msgs;

    /**
     * Exact backing list of the adapter: getCount, getItem and the add-contact duplicate check all
     * read it. setupDataList and listFilter clear and rebuild it, and each rebuild must be
     * followed by notifyDataSetChanged for the ListView to match.
     */
    private JSONArray numberAllArray = new JSONArray();

    //添加好友
    private String nick_name = "";
    /**
     * what codes for mHandler: TIME_OUT and NICKNAME_EMPTY only show toasts, SYNC_CONTACTS starts
     * the device-contact sync, and USER_SEARCH is the code HttpConnector uses to deliver the
     * add-contact reply.
     */
    private static final int TIME_OUT = 0;
    private static final int NICKNAME_EMPTY = 2;

    private static final int SYNC_CONTACTS=6;
    private static final int USER_SEARCH=7;

    public static final int ELEVATOR_TROUBLE = 0;
    public static final int DRIVER_TROUBLE = 1;
    public static final int MESSAGE_RECEIVE_ELEVATOR_TROUBLE_RECORD = 0;
    public static final int MESSAGE_RECEIVE_DRIVER_TROUBLE_RECORD = 1;

    private final String TAG = "OnlineSendV2Activity";

    private AQuery mAQuery;
    private Context mContext;

    private HttpUtilV2 httpUtilV2 = HttpUtilV2.getInstance();
    private ESDialog mProgressDialog;
    private String mDeviceId = null;
    /**
     * Maps each device phone number, with whitespace stripped, to its contact display name.
     * syncContacts only puts into it, so entries accumulate across syncs and a repeated number
     * keeps the last name read.
     */
    private HashMap<String, String> mContactMap = new HashMap<String, String>();

    /**
     * EventBus rejects registering the same subscriber twice, so the check matters when onStart
     * runs again after a stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.w(TAG, "onStart");
        if (!EventBus.getDefault().isRegistered(this)) {
            Log.i(TAG, "注册EventBus");
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Sticky delivery means a string posted before this activity registered is still handed over
     * on register; only the value "dealTalkMsg" triggers a fresh unread poll, and MAIN mode keeps
     * the list updates on the UI thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMainEventMsg(String obj) {
        Log.w(TAG, "接到信息--" + obj);
        if (StringUtils.isEquals(obj, "dealTalkMsg")) {
            this.getMessageUpdate();
        }
    }


    /**
     * Pairs with the registration in onStart so no events reach the activity while it is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.w(TAG, "onStop");
        EventBus.getDefault().unregister(this);
    }


    /**
     * The adapter, the views and the three prefs are all set up before getContacts and before
     * onResume runs, because their callbacks call nameSort, setupDataList and
     * notifyDataSetChanged, which read all of them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_help);

        etInput = (EditText) findViewById(R.id.et_input);
        etInput.addTextChangedListener(this);

        ibCall = (ImageButton) findViewById(R.id.ib_call);
        ibCall.setOnClickListener(this);

        ibMore = (ImageButton) findViewById(R.id.ib_more);
        ibMore.setOnClickListener(this);

        this.registerMessageReceiver();

        lvNumbers = (ListView) this.findViewById(R.id.lv_numbers);
        mAdapter = new NumbersListAdapter();
        lvNumbers.setAdapter(mAdapter);
        lvNumbers.setOnItemClickListener(mAdapter);
        lvNumbers.setOnItemLongClickListener(mAdapter);

        lvbg = (TextView) findViewById(R.id.lv_bg);

        // Android's per-device identifier from Settings.Secure, read once at creation.
        mDeviceId = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        mAQuery = new AQuery(this);
        mContext = this;

        // Three separate prefs files: the account id used to key saved messages, the
        // ordinary-contact JSON array, and the JSON array of ids with unread messages.
        sp_regist_code = getSharedPreferences("regist_code", MODE_PRIVATE);
        sp_normal_persons = getSharedPreferences("normal_persons_table", MODE_PRIVATE);
        sp_unread_msgs = getSharedPreferences("unread_msgs_table", MODE_PRIVATE);

        getContacts();
    }

    /**
     * Fetches the user's server-side contact list and merges it into the local prefs. Nothing
     * changes when the reply is null, when dealRespondCode rejects it, or when "contacts" is
     * missing or empty.
     */
    private void getContacts() {

        Map<String, Object> params = this.httpUtilV2.getMapParams(this);

        String url = getString(R.string.web_url) + "v2/chat!obtainContacts.action";

        android.util.Log.w(TAG, "getContacts提交--" + params.toString());
        mAQuery.ajax(url, params, org.json.JSONObject.class, new AjaxCallback<org.json.JSONObject>() {

            @Override
            public void callback(String url, org.json.JSONObject json, AjaxStatus status) {

                if (json != null) {
                    android.util.Log.w(TAG, "getContacts回复--" + json.toString());
                    if (httpUtilV2.dealRespondCode(OnlineSendV2Activity.this, json)) {

                        com.alibaba.fastjson.JSONObject respond_obj = JSON.parseObject(json.toString());
                        com.alibaba.fastjson.JSONObject obj = respond_obj.getJSONObject("data");
                        JSONArray array = obj.getJSONArray("contacts");
                        if (array == null || array.size() == 0) {
                            return;
                        }
                        for (int i = 0; i < array.size(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            // A non-empty server "nick" replaces the entry's "name", so the
                            // nickname is what gets sorted and displayed.
                            if (!StringUtils.isEmpty(item.getString("nick"))) {
                                item.put("name", item.getString("nick"));
                            }
                            // nameSort merges a single contact and rewrites the prefs, so N server
                            // contacts cost N read-sort-write cycles. An id already stored keeps
                            // its stored entry, not the server copy.
                            nameSort(item);
                            setupDataList();
                        }
                        mAdapter.notifyDataSetChanged();
                    }

                }

            }
        });

    }

    /**
     * Runs on each return to the screen. nameSort(null) re-sorts the stored contacts and
     * re-applies unread pinning without adding anyone. setupDataList shows the local list at once,
     * staff entries are prepended later by the async cs.json reply, and getMessageUpdate polls for
     * unread messages.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initCsList();
        nameSort(null);
        setupDataList();
        getMessageUpdate();
    }

    public void onBackPressed() {
        super.onBackPressed();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Loads the after-sales staff list with no request parameters. A null reply leaves csArray
     * empty. A good reply is inserted at index 0 of numberAllArray directly instead of through
     * setupDataList, so staff appear above whatever is listed at that moment.
     */
    private void initCsList() {
        csArray = new JSONArray();
        String url = getString(R.string.web_url) + "cs.json";
        Map<String, String> params = new HashMap<String, String>();
        mAQuery.ajax(url, params, org.json.JSONArray.class, new AjaxCallback<org.json.JSONArray>() {

            @Override
            public void callback(String url, org.json.JSONArray json, AjaxStatus status) {

                android.util.Log.w(TAG, "initCsList 获取售后人员联系方式" + json);
                if (json != null) {
                    csArray = JSON.parseArray(json.toString());
                    if (csArray.size() > 0) {
                        numberAllArray.addAll(0, csArray);
                    }
                    android.util.Log.w(TAG, "initCsList  售后联系人csArray--" + csArray.toString());
                    android.util.Log.w(TAG, "initCsList  所有联系人 numberAllArray--" + numberAllArray.toString());
                    // Hides the empty-list placeholder as soon as anything is listed.
                    if (numberAllArray.size() > 0) {
                        lvbg.setVisibility(View.INVISIBLE);
                        lvbg.setEnabled(false);
                    }
                    mAdapter.notifyDataSetChanged();
                }

            }
        });

    }

    /**
     * Merges newFriend (or nothing when null) into the stored contacts, sorts them, pins unread
     * senders and writes the result back. A newFriend is appended only when no stored entry has
     * the same id. For example, with stored ids 1 and 2, a newFriend with id 2 leaves two entries,
     * while id 3 makes three, which are then sorted together.
     */
    private void nameSort(JSONObject newFriend) {

        JSONArray array = getNormalArray();
        List<JSONObject> sortList = new ArrayList<JSONObject>();

        //先把得获取到通讯录进行排序
        boolean hasSame = false;
        for (int i = 0; i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            sortList.add(item);
            if (newFriend == null || TextUtils.equals(newFriend.getString("id"), item.getString("id"))) {
                hasSame = true;
            }
            if (newFriend != null) {
                android.util.Log.w(TAG, "nameSort 对比是否添加过 " + newFriend.getString("id") + "  "
                        + item.getString("id") + " " + TextUtils.equals(newFriend.getString("id"), item.getString("id")));
            }
        }

        if (!hasSame && newFriend != null) {
            sortList.add(newFriend);
        }
        android.util.Log.w(TAG, "nameSort 是否添加过" + newFriend +" "+ hasSame
                + "  nameSort 需要排序的集合sortList--" + sortList.toString());
        // Sorting uses NameComparator, which compares the "name" fields with a Chinese-locale
        // Collator.
        if (sortList.size() > 1) {
            //对得先加进去得联系人进行排序
            Collections.sort(sortList, new NameComparator());
        }
        android.util.Log.w(TAG, "nameSort 排序后的普通联系人sortList--" + sortList.toString());
        // Each contact whose id is in the unread list is removed and reinserted at index 0 as the
        // loop passes it. For [A,B,C] with A and B unread: i=0 gives [A,B,C], i=1 moves B to give
        // [B,A,C], and i=2 leaves C. The later pinned entry therefore ends up first.
        JSONArray unreadArray = getUnreadArray();
        for (int i = 0; i < sortList.size(); i++) {

            if (unreadArray.contains(sortList.get(i).getString("id"))) {
                android.util.Log.w(TAG, "nameSort 置顶--" + sortList.get(i).toString());
                JSONObject item = sortList.get(i);
                sortList.remove(sortList.get(i));
                sortList.add(0, item);
            }
        }
        JSONArray newArray = new JSONArray();
        for (int i = 0; i < sortList.size(); i++) {
            newArray.add(sortList.get(i));
        }

        // commit writes synchronously, so getNormalArray calls right after this one already see
        // the new order.
        SharedPreferences.Editor edit = sp_normal_persons.edit();
        edit.remove("normal_persons");
        edit.putString("normal_persons", newArray.toString());
        edit.commit();
        android.util.Log.w(TAG, "nameSort 最终排序后存入SP的普通联系人--" + newArray.toString());
    }

    /**
     * Rebuilds numberAllArray as all staff entries followed by all stored contacts, ignoring the
     * search text. When both sources are empty, it shows the placeholder and leaves the list
     * empty.
     */
    private void setupDataList() {

        numberAllArray.clear();
        //增加通讯录联系人
        JSONArray normalArray = getNormalArray();
        boolean isEmpty = false;
        if (normalArray.size() == 0 && csArray.size() == 0) {
            lvbg.setVisibility(View.VISIBLE);
            lvbg.setEnabled(true);
            isEmpty=true;
        }
        if(isEmpty){
            mAdapter.notifyDataSetChanged();
            return;
        }

        android.util.Log.w(TAG, "setupDataList   整合前的numberAllArray--" + numberAllArray.toString());
        numberAllArray.addAll(csArray);
        android.util.Log.w(TAG, "setupDataList   加入csArray的numberAllArray--" + numberAllArray.toString());
        numberAllArray.addAll(normalArray);
        android.util.Log.w(TAG, "setupDataList   加入normalArray的numberAllArray--" + numberAllArray.toString());

        if (numberAllArray.size() > 0 || csArray.size()>0) {
            lvbg.setVisibility(View.INVISIBLE);
            lvbg.setEnabled(false);
        }
        mAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        android.util.Log.w(TAG, "onDestroy");
        // Undoes the registration made by registerMessageReceiver in onCreate, so the receiver
        // lives exactly as long as the activity.
        unregisterReceiver(mMessageReceiver);
    }

    /**
     * Listens for the "receive_online_help" broadcast action for as long as the activity exists.
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("receive_online_help");
        registerReceiver(mMessageReceiver, filter);
    }

    /**
     * Reads the comma-separated "unread_numbers" pref and calls listAdd once per piece. An empty
     * or missing value still splits into one empty piece, so at least one refresh always runs
     * before the placeholder is hidden and the list redrawn.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //接收到新消息时，更新会话列表
            SharedPreferences preferences = getSharedPreferences("unread_numbers", MODE_PRIVATE);
            String unreadValue = preferences.getString("unread_numbers", "");
            String[] numbers = unreadValue.split(",");
            for (int j = 0; j < numbers.length; j++) {
                listAdd(numbers[j]);
            }
            lvbg.setVisibility(View.INVISIBLE);
            lvbg.setEnabled(false);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the visible list from the stored contacts through listFilter with the current
     * trimmed input, so the list shows fresh prefs content and keeps the user's search applied.
     */
    private void listAdd(String number) {
        listFilter(this.etInput.getText().toString().trim());
        //onResume()方法会把SP 重新读一遍
        android.util.Log.w(TAG, "listAdd SP内普通联系人--" + getNormalArray().toString());
    }

    /**
     * Polls the server for unread messages. A null reply or an empty "dataList" returns early and
     * leaves the stored unread ids as they were. Otherwise every message is saved locally. Senders
     * already known become the new unread-id list, and unknown senders are looked up through
     * getUserMixById.
     */
    private void getMessageUpdate() {

        Map<String, Object> params = this.httpUtilV2.getMapParams(this);

        String url = getString(R.string.web_url) + "v2/chat!UnRead.action";

        android.util.Log.w(TAG, "getMessageUpdate 获取新消息提交--" + params.toString());

        mAQuery.ajax(url, params, org.json.JSONObject.class, new AjaxCallback<org.json.JSONObject>() {

            @Override
            public void callback(String url, org.json.JSONObject json, AjaxStatus status) {
                super.callback(url, json, status);
                if (json == null) {
                    return;
                }
                JSONObject dataObj = JSON.parseObject(json.toString());
                android.util.Log.w(TAG, "getMessageUpdate 获取新消息回复--" + dataObj.toString());
                JSONArray arrMsg = dataObj.getJSONObject("data").getJSONArray("dataList");

                if (arrMsg.size() <= 0) {
                    return;
                }

                JSONArray normalArray = getNormalArray();
                JSONArray unreadArray = new JSONArray();
                List<String> sortList = new ArrayList<String>();

                for (int i = 0; i < arrMsg.size(); i++) {
                    JSONObject item = arrMsg.getJSONObject(i);
                    String fromUserId = item.getString("fromUserId");
                    // isFriend stays true only when fromUserId matches no id among the stored
                    // contacts or the staff list, so true here marks a sender not yet listed.
                    boolean isFriend = true;
                    for (int j = 0; j < normalArray.size(); j++) {
                        String id = normalArray.getJSONObject(j).getString("id");
                        if (id.equals(fromUserId)) {
                            isFriend = false;
                            break;
                        }
                    }
                    if (isFriend) {
                        for (int z = 0; z < csArray.size(); z++) {
                            String id = csArray.getJSONObject(z).getString("id");
                            if (id.equals(fromUserId)) {
                                isFriend = false;
                                break;
                            }
                        }
                    }
                    // Unlisted senders are collected once each, for a single lookup request.
                    if (isFriend && !sortList.contains(fromUserId)) {
                        sortList.add(fromUserId);
                    }
                    android.util.Log.w(TAG, "getMessageUpdate 发送人未添加为好友--" + isFriend + "  消息--" + item.toString());
                    if (!isFriend && !unreadArray.contains(fromUserId)) {
                        unreadArray.add(fromUserId);

                    }
                    // Each message is stored whatever its sender, so its text is already local
                    // when the chat is opened.
                    saveUnreadToXML(item);
                }
                android.util.Log.w(TAG, "getMessageUpdate 需新增的陌生人id集合--" + sortList.toString());
                android.util.Log.w(TAG, "getMessageUpdate 未读消息集合--" + unreadArray.toString());
                // The unread pref is replaced, not merged, and holds only listed senders at this
                // point; getUserMixById later adds the looked-up unlisted ones.
                SharedPreferences.Editor sharedata = sp_unread_msgs.edit();
                sharedata.remove("unread_msgs");
                sharedata.putString("unread_msgs", unreadArray.toString());
                sharedata.commit();

                // With no unknown senders, re-running nameSort(null) is enough to pin the freshly
                // marked unread contacts and redraw.
                if (sortList.size() <= 0) {
                    //没有陌生人添加直接刷新
                    android.util.Log.w(TAG, "getMessageUpdate 未读消息里没有陌生人");
                    nameSort(null);
                    setupDataList();
                    mAdapter.notifyDataSetChanged();
                    return;
                }
                android.util.Log.w(TAG, "getMessageUpdate 未读消息里有陌生人");
                //把陌生人在服务端查出来  加在通讯录列表里面
                StringBuffer sb = new StringBuffer();
                for (int j = 0; j < sortList.size(); j++) {
                    sb.append(sortList.get(j));
                    if (j < sortList.size() - 1) {
                        sb.append(",");
                    }
                }
                getUserMixById(sb.toString());
            }

        });

    }

    /**
     * Turns one server message into a DataItem and appends it to the MsgHandlerV2 store keyed by
     * the account id and the raw fromUserId. Empty text fields fall back to "0", "nofile" or
     * "noText", and missing fileSize or type read as 0 through fastjson's getIntValue.
     */
    private void saveUnreadToXML(JSONObject jsonObject) {

        DataItem item = new DataItem();
        String _id = TextUtils.isEmpty(jsonObject.getString("id")) ? "0" : jsonObject.getString("id");
        String fromUserId = TextUtils.isEmpty(jsonObject.getString("fromUserId")) ? "0" : jsonObject.getString("fromUserId");
        String toUserId = TextUtils.isEmpty(jsonObject.getString("toUserId")) ? "0" : jsonObject.getString("toUserId");
        String updateTime = TextUtils.isEmpty(jsonObject.getString("updateTime")) ? "0" : jsonObject.getString("updateTime");

        String appVersion = TextUtils.isEmpty(jsonObject.getString("appVersion")) ? "0" : jsonObject.getString(
                "appVersion");
        String phoneType = TextUtils.isEmpty(jsonObject.getString("phoneType")) ? "0" : jsonObject.getString(
                "phoneType");

        String fileName = TextUtils.isEmpty(jsonObject.getString("fileName")) ? "nofile" : jsonObject.getString(
                "fileName");
        String text = TextUtils.isEmpty(jsonObject.getString("text")) ? "noText" : jsonObject.getString(
                "text");



        item.setId(_id);
        item.setFromUserId(fromUserId);
        item.setToUserId(toUserId);
        item.setFileName(fileName);
        item.setFileSize(jsonObject.getIntValue("fileSize"));
        item.setType(jsonObject.getIntValue("type"));
        item.setUpdateTime(updateTime);
        item.setVersion(appVersion);
        item.setComMeg(true);
        item.setPhoneType(phoneType);

        // 类型 9 为文本消息，其他类型显示文件大小
        if (jsonObject.getIntValue("type") == 9) {
            item.setText(text);
        } else {
            // Non-text messages show their size as text, e.g. a fileSize of 2048 becomes "2.00K".
            item.setText(formatFileSize(jsonObject.getIntValue("fileSize")));
        }

        android.util.Log.w(TAG, "saveUnreadToXML 加入mMsgHandlerV2节点--" + item.toString());
        // Account id from the regist_code prefs, or an empty string if none is stored.
        String regist_code = sp_regist_code.getString("id", "");
        new MsgHandlerV2(regist_code, jsonObject.getString("fromUserId")).append(item);
    }

    /**
     * Long-press menu for a list entry. The message shows name plus phone, or name plus email when
     * the phone is empty. The dial button is offered only when a phone exists, and remove leads to
     * a second confirmation rather than deleting at once.
     */
    private void showLongClickDialog(final JSONObject data) {

        ESDialog dialog = new ESDialog(this);
        dialog.setTitle(R.string.setupwizard_dialog_prompt);

        final boolean isPhone = !StringUtils.isEmpty(data.getString("phone"));
        dialog.setMessage(isPhone
                ? String.format(
                getString(R.string.select_to_remove_dial), data.getString(
                "name") + "-" + data.getString("phone"))
                : String.format(
                getString(R.string.select_to_remove_dial), data.getString(
                "name") + "-" + data.getString("email")));
        dialog.setImage(R.drawable.es_dialog_confirm);

        if (isPhone) {
            dialog.setPositiveButton(R.string.setting_btn_dial, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dial(data.getString("phone"));
                }
            });
        }

        dialog.setNeutralButton(R.string.setting_btn_remove, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                showDeleteDialog(data);
            }
        });

        dialog.setNegativeButton(R.string.setting_btn_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call.
     */
    private void dial(String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Second confirmation before removal; only its OK button calls deleteListData.
     */
    private void showDeleteDialog(final JSONObject data) {

        ESDialog dialog = new ESDialog(this);
        dialog.setTitle(R.string.setupwizard_dialog_prompt);

        final boolean isPhone = !StringUtils.isEmpty(data.getString("phone"));
        dialog.setMessage(isPhone
                ? String.format(
                getString(R.string.confirm_to_remove), data.getString(
                "name") + "-" + data.getString("phone"))
                : String.format(
                getString(R.string.confirm_to_remove), data.getString(
                "name") + "-" + data.getString("email")));
        dialog.setImage(R.drawable.es_dialog_confirm);

        dialog.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                deleteListData(data);
            }
        });

        dialog.setNegativeButton(R.string.setting_btn_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Deletes the first stored contact whose id matches. nameSort(null) runs first so the stored
     * list is re-sorted before the removal. listFilter then runs after setupDataList so the
     * redrawn list still honours the search text. Finally the shortened list is uploaded through
     * updateContacts.
     */
    private void deleteListData(JSONObject data) {

        nameSort(null);
        JSONArray array = getNormalArray();
        for (int i = 0; i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (TextUtils.equals(data.getString("id"), item.getString("id"))) {
                array.remove(item);
                break;
            }
        }
        SharedPreferences.Editor edit = sp_normal_persons.edit();
        edit.putString("normal_persons", array.toString());
        edit.commit();
        setupDataList();
        listFilter(this.etInput.getText().toString().trim());
        mAdapter.notifyDataSetChanged();
        updateContacts();
    }

    public void onClick(View v) {
        final String phone;
        switch (v.getId()) {
            case R.id.ib_more:

                // The sync dialog appears only when PermissionUtil reports READ_CONTACTS granted
                // and a network is available; its OK button then routes the sync through mHandler.
                boolean granted = PermissionUtil.request(this.getParent(), Manifest.permission.READ_CONTACTS);
                android.util.Log.w(TAG, "onClick ib_more--" + granted);
                if (granted) {

                    if(!CommonUtil.isConnectAvailable(this)){
                        this.displayToast(getString(R.string.common_network_unavailable));
                        return;
                    }

                    showUpatePersons(getString(R.string.setupwizard_dialog_prompt),
                            getString(R.string.ola_sync_contacts));
                }
                break;
            case R.id.ib_call:
                // Checks the raw input against every listed phone and email. listFilter keeps any
                // stored entry whose phone or email contains the input, so an exact match with a
                // stored contact is still in numberAllArray at this point.
                phone = etInput.getText().toString();
                if (!TextUtils.isEmpty(phone)) {
                    for (int i = 0; i < numberAllArray.size(); i++) {

                        if (TextUtils.equals(phone, numberAllArray.getJSONObject(i).getString("phone"))
                                || TextUtils.equals(phone, numberAllArray.getJSONObject(i).getString("email"))) {
                            this.displayToast(getString(R.string.chat_user_exist));
                            return;
                        }

                    }
                    final EditText et = new EditText(this);
                    et.setTextColor(Color.BLACK);
                    et.setHint(R.string.please_input_nickname);
                    ESDialog dialog = new ESDialog(this);
                    dialog.setTitle(R.string.please_input_nickname);
                    dialog.setView(et);
                    dialog.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Kept in a field because the USER_SEARCH reply, handled later in
                            // mHandler, reads it to name the new contact.
                            nick_name = et.getText().toString();
                            if (TextUtils.isEmpty(nick_name)) {
                                mHandler.sendEmptyMessage(NICKNAME_EMPTY);
                                return;
                            }
                            addUser(phone);

                        }
                    });

                    dialog.setNegativeButton(R.string.setting_btn_cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                } else {
                    this.displayToast(getString(R.string.please_input_number));
                }
                break;
        }
    }


    /**
     * Looks up a user by destKey, a phone number or email, on the server. The reply arrives in
     * mHandler as USER_SEARCH with msg.obj holding it. The closure receives an HttpResponse, shows
     * its reason phrase through setHttpExceptionMessage and closes the wait dialog.
     */
    private void addUser(String destKey) {
        showWaitDialog(getString(R.string.chat_adding_contacts));

        Map<String, Object> params = this.httpUtilV2.getMapParams(this);
        params.put("destKey", destKey);

        String natUrl = getString(R.string.web_url) + "v2/chat!userSearch.action";
        android.util.Log.w(TAG, "addUser 新增联系人提交--" + params.toString());
        HttpConnector.asyncConnect(HttpMethod.POST, natUrl, params, mHandler, USER_SEARCH,
                BaseProcessor.class, new IClosure<HttpResponse>() {

                    public void doWith(HttpResponse resp) {

                        String message = CommonUtil.setHttpExceptionMessage(OnlineSendV2Activity.this,
                                resp.getStatusLine().getReasonPhrase(),
                                OnlineSendV2Activity.this.getString(R.string.login_regist_failure));
                        displayToast(message);
                        mProgressDialog.dismiss();
                        android.util.Log.w(TAG, message);
                    }
                });
    }

    /**
     * Uploads the whole stored contact list as id and nick pairs, mapping each local "name" to
     * "nick", e.g. {"id":"5","name":"Sales"} is sent as {"id":"5","nick":"Sales"}. A non-null
     * reply is only logged.
     */
    private void updateContacts() {
        JSONArray normalArray = getNormalArray();
        JSONArray array = new JSONArray();
        for (int i = 0; i < normalArray.size(); i++) {
            JSONObject item = new JSONObject();
            item.put("id", normalArray.getJSONObject(i).getString("id"));
            item.put("nick", normalArray.getJSONObject(i).getString("name"));
            array.add(item);
        }

        AQuery mAQuery = new AQuery(this);
        String url = getString(R.string.web_url) + "v2/chat!updateContacts.action";
        Map<String, Object> params = this.httpUtilV2.getMapParams(this);
        params.put("regInfo.contacts", array.toString());
        android.util.Log.w(TAG, "updateContacts提交--" + params.toString());
        mAQuery.ajax(url, params, org.json.JSONObject.class, new AjaxCallback<org.json.JSONObject>() {

            @Override
            public void callback(String url, org.json.JSONObject client, AjaxStatus status) {

                if (client != null) {
                    android.util.Log.w(TAG, "updateContacts回复--" + JSON.parseObject(client.toString()).toString());
                }

            }
        });

    }

    /**
     * Confirmation before a device-contact sync; OK posts SYNC_CONTACTS, so syncContacts runs from
     * the handler on the UI thread.
     */
    private void showUpatePersons(String title, String message) {

        ESDialog dialog = new ESDialog(this);
        dialog.setTitle(title);
        dialog.setMessage(message);

        dialog.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                mHandler.sendEmptyMessage(SYNC_CONTACTS);
            }
        });

        dialog.setNegativeButton(R.string.setting_btn_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Reads every phone row of the device contacts and sends the numbers to the server to find
     * registered users. Clearing the input fires onTextChanged, which resets the filter before the
     * list is rebuilt. The loading dialog stays up until the reply or its timeout.
     */
    private void syncContacts() {

        if(!CommonUtil.isConnectAvailable(this)){
            this.displayToast(getString(R.string.common_network_unavailable));
            return;
        }

        showUserMixDiaLog();

        etInput.setText("");
        nameSort(null);
        setupDataList();
        StringBuilder numbers = new StringBuilder();
        //使用ContentResolver查询联系人数据
        Cursor cursor = getContentResolver().query(
                Phone.CONTENT_URI,
                CONTACT_PROJECTION, null, null , null);

        // One iteration per phone row, so a contact with two numbers adds two numbers and two map
        // entries. Whitespace is stripped, e.g. "12 34 5" becomes "12345", and the isLast check
        // keeps a trailing comma off the list.
        for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
            // 获取号码，通讯录联系人中最后从字符串里全部去掉空格
            String phone_number = cursor.getString(
                    cursor.getColumnIndex(Phone.NUMBER)
            ).replaceAll("\\s*", "");

            //获得联系人姓名
            String contactName= cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));

            numbers.append(phone_number);
            if (!cursor.isLast()) {
                numbers.append(",");
            }
            mContactMap.put(phone_number, contactName);
        }

        android.util.Log.w(TAG, "syncContacts mContactMap--"+mContactMap.toString());
        cursor.close();
        getUserMixBySync(numbers.toString());

    }

    /**
     * Sends the comma-joined numbers to userMix and merges each returned user not already in the
     * staff list. The wait dialog is closed whether the reply is null, rejected by dealRespondCode
     * or processed; a null reply also shows the sync-failure toast.
     */
    private void getUserMixBySync(String destPhoneList) {
        AQuery mAQuery = new AQuery(this);
        String url = getString(R.string.web_url) + "v2/chat!userMix.action";
        Map<String, Object> params = this.httpUtilV2.getMapParams(this);
        params.put("destPhoneList", destPhoneList);
        android.util.Log.w(TAG, "getUserMixBySync提交--" + params.toString());
        mAQuery.ajax(url, params, org.json.JSONObject.class, new AjaxCallback<org.json.JSONObject>() {

            @Override
            public void callback(String url, org.json.JSONObject client, AjaxStatus status) {

                if (client != null) {
                    android.util.Log.w(TAG, "getUserMixBySync回复--" + client.toString());
                    if (httpUtilV2.dealRespondCode(OnlineSendV2Activity.this, client)) {
                        com.alibaba.fastjson.JSONObject respond_obj = JSON.parseObject(client.toString());
                        com.alibaba.fastjson.JSONObject obj = respond_obj.getJSONObject("data");
                        JSONArray phoneList = obj.getJSONArray("phoneList");
                        android.util.Log.w(TAG, "getUserMixBySync服务端返回联系人列表   phoneList--" + phoneList.toString());
                        android.util.Log.w(TAG, "getUserMixBySync所有联系人列表   numberAllMap--" + numberAllArray.toString());
                        for (int i = 0; i < phoneList.size(); i++) {
                            JSONObject item = phoneList.getJSONObject(i);
                            android.util.Log.w(TAG, "getUserMixBySync服务端返回用户--" + item.toString());
                            boolean isFriend = false;
                            for (int j = 0; j < csArray.size(); j++) {
                                JSONObject jsonObj = csArray.getJSONObject(j);
                                if (TextUtils.equals(item.getString("id"), jsonObj.getString("id"))) {
                                    isFriend = true;
                                    break;
                                }

                            }
                            if (!isFriend) {
                            	
                                //本地通讯录联系人姓名替换服务端昵称
								Iterator<Entry<String, String>> iter = mContactMap.entrySet().iterator();
								while (iter.hasNext()) {  
								    Entry<String, String> entry = iter.next();  
								    if(entry.getKey().toString().contains(item.getString("phone"))){
								    	item.put("name", entry.getValue().toString());
								    	break;
								    }
								}  

                                android.util.Log.w(TAG, "getUserMixBySync手机存储的本地联系人 "+mContactMap.toString());
                                nameSort(item);
                                setupDataList();
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                        // Runs after the whole loop, so the server receives the merged list once.
                        updateContacts();
                    }
                } else {
                    OnlineSendV2Activity.this.displayToast(getString(R.string.help_sync_contacts_fail));
                }
                if(userMixDialog!=null){
                    userMixDialog.dismiss();
                }

            }
        });
    }


    /**
     * Stored in a field so both userMix callbacks can dismiss it; the timeout listener dismisses
     * it if no reply closes it first.
     */
    private void showUserMixDiaLog(){
        userMixDialog = new ESDialog(this);
        userMixDialog.setIcon(R.drawable.es_dialog_icon);
        userMixDialog.setTitle(R.string.setupwizard_dialog_prompt);
        userMixDialog.setMessage(R.string.onlinehelp_download_file);
        userMixDialog.setImage(R.drawable.es_dialog_loading);
        userMixDialog.setTimeOut(5000, new ESDialog.OnTimeOutListener() {

            public void onTimeOut(ESDialog dialog) {

                dialog.dismiss();
            }
        });

        //是否执行动画
        userMixDialog.setIsAnimation(true);
        userMixDialog.show();

    }
    /**
     * Looks up unknown message senders by id and adds them as contacts marked unread. The same
     * userMix endpoint is used, and any open sync dialog is closed. A toast is shown if the list
     * is still empty afterwards.
     */
    private void getUserMixById(String destIdList) {
        AQuery mAQuery = new AQuery(this);
        String url = getString(R.string.web_url) + "v2/chat!userMix.action";
        Map<String, Object> params = this.httpUtilV2.getMapParams(this);
        params.put("destIdList", destIdList);
        android.util.Log.w(TAG, "getUserMixById提交--" + params.toString());
        mAQuery.ajax(url, params, org.json.JSONObject.class, new AjaxCallback<org.json.JSONObject>() {

            @Override
            public void callback(String url, org.json.JSONObject client, AjaxStatus status) {

                if (client != null) {
                    android.util.Log.w(TAG, "getUserMixById回复--" + client.toString());
                    if (httpUtilV2.dealRespondCode(OnlineSendV2Activity.this, client)) {
                        com.alibaba.fastjson.JSONObject respond_obj = JSON.parseObject(client.toString());
                        com.alibaba.fastjson.JSONObject obj = respond_obj.getJSONObject("data");
                        JSONArray phoneList = obj.getJSONArray("phoneList");
                        android.util.Log.w(TAG, "getUserMixById服务端返回发消息的陌生人列表--" + phoneList.toString());
                        android.util.Log.w(TAG, "getUserMixById所有联系人列表   numberAllMap--" + numberAllArray.toString());
                        JSONArray unreadArray = getUnreadArray();
                        for (int i = 0; i < phoneList.size(); i++) {
                            JSONObject item = phoneList.getJSONObject(i);
                            android.util.Log.w(TAG, "getUserMixById服务端返回用户--" + item.toString());
                            String id = item.getString("id");

                            // The id is written to the unread pref before nameSort, because
                            // nameSort reads that pref to decide which contacts to pin to the top.
                            if (!unreadArray.contains(id)) {

                                unreadArray.add(id);
                                SharedPreferences.Editor sharedata = sp_unread_msgs.edit();
                                sharedata.remove("unread_msgs");
                                sharedata.putString("unread_msgs", unreadArray.toString());
                                sharedata.commit();
                            }
                            nameSort(item);
                            setupDataList();
                            mAdapter.notifyDataSetChanged();
                        }

                        SharedPreferences.Editor sharedata = sp_unread_msgs.edit();
                        sharedata.remove("unread_msgs");
                        sharedata.putString("unread_msgs", unreadArray.toString());
                        sharedata.commit();
                        updateContacts();
                        if (numberAllArray.size() == 0) {
                            OnlineSendV2Activity.this.displayToast(getString(R.string.help_no_contacts_reg));
                        }
                    }
                } else {
                    OnlineSendV2Activity.this.displayToast(getString(R.string.help_sync_contacts_fail));
                }
                if(userMixDialog!=null){
                    userMixDialog.dismiss();
                }

            }
        });
    }


    /**
     * Created during field initialisation on the UI thread, so messages, including HttpConnector's
     * USER_SEARCH reply, are handled on the main looper where views may be touched.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {

                case TIME_OUT:
                    showToasts(TIME_OUT);
                    break;
                case NICKNAME_EMPTY:
                    showToasts(NICKNAME_EMPTY);
                    break;
                case SYNC_CONTACTS:
                    syncContacts();
                    break;
                // On an accepted reply, the returned "data" object gets the typed nickname as
                // "name" and is merged, redrawn and uploaded. The input is then cleared, which
                // also resets the filter.
                case USER_SEARCH:

                    android.util.Log.w(TAG, "新增联系人回复--" + msg.obj.toString());
                    CommonUtil.closeDialog(mProgressDialog);
                    if (httpUtilV2.dealRespondCode(OnlineSendV2Activity.this, msg.obj)) {
                        JSONObject json = JSON.parseObject(msg.obj.toString());
                        JSONObject obj = json.getJSONObject("data");
                        obj.put("name", nick_name);
                        nameSort(obj);
                        setupDataList();
                        mAdapter.notifyDataSetChanged();
                        OnlineSendV2Activity.this.displayToast(getString(R.string.chat_add_success));
                        updateContacts();
                        etInput.setText("");
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Runs on every edit, including the setText("") calls in syncContacts and the USER_SEARCH
     * handler.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        listFilter(this.etInput.getText().toString().trim());
        mAdapter.notifyDataSetChanged();
    }

    public void afterTextChanged(Editable s) {

    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Staff entries are always kept unfiltered. Stored contacts are kept when their phone or email
     * contains the text, e.g. "23" keeps phone "12345". An empty string keeps all stored contacts.
     * The placeholder's visibility is not touched here.
     */
    private void listFilter(String phone) {
        numberAllArray.clear();
        numberAllArray.addAll(csArray);
        if (!TextUtils.isEmpty(phone)) {
            JSONArray normalArray = getNormalArray();
            for (int i = 0; i < normalArray.size(); i++) {
                JSONObject item = normalArray.getJSONObject(i);
                String number = item.getString("phone");
                String mail = item.getString("email");
                if ((number != null && number.contains(phone)) || (mail != null && mail.contains(phone))) {
                    numberAllArray.add(item);
                }
            }
        } else {
            numberAllArray.addAll(getNormalArray());
        }
    }

    private void showToasts(int tag) {
        switch (tag) {
            case TIME_OUT:
                this.displayToast(getString(R.string.es_txt_exprot_time_out));
                break;
            case NICKNAME_EMPTY:
                this.displayToast(getString(R.string.please_input_nickname));
                break;
            default:
                break;
        }
    }

    /**
     * Caches the row's two text views in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        public TextView tvNumber;
        public TextView tvName;
    }

    class NumbersListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
            AdapterView.OnItemLongClickListener {

        LayoutInflater mInflater = null;

        public NumbersListAdapter() {
            mInflater = LayoutInflater.from(OnlineSendV2Activity.this);
        }

        public int getCount() {

            return numberAllArray.size();
        }

        public JSONObject getItem(int position) {
            return numberAllArray.getJSONObject(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds one row. Entries whose id appears in the staff list get "|" and their "post"
         * appended, e.g. "Ann" with post "Support" shows "Ann|Support". An entry without a phone
         * shows its email, middle-ellipsized on one line.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.munbers_list_items, null);
                holder.tvNumber = (TextView) convertView.findViewById(R.id.tv_number);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            JSONObject item = getItem(position);
            String nick = item.getString("name");

            for (int i = 0; i < csArray.size(); i++) {
                JSONObject jsonObj = csArray.getJSONObject(i);
                if (TextUtils.equals(item.getString("id"), jsonObj.getString("id"))) {
                    nick = nick + "|" + item.getString("post");
                }
            }

            if (item != null) {
                String phone = item.getString("phone");
                if (StringUtils.isEmpty(phone)) {
                    phone = item.getString("email");
                    holder.tvNumber.setMaxEms(6);
                    holder.tvNumber.setSingleLine(true);
                    holder.tvNumber.setEllipsize(TextUtils.TruncateAt.valueOf("MIDDLE"));
                }
                android.util.Log.w(TAG, "xxxxxx" + phone);
                holder.tvNumber.setText(phone);
                holder.tvName.setText(nick);
            }
            ImageView iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            iv_icon.setImageResource(R.drawable.pfs);
            // The unread pref is parsed again for each row drawn, so the icon reflects the latest
            // stored ids.
            JSONArray unreadArray = getUnreadArray();
            for (int j = 0; j < unreadArray.size(); j++) {
                if (unreadArray.getString(j).equals(item.getString("id"))) {
                    iv_icon.setImageResource(R.drawable.pfs_unread);
                    break;
                }
            }

            return convertView;
        }

        /**
         * The chat screen opens only when PermissionUtil reports WRITE_EXTERNAL_STORAGE granted;
         * it receives the whole entry as a JSON string in the "value" extra.
         */
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            boolean b = PermissionUtil.request(OnlineSendV2Activity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!b) {
                return;
            }
            Intent intent = new Intent(OnlineSendV2Activity.this, ChatV2Activity.class);
            intent.putExtra("value", getItem(position).toString());
            startActivity(intent);
        }

        /**
         * Returning true consumes the long press, so onItemClick does not also fire.
         */
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            showLongClickDialog(getItem(position));
            return true;
        }
    }

    /**
     * Kept in mProgressDialog so the USER_SEARCH handler and addUser's failure closure can close
     * it.
     */
    private void showWaitDialog(String msg) {

        mProgressDialog = new ESDialog(this);
        mProgressDialog.setIcon(R.drawable.es_dialog_icon);
        mProgressDialog.setTitle(R.string.setupwizard_dialog_prompt);
        mProgressDialog.setMessage(msg);
        mProgressDialog.setImage(R.drawable.es_dialog_loading);
        //是否执行动画
        mProgressDialog.setIsAnimation(true);
        mProgressDialog.show();
    }

    static class NameComparator implements Comparator {

        private static final String KEY_NAME = "name";

        /**
         * Each comparison re-parses both objects from their JSON text, then orders their "name"
         * values with a Chinese-locale Collator.
         */
        public int compare(Object arg0, Object arg1) {
            String strNameOne = new String();
            String strNameTwo = new String();
            JSONObject objPersonOne = JSON.parseObject(arg0.toString());
            JSONObject objPersonTwo = JSON.parseObject(arg1.toString());

            strNameOne = objPersonOne.getString(KEY_NAME);
            strNameTwo = objPersonTwo.getString(KEY_NAME);
            return Collator.getInstance(Locale.CHINA).compare(strNameOne, strNameTwo);
        }
    }

    /**
     * Parses the stored contacts on every call and returns a fresh empty array when nothing is
     * stored or parsing throws. Changes to the returned array reach the prefs only when a caller
     * writes it back, as nameSort and deleteListData do.
     */
    private JSONArray getNormalArray() {
        JSONArray array = new JSONArray();
        String value = sp_normal_persons.getString("normal_persons", "");
        if (!TextUtils.isEmpty(value)) {
            try {
                array = JSON.parseArray(value);
            } catch (Exception e) {
                e.printStackTrace();
                return array;
            }
        }
        android.util.Log.w(TAG, "getNormalArray   SP普通联系人--" + array.toString());
        return array;
    }

    /**
     * Same read pattern for the unread sender ids: an empty array on missing or unparsable data,
     * and a fresh parse on every call.
     */
    private JSONArray getUnreadArray() {
        JSONArray array = new JSONArray();
        String value = sp_unread_msgs.getString("unread_msgs", "");
        if (!TextUtils.isEmpty(value)) {
            try {
                array = JSON.parseArray(value);
            } catch (Exception e) {
                e.printStackTrace();
                return array;
            }
        }
        android.util.Log.w(TAG, "getUnreadArray   SP未读消息--" + array.toString());
        return array;
    }

    /**
     * Uses binary steps of 1024 with the "#.00" pattern, so two decimals are always shown. For
     * example, 512 gives "512.00B", 1536 gives "1.50K", 1048576 gives "1.00M", and zero or
     * negative sizes give "0B".
     */
    public String formatFileSize(long longSize) {
        String strSize = "0B";

        DecimalFormat df = new DecimalFormat("#.00");
        if (longSize <= 0) strSize = "0B";
        else if (longSize < 1024) strSize = df.format((double) longSize) + "B";
        else if (longSize < 1048576) strSize = df.format((double) longSize / 1024) + "K";
        else if (longSize < 1073741824) strSize = df.format((double) longSize / 1048576) + "M";
        else strSize = df.format((double) longSize / 1073741824) + "G";
        return strSize;
    }
}
