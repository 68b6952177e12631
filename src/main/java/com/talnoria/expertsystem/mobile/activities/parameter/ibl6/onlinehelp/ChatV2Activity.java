/*
 * Runs one chat with a single peer. It shows stored history in pages of 20, sends text, voice
 * clips, images, videos and parameter files to a web service, and downloads and opens what the
 * peer sent. A parameter message is built in steps: every setting is read over Bluetooth by
 * ReadParamCommand, then fault records are collected by mTroubleHandler, and saveFile writes a
 * .bpb text file and uploads it. Received parameter files can be parsed by readFile and written
 * back to the device as ImportParametersCommand writes. Rows are stored per user pair through
 * MsgHandlerV2 under mPath. Fields such as mParamIndex, mCallbackCount, savedPath and mPageIndex
 * carry state between these asynchronous steps.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp.videoRecordWidget.ChatCamera;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp.videoRecordWidget.FFmpegRecorderActivity;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.CommonUtil;
import com.talnoria.expertsystem.mobile.common.DataUtil;
import com.talnoria.expertsystem.mobile.common.ParamsDataUtil;
import com.talnoria.expertsystem.mobile.common.util.FileUtils;
import com.talnoria.expertsystem.mobile.common.util.PermissionUtil;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.common.util.StringUtils;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ExportParametersCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ImportParametersCommand;
import com.talnoria.expertsystem.mobile.data.Parameter;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;
import com.talnoria.expertsystem.mobile.error.DriverTroubleRecord;
import com.talnoria.expertsystem.mobile.error.ElevatorTroubleRecord;
import com.talnoria.expertsystem.mobile.error.TroubleRecord;
import com.talnoria.expertsystem.mobile.error.TroubleRecordMaker;
import com.talnoria.expertsystem.mobile.error.TroubleshootingCommand;
import com.talnoria.expertsystem.mobile.error.TroubleshootingCommandFactory;
import com.talnoria.expertsystem.mobile.login.HttpUtilV2;
import com.sinaapp.bashell.VoAACEncoder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatV2Activity extends BaseActivity implements View.OnClickListener {
    public static String CHAT_NUM2;
    /**
     * Set from the launching intent in onCreate, set again in onResume, and cleared in onDestroy
     * while it still holds this instance's peer. Because it is static, it holds the peer of
     * whichever instance last ran onCreate or onResume.
     */
    public static JSONObject talkPerson;
    private final String TAG = "ChatV2Activity";
    private TextView mTvChatToName;
    private Button mBtnBack;
    private Button mBtnSend;
    private Button mBtnTalk;
    private ImageButton mIbMore;
    private ImageButton mBtnModeMsg;
    private ImageButton mBtnModeVoice;
    private EditText mEditTextContent;
    private ListView mListView;
    private ChatMsgViewAdapter mAdapter;
    /**
     * Rows shown by the list. The list is passed to MsgHandlerV2.list, and that call's return
     * value replaces it. ChatMsgViewAdapter is built over the list held when initData runs.
     */
    private List<DataItem> mDataArrays = new ArrayList<DataItem>();
    /**
     * Read by the recording thread on every loop pass. startRecord sets it and stopRecord clears
     * it from the UI thread, so volatile makes the stop visible to that thread.
     */
    private volatile boolean isStartRecord;
    private String mPath;
    /**
     * Time in milliseconds when the current recording began. It names the audio file, and on
     * finger release its difference from the current time decides whether the clip reaches one
     * second.
     */
    long start = 0;
    /**
     * Output file of catchCamera's capture. onActivityResult reads it back under
     * RESULT_LOAD_GAMERA, because the result intent is not used for the path.
     */
    private Uri mUri;

    //播放器
    private MediaPlayer mMediaPlayer;
    /**
     * Released and nulled by stopPlaying in onDestroy; audio playback in readData goes through
     * mMediaPlayer instead.
     */
    private MediaPlayer mediaPlayer;

    boolean isRecording = false;
    /**
     * Message type codes. They are sent to the server in the type field and stored in each
     * DataItem; the adapter picks the row icon from them, and readData picks how to open the file.
     */
    private static final int TYPE_AUDIO = 0; // 录音
    private static final int TYPE_PARAMETER = 1; // 参数
    private static final int TYPE_PAR_WITHOUT_ERROR = 2; // 无错误参数
    private static final int TYPE_IMAGE = 3; // 图片
    private static final int TYPE_VIDEO = 4; // 视频
    private static final int TYPE_CHANGEDPAR = 8; // 已改参数
    public static final int TYPE_TEXT = 9; // 文本
    /**
     * Page used for the first load in initData; later loads go through mPageIndex.
     */
    private final int mPageNum = 1;

    /**
     * Marker that sendFile returns when opening the upload stream runs out of memory, so
     * onPostExecute can show its own toast instead of the generic failure.
     */
    private static final String OUT_OF_MEMORY = "oom";
    private static final int NICKNAME_EMPTY = 2;
    private ESDialog mWaitDialog;
    private ESDialog dialogImageWaiting;
    /**
     * What-code 0 on mHandler. ReadParamCommand sends it when a read callback receives no data,
     * and it shows the timeout toast.
     */
    private static final int TIME_OUT = 0;
    
    /**
     * Modes for opening a received file: DOWNLOAD_READ only displays it, and DOWNLOAD_WRITE parses
     * it as parameters and writes them to the device over Bluetooth.
     */
    private static final int DOWNLOAD_READ = 1;
    private static final int DOWNLOAD_WRITE = 2;

    /**
     * Request codes for startActivityForResult, with the two result codes below. All five values
     * differ (4, 2, 3, 1, 0), so onActivityResult can tell a ChatCamera photo, a recorded video, a
     * picked video, a system camera photo and a gallery photo apart.
     */
    private static final int CAPTURE_PIC_REQUEST_CODE = 4; // 拍摄图片
    private static final int CAPTURE_VIDEO_REQUEST_CODE = 2; // 拍摄视频requestCode
    private static final int SELECT_VIDEO_REQUEST_CODE = 3; // 选取视频requestCode

    private static final int RESULT_LOAD_GAMERA = 1; // 设备拍摄返回值
    private static final int RESULT_LOAD_GALLERY = 0; // 设备相册返回值

    /**
     * Taken once when the activity is built. setupImportParameters and
     * sendImportWriteParametersCommand fetch it again if it is still null.
     */
    private BluetoothService mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
    private AQuery mAQuery;
    private HttpUtilV2 httpUtilV2 = HttpUtilV2.getInstance();
    /**
     * sp_regist_code holds this user's id and token, which name the chat folder and sign uploads.
     * sp_unread_msgs holds a JSON array of peer ids that have unread messages.
     */
    private SharedPreferences sp_regist_code, sp_unread_msgs;
    private LinearLayout mLLAmplitude;
    private ImageView mIvRecording;
    /**
     * What-codes on mHandler. SHOW_VOICE_AMPLITUDE reschedules itself every 300 ms while the talk
     * button is held. DISMISS_VOICE_AMPLITUDE stops that loop and uploads the clip if it was long
     * enough.
     */
    private static final int SHOW_VOICE_AMPLITUDE = 5; // 显示录音状态，更新音量级别
    private static final int DISMISS_VOICE_AMPLITUDE = 4; // 消失录音状态
    /**
     * Sent by readFile when a parameter line ends with a comma, meaning its value is missing.
     */
    private static final int READ_FAIL = 10;// 不是完整的参数

    /**
     * Equal to TYPE_PARAMETER, as both are 1. So the TYPE_PARAMETER message that ReadParamCommand
     * sends after the last reply is handled by the PARAMETER_SAVED case in mHandler, which starts
     * the fault record read.
     */
    private static final int PARAMETER_SAVED = 1;// 参数保存成功
    /**
     * Index into mParams of the next reply expected. Replies arrive in send order, and each
     * ReadParamCommand callback advances it by one.
     */
    private int mParamIndex = 0;// 参数编号
    /**
     * Counts messages on mTroubleHandler. When it reaches MAX_TROUBLE_COUNT, the parameter file is
     * written.
     */
    private int mCallbackCount = 0; // 蓝牙返回结果次数
    /**
     * Set when a fault record message carries no record. After that, each message dismisses the
     * wait dialog and resets the count.
     */
    private boolean mTimeOut; // 超过最大时间
    private ArrayList<TroubleRecord> mElevatorTroubles, mDriverTroubles;// 故障代码记录
    private String mDeviceId = null; // 设备编号
    /**
     * saveFile runs only after 60 messages arrive without an empty one. An empty reply sets
     * mTimeOut, and every message after that resets the count to zero before it is compared.
     */
    private static final int MAX_TROUBLE_COUNT = 60; // 最大故障记录个数

    /**
     * What-codes that the two TroubleRecordMaker instances post to mTroubleHandler. They separate
     * elevator records from drive records so each goes to its own list.
     */
    public static final int MESSAGE_RECEIVE_ELEVATOR_TROUBLE_RECORD = 0;// 电梯故障码接收到消息
    public static final int MESSAGE_RECEIVE_DRIVER_TROUBLE_RECORD = 1;// 驱动器故障码接收到消息
    public static final int ELEVATOR_TROUBLE = 0;// 电梯故障码
    public static final int DRIVER_TROUBLE = 1;// 驱动器故障码

    // 录音
    private String mAudioName = ""; // 录音名
    /**
     * Suffix of each voice clip. The name is the start time in milliseconds plus this suffix, so
     * each press gets its own file in the chat folder.
     */
    private final String mAudioSuffix = "_audio.aac";// 录音名后缀

    /**
     * Stream of the newest recording. The recording thread compares it with its own stream on each
     * pass, so starting a new recording ends an older loop that is still running.
     */
    private volatile FileOutputStream fos;
    private MediaRecorder mMediaRecorder;
    /**
     * AudioRecord of the running capture thread. It is non-null only while that thread records,
     * and getAmplitude checks it to decide between a level and 0.
     */
    private AudioRecord recordInstance;

    /**
     * Parameters requested over Bluetooth, in send order. ReadParamCommand fills in their values,
     * and saveFile writes them one per line.
     */
    private ArrayList<Parameter> mParams = null; // 从蓝牙读来的参数
    /**
     * Parameters parsed by readFile and then written by setupImportParameters. The index passed
     * with each write command refers to a position in this list.
     */
    private List<Parameter> mImportParameterList; // 待导入的参数
    /**
     * Set on finger release: true when the clip lasted at least one second.
     * DISMISS_VOICE_AMPLITUDE uploads the clip only when this is true.
     */
    private boolean isRecordSuccess = false;

    /**
     * Path of the most recent upload. addToXML stores it as the file name of this user's own file
     * messages, so those rows later open from the local copy without a download.
     */
    private String savedPath = null; // 文件路径
    /**
     * Pages of 20 rows currently loaded. It is reset to 1 after a send or after new messages
     * arrive, and raised by one each time the user scrolls to the top.
     */
    private int mPageIndex = 1; // 分页

    /**
     * Store for this user and peer, created in onCreate before initData lists from it.
     */
    private MsgHandlerV2 mMsgHandlerV2 = null;
    /**
     * This instance's own peer. onResume copies it back into the static talkPerson, and onDestroy
     * compares against it before clearing.
     */
    private JSONObject mTalkPerson; // 本界面的聊天对象
    /**
     * Failed row the user tapped. addItemToList reuses it instead of adding a row when isResend is
     * true.
     */
    private DataItem mResendItem; // 待重发的消息

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        mAQuery = new AQuery(this);
        // 防止键盘自动弹出
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getSharedPreferences("chat_history", MODE_PRIVATE);
        sp_regist_code =  getSharedPreferences("regist_code", MODE_PRIVATE);
        sp_unread_msgs =  getSharedPreferences("unread_msgs_table", MODE_PRIVATE);

        Intent intent = getIntent();
        String value = intent.getStringExtra("value");
        // The peer arrives as a JSON string in the value extra; its id and name are read below by
        // mPath, initView and MsgHandlerV2.
        talkPerson = JSON.parseObject(value);
        mTalkPerson = talkPerson;
        Log.w(TAG, "onCreate 聊天对象--" + talkPerson);
        // 聊天用户缓存至本地文件夹
        mPath = MsgHandlerV2.MSG_LIST_BASE_PATH + sp_regist_code.getString("id", "") + "/" + talkPerson.getString("id") + "/";
        // mPath, set just above, is the base path, then own id, then peer id, each followed by a
        // slash. For example, for user u1 talking to u2 it is base + u1/u2/. Photos, clips,
        // downloads and parameter files go there.
        registerMessageReceiver();
        initView();
        // The handler must exist before initData, which lists rows from it. initView above already
        // needed talkPerson for the title.
        mMsgHandlerV2 = new MsgHandlerV2(sp_regist_code.getString("id", ""), talkPerson.getString("id"));
        Log.w(TAG, "onCreate mPath--" + mPath + "  mMsgHandlerV2--" + mMsgHandlerV2);
        initData();
        
        initEventBus();
        
        mMediaPlayer = new MediaPlayer();
        // Opening the chat removes this peer from the stored unread list.
        removeUnreadNumberFromSP(talkPerson.getString("id"));
    }

    /**
     * Registers only once, because EventBus rejects a second register of the same subscriber and
     * onCreate may share the object with an earlier registration.
     */
    private void initEventBus() {
		if(!EventBus.getDefault().isRegistered(this)){
			Log.i(TAG, "注册EventBus");
            EventBus.getDefault().register(this);
        }
	}
    
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * 在主线程接收事件
     */
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMainEventMsg(String msg) {
        // Being sticky, a dealTalkMsg posted before registration is still delivered when
        // initEventBus registers. Any other string is only logged.
        Log.w(TAG, "接到信息--" + msg);
    	if(StringUtils.isEquals(msg, "dealTalkMsg")){
    		updateUnreadMsg();
        }
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        // Restores the static peer, which a later chat instance may have replaced, before pulling
        // unread messages.
        talkPerson = mTalkPerson;
        updateUnreadMsg();
    }

	// 从服务器读取未读消息
	private void updateUnreadMsg() {
    	// Posts the signed user params. Each entry of data.dataList is stored through addToXML;
    	// then page 1 is reloaded and scrolled to the bottom. A null reply or an empty list leaves
    	// the view unchanged.
    	final String url = getString(R.string.web_url) + "v2/chat!UnRead.action";
    	Map<String, Object> map = httpUtilV2.getMapParams(ChatV2Activity.this);
		Log.w(TAG, "updateUnreadMsg提交--" + map.toString());
    	mAQuery.ajax(url, map, org.json.JSONObject.class, new AjaxCallback<org.json.JSONObject>(){
            @Override
            public void callback(String url, org.json.JSONObject object,
                    AjaxStatus status) {
                super.callback(url, object, status);
                Log.w(TAG, "updateUnreadMsg回复--" + object);
                if(object != null){
                	// Converted into a fastjson object so the rest of the class works with one
                	// JSON type.
                	com.alibaba.fastjson.JSONObject jsb = JSON.parseObject(object.toString());
                	com.alibaba.fastjson.JSONObject data = jsb.getJSONObject("data");
                	JSONArray dataList = data.getJSONArray("dataList");
                	if(dataList.size() > 0){
            			for (int i = 0; i < dataList.size(); i++) {
            				JSONObject jsonObj = dataList.getJSONObject(i);
            				addToXML(jsonObj);
            			}
            			mPageIndex = 1;
                		refreshChatHistory(false);
                	}
                }

            }
    	});
	}

	/**
	 * Binds the views and listeners. It reads talkPerson's name, so it must run after onCreate has
	 * parsed the peer.
	 */
	public void initView() {
        mTvChatToName = (TextView) findViewById(R.id.tv_chat_to_name);
        mTvChatToName.setText(talkPerson.getString("name"));
        mListView = (ListView) findViewById(R.id.listview);
        mLLAmplitude = (LinearLayout) this.findViewById(R.id.ll_amplitude);
        mIvRecording = (ImageView) this.findViewById(R.id.ib_recording);

        mBtnModeVoice = (ImageButton) findViewById(R.id.ib_mode_voice);
        mBtnModeVoice.setOnClickListener(this);
        mBtnModeMsg = (ImageButton) findViewById(R.id.ib_mode_msg);
        mBtnModeMsg.setOnClickListener(this);
        mBtnTalk = (Button) findViewById(R.id.ib_talk);
        mBtnTalk.setOnClickListener(this);
        mBtnTalk.setOnTouchListener(onTouchListener);
        mBtnSend = (Button) findViewById(R.id.btn_send);
        mBtnSend.setOnClickListener(this);
        mBtnBack = (Button) findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(this);
        mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
        mIbMore = (ImageButton) findViewById(R.id.ib_more);
        mIbMore.setOnClickListener(this);

        // 动态改变发送按钮的状态
        // 编辑框内容改变的监听
        mEditTextContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                Log.w(TAG, "afterTextChanged 输入栏改变后--" + mEditTextContent.getText());
                // With empty input the more button shows and the send button hides; with any text
                // it is the other way round. So only one of the two is ever visible.
                if (TextUtils.isEmpty(mEditTextContent.getText())) {
                    mIbMore.setVisibility(View.VISIBLE);
                    mBtnSend.setVisibility(View.INVISIBLE);
                } else {
                    mIbMore.setVisibility(View.INVISIBLE);
                    mBtnSend.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

    }

    /**
     * Press and hold to record. DOWN starts the capture and the level loop. UP stops the capture,
     * drops a clip under 1000 ms, and then hands over to DISMISS_VOICE_AMPLITUDE. Returning false
     * leaves the event to the button's normal handling.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mLLAmplitude.setVisibility(View.VISIBLE);
                    startRecord();
                    mHandler.sendEmptyMessage(SHOW_VOICE_AMPLITUDE);
                    break;
                case MotionEvent.ACTION_UP:
                    mLLAmplitude.setVisibility(View.GONE);
                    stopRecord();
                    // Example: pressed at t and released at t + 700 ms gives 700. That is under
                    // 1000, so the toast shows and the file is deleted.
                    int time = (int) (System.currentTimeMillis() - start);
                    if (time< 1000) {// 录音不足1秒
                        displayToast(getString(R.string.speak_too_short));
                        isRecordSuccess = false;
                        // 删除录音
                        FileUtils.deleteFile(mPath + mAudioName);
                    }else {
                        isRecordSuccess = true;
                    }
                    // Sent on every release. The handler stops the level loop and uploads the clip
                    // only when isRecordSuccess is true.
                    mHandler.sendEmptyMessage(DISMISS_VOICE_AMPLITUDE);
                    break;
            }
            return false;
        }
    };

    /**
     * 消息管理广播
     **/
    private MessageReceiver mMessageReceiver;

    /**
     * Priority 1000 places this receiver ahead of lower priorities for ordered broadcasts of these
     * actions. onDestroy unregisters it.
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(1000);
        filter.addAction("com.talnoria.expertsystem.mobile.MESSAGE_RECEIVED_ACTION");
        filter.addAction("go_to_online_help");
        registerReceiver(mMessageReceiver, filter);
    }
    
    /**
     * 从SP移除此人发送来的消息个数
     * @param id
     */
	public void removeUnreadNumberFromSP(String id) {
		// 刷新未读消息列表
		JSONArray array = getUnreadArray();
		Log.w(TAG, "removeUnreadNumberFromSP 未读列表--" + array.toString() + "  移除--" + id);
		// The array is the stored list of peer ids with unread messages. Removing an id that is
		// not present leaves it unchanged.
		if(array.contains(id)){
			array.remove(id);
		}
		// commit writes synchronously, so the stored unread list is updated before this method
		// returns.
		sp_unread_msgs.edit().putString("unread_msgs", array.toString()).commit();

		Log.w(TAG, "removeUnreadNumberFromSP 移除后的未读列表--" + array);
	}
    
	
    /**
     * 聊天初始化数据
     */
    public void initData() {
    	// Loads page 1. The adapter is also set as the list's scroll listener, which is what later
    	// loads older pages.
    	mDataArrays = mMsgHandlerV2.list(mPageNum, mDataArrays);
    	Log.w(TAG, "initData 聊天记录--" + mDataArrays.size() + "个");
        mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(mAdapter);
    }

    /**
     * With isAppend false, the list is cleared and reloaded, then jumps to the newest row. With
     * isAppend true, the rows are kept, the page that mPageIndex names is added, and the view
     * stays near the rows that were on top.
     */
    private void refreshChatHistory(boolean isAppend) {
    	Log.w(TAG, "refreshChatHistory 刷新聊天历史isAppend--" + isAppend + " " + mDataArrays.size() + "个");

    	if(!isAppend){
    		mDataArrays.clear();
    	}
    	Log.w(TAG, "refreshChatHistory " + mDataArrays.size() + "个");
    	mDataArrays = mMsgHandlerV2.list(mPageIndex, mDataArrays);
    	mAdapter.notifyDataSetChanged();
    	if(!isAppend){
    		mListView.setSelection(mListView.getBottom());
    	}else{
    		int size = mDataArrays.size();
    		// After appending, the selection is size % 20, or 20 when that is 0. Example: 47 rows
    		// selects row 7, and 60 rows selects row 20.
    		if(size >= 20){
    			int currentPageData = mDataArrays.size() % 20;
    			mListView.setSelection(currentPageData == 0 ? 20 : currentPageData);
    		}
    	}
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_more:
                showChoiceDialog();
                break;
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_send:
                String content = mEditTextContent.getText().toString();
                // 超过200字节不允许发送
                byte[] data = null;
                // The limit is 200 bytes of UTF-8, not 200 characters. 200 ASCII letters pass,
                // while 67 characters of 3 bytes each make 201 bytes and are refused.
                try {
                    data = content.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (data.length > 200) {
                    displayToast(getString(R.string.text_content_excess));
                    return;
                }
                sendTextMsg(content, false);
                break;
            case R.id.ib_talk:
                break;
            case R.id.ib_mode_msg:
                mBtnModeVoice.setVisibility(View.VISIBLE);
                mBtnModeMsg.setVisibility(View.INVISIBLE);
                mBtnTalk.setVisibility(View.INVISIBLE);
                mEditTextContent.setVisibility(View.VISIBLE);
                break;
            case R.id.ib_mode_voice:
                mBtnModeVoice.setVisibility(View.INVISIBLE);
                mBtnModeMsg.setVisibility(View.VISIBLE);
                mBtnTalk.setVisibility(View.VISIBLE);
                mEditTextContent.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Adds the row first with status 0 (sending), then posts. If a non-null reply passes
     * dealRespondCode, AddToXmlTask stores it and reloads page 1. A null reply marks the row -1,
     * so it shows the failed icon and can be tapped to resend.
     */
    private void sendTextMsg(String content, boolean isResend) {
    	// 注：文本发送没有文件名和文件大小说两项参数
    	if (TextUtils.isEmpty(content)) {
    		return;
    	}
    	
    	// The input is cleared before the request, so after a failure the text survives only in
    	// the failed row.
    	mEditTextContent.setText("");// 清空
        Map<String, Object> map = httpUtilV2.getMapParams(ChatV2Activity.this);
        map.put("toUserId", talkPerson.getString("id"));
        map.put("type", String.valueOf(TYPE_TEXT));
        map.put("text", content);
        map.put("appVersion", CommonUtil.getAppVersionName(this).versionName);
        map.put("phoneType", "android");
        Log.w(TAG, "send 发送文字信息提交参数--" + map.toString());
        String url = getString(R.string.web_url) + "v2/chatUpload!textMessage.action";
        final DataItem dataItem = addItemToList(TYPE_TEXT, content, isResend);
        mAQuery.ajax(url, map, org.json.JSONObject.class, new AjaxCallback<org.json.JSONObject>() {
            @Override
            public void callback(String url, org.json.JSONObject object, AjaxStatus status) {
            	if(object != null){// 发送成功
            		Log.w(TAG, "send 回复--" + object.toString());
            		if(httpUtilV2.dealRespondCode(ChatV2Activity.this, object)){
            			com.alibaba.fastjson.JSONObject json = JSON.parseObject(object.toString());
            			new AddToXmlTask(json.getJSONObject("data")).execute();
            		}
            	}
            	else{// 发送失败
            		displayToast(getString(R.string.chat_send_faild_plz_retry));
            		dataItem.setStatus(-1);
            		mAdapter.notifyDataSetChanged();
            	}
            }
        });
    }

    /**
     * Returns the row so the request callback can later change its status.
     */
    private DataItem addItemToList(int type, String content, boolean isResend) {
        DataItem entityA = null;
        // A resend reuses the tapped failed row and resets it to sending; no new row is added.
        if(isResend){
        	entityA = mResendItem;
        }else{
        	entityA = new DataItem();
            entityA.setText(content);
            // New rows show the just-now label instead of a time. The adapter's date comparison
            // does not parse rows with that label.
            entityA.setUpdateTime(getString(R.string.chat_send_just_now));
            entityA.setComMeg(false);
            mDataArrays.add(entityA);
        }
        // 设置类型
        entityA.setType(type);
        // Status 0 means sending, 1 sent and -1 failed. The adapter shows an icon for 0 and -1,
        // and onChatClick opens only rows whose status is 1.
        entityA.setStatus(0);
        mAdapter.notifyDataSetChanged();
        mListView.setSelection(mListView.getBottom());
        return entityA;
    }

    // 添加到本地存储
    private void addToXML(JSONObject jsonObj) {
    	Log.w(TAG, "addToXML 写入本地jsonObj--" + jsonObj);
    	// Builds a stored row from a server message. Missing strings fall back to 0, noText or
    	// nofile, so no stored field is empty.
    	DataItem item = new DataItem();
    	String v1 = TextUtils.isEmpty(jsonObj.getString("id")) ? "0" : jsonObj.getString("id");
    	String fromUserId = TextUtils.isEmpty(jsonObj.getString("fromUserId")) ? "0" : jsonObj.getString("fromUserId");
    	String toUserId = TextUtils.isEmpty(jsonObj.getString("toUserId")) ? "0" : jsonObj.getString("toUserId");
    	String updateTime = TextUtils.isEmpty(jsonObj.getString("updateTime")) ? "0" : jsonObj.getString("updateTime");
    	String appVersion = TextUtils.isEmpty(jsonObj.getString("appVersion")) ? "0" : jsonObj.getString("appVersion");
    	String phoneType = TextUtils.isEmpty(jsonObj.getString("phoneType")) ? "0" : jsonObj.getString("phoneType");
    	String text = TextUtils.isEmpty(jsonObj.getString("text")) ? "noText" : jsonObj.getString("text");
    	String fileName = TextUtils.isEmpty(jsonObj.getString("fileName")) ? "nofile" : jsonObj.getString("fileName");
    	
    	item.setId(v1);
    	item.setFromUserId(fromUserId);
    	item.setToUserId(toUserId);
    	item.setFileSize(jsonObj.getIntValue("fileSize"));
    	item.setType(jsonObj.getIntValue("type"));
    	item.setUpdateTime(updateTime);
    	item.setVersion(appVersion);
    	item.setPhoneType(phoneType);
    	// A message counts as incoming when its sender differs from this user's id.
    	boolean isComeMsg = !jsonObj.getString("fromUserId").equals(sp_regist_code.getString("id", ""));
    	item.setComMeg(isComeMsg);
    	
    	if(jsonObj.getIntValue("type") == TYPE_TEXT){
    		item.setText(text);
    		item.setFileName("noFile");
    	}else{
    		// File messages show their size as their text. For example, fileSize 1536 shows 1.50K.
    		item.setText(formatFileSize(jsonObj.getIntValue("fileSize")));
    		// 自己发送的消息使用本地文件路径
    		item.setFileName(isComeMsg ? fileName : savedPath);
    	}

    	// A message from a third person, neither the open peer nor this user, goes to that
    	// sender's own store and is not added to this conversation.
    	if(!StringUtils.isEquals(talkPerson.getString("id"), fromUserId) && !StringUtils.isEquals(sp_regist_code.getString("id", ""), fromUserId)){
    		Log.w(TAG, "addToXML 新增聊天记录(当前聊天外的人)--" + new MsgHandlerV2(sp_regist_code.getString("id", ""), fromUserId).append(item) + " " + item.toString());
    	}else{
    		Log.w(TAG, "addToXML 新增聊天记录(当前聊天)--" + mMsgHandlerV2.append(item) + " " + item.toString());
    	}
    }
    
    /**
     * Menu for the more button: send device parameters, an image, a video, or a local parameter
     * file. Every option checks the network first.
     */
    private void showChoiceDialog() {
        // Reset here because ReadParamCommand matches each reply to mParams by this index,
        // starting from 0.
        mParamIndex = 0;
        final String[] items = {getString(R.string.send_parameter), getString(R.string.send_image), getString(R.string.send_video), getString(R.string.send_local_par)};

        final ESDialog dialog = new ESDialog(this);
        dialog.setTitle(R.string.please_choose_item);
        dialog.setCancelable(true);
        dialog.setSingleListItems(items, 0, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            	// 先判断网络可用性
    			if(!CommonUtil.isConnectAvailable(ChatV2Activity.this)){
    				displayToast(getString(R.string.common_network_unavailable));
    				return;
    			}
                if (position == 0) {
                    if (mBluetoothService != null && mBluetoothService.isConnected()) {// 已连接
                        mParams = new ArrayList<Parameter>();
                        showReadDataWaitDialog();
                        // 获取参数信息
                        for (String[] allParam : ParamsDataUtil.getTotalSettingParametersList(mAllParamsList)) {
                            // Each row of the parameter table gives, by fixed column, the name,
                            // unit, digit counts, code, address, byte length and flags. One read
                            // command is sent per row.
                            Parameter p = new Parameter();
                            // 获取读取字节数
                            int getlength = Integer.valueOf(allParam[11]);

                            p.code = allParam[9];
                            p.address = allParam[10];
                            p.unit = allParam[8];
                            PrefUtil.getInstance(view.getContext()).get("pattern");
                            // 参数描述
                            p.name = allParam[1];
                            p.intDegit = Integer.valueOf(allParam[6]);
                            p.decDegit = Integer.valueOf(allParam[7]);
                            p.several = Integer.valueOf(allParam[18]);
                            p.bitVariable = Integer.valueOf(allParam[17]);
                            p.isLed = Integer.valueOf(allParam[16]);
                            mParams.add(p);
                            // 地址高低字节调换
                            char[] c = p.address.toCharArray();
                            // The four-hex-digit address is sent low byte first, followed by one
                            // byte of read length. Example: address 1234 becomes 3412, so a
                            // two-byte read sends {0x34, 0x12, 0x02}.
                            byte[] fixedAddress = DataUtil.convertHEXString2bytes((new StringBuffer()).append(c[2]).append(c[3]).append(c[0]).append(c[1]).toString());
                            byte[] data = new byte[3];
                            System.arraycopy(fixedAddress, 0, data, 0, 2);
                            data[2] = (byte) getlength;

                            ReadParamCommand commandCar = new ReadParamCommand(data);
                            // 通过蓝牙发送读取命令
                            Log.w(TAG, "第一步 构造data1--" + DataUtil.convertBytes2HEXString(data) + "发送--" + DataUtil.convertBytes2HEXString(commandCar.getCommandBytes()));
                            // Commands are queued back to back, and replies reach
                            // ReadParamCommand.callback in the same order.
                            mBluetoothService.sendCommand(commandCar);
                        }
                    } else {
                        displayToast(getString(R.string.welcome_bluetooth_reconnect));
                    }
                } else if (position == 1) {
                    // 外层对话框
                    ESDialog dialog = new ESDialog(ChatV2Activity.this);
                    dialog.setTitle(R.string.please_choose_item);
                    String[] items = {getString(R.string.take_photo), getString(R.string.select_from_local)};
                    dialog.setSingleListItems(items, 0, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (position == 0) {
                           	 	// When PermissionUtil.request returns false the option stops here,
                           	 	// and the user has to pick it again.
                           	 	if(!PermissionUtil.request(ChatV2Activity.this, Manifest.permission.CAMERA)){
                           	 		return;
                           	 	}
                            	
                            	// mkdir creates only the last folder, so the parent folders of
                            	// mPath must already exist.
                            	File file = new File(mPath);
                            	if (!file.exists()) {
                            		file.mkdir();
                            	}
                            	
                            	Intent cameraIntent = new Intent(ChatV2Activity.this, ChatCamera.class);
                                String fileName = System.currentTimeMillis() + ".jpg";
                                cameraIntent.putExtra("path", mPath + fileName);
                                // ChatCamera writes the photo to this path; onActivityResult then
                                // reads the path extra under CAPTURE_PIC_REQUEST_CODE and uploads
                                // it as type 3.
                                startActivityForResult(cameraIntent, CAPTURE_PIC_REQUEST_CODE);
                            } else if (position == 1) {
                                Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                i.setType("image/*");
                                startActivityForResult(i, RESULT_LOAD_GALLERY);
                            }
                        }
                    });
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                } else if (position == 2) {// 视频
                	
                    // 外层对话框
                    ESDialog dialog = new ESDialog(ChatV2Activity.this);
                    dialog.setTitle(R.string.please_choose_item);
                    String[] items = {getString(R.string.take_record), getString(R.string.select_from_local)};
                    dialog.setSingleListItems(items, 0, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (position == 0) {
                           	 	if(!PermissionUtil.request(ChatV2Activity.this, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)){
                       	 			return;	 	
                       	 		}
                           	 	
                           	 	// From API 24 the system recorder is used, limited by
                           	 	// EXTRA_DURATION_LIMIT to 10 seconds. Older versions use
                           	 	// FFmpegRecorderActivity with the chat folder. Both return under
                           	 	// CAPTURE_VIDEO_REQUEST_CODE.
                           	 	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {/*7.0以上使用原生录制*/  
                           	 		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);  
                           	 		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);  
                           	 		intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1);  
                           	 		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
                           	 		startActivityForResult(intent, CAPTURE_VIDEO_REQUEST_CODE);  
                   	 			} else {  
                        	 		Intent i = new Intent(ChatV2Activity.this, FFmpegRecorderActivity.class);
                        	 		i.putExtra("path", mPath);
                        	 		startActivityForResult(i, CAPTURE_VIDEO_REQUEST_CODE);
                   	 			} 
                            } else if (position == 1) {
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("video/*");
                                startActivityForResult(intent, SELECT_VIDEO_REQUEST_CODE);
                            }
                        }
                    });
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();

                }else if (position == 3) {// 使用本地文件的选项
                	
                	// 弹出对话框的标题
                    ESDialog dlg = new ESDialog(ChatV2Activity.this);
                    dlg.setTitle(R.string.pls_select_file);
                    // Cleared so an earlier choice does not carry over. Tapping a file sets it,
                    // and OK uploads that file.
                    mImportFileName = null;

                    // 对话框中的ListView
                    ListView lstFile = new ListView(ChatV2Activity.this);
                    // 让ListView的背景透明
                    lstFile.setCacheColorHint(0);
                    
                    String str = ExportParametersCommand.getPath();
                    final File dirs = new File(str);
                    
                    if(!dirs.exists()){
            			displayToast(getString(R.string.pls_read_par_first));
            			return;
                    }
                    
                    final String[] strFileList = dirs.list();
                    
                    // An export folder that exists but is empty is treated like a missing one: the
                    // user is asked to read parameters first.
                    if(strFileList.length == 0){
                    	displayToast(getString(R.string.pls_read_par_first));
            			return;
                    }
                    
                    // 将所有文件显示到ListView中
                    lstFile.setAdapter(new ArrayAdapter<String>(ChatV2Activity.this, R.layout.dlg_list_item, strFileList));
                    lstFile.setChoiceMode( ListView.CHOICE_MODE_SINGLE);
                    lstFile.setOnItemClickListener(new ListView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        	mImportFileName = strFileList[position];
                        }

                    });


                    RelativeLayout rl = new RelativeLayout(ChatV2Activity.this);
                    // More than six files get a fixed list height of 400 pixels so the dialog
                    // stays bounded; six or fewer wrap their content.
                    if (strFileList.length > 6) {
                        // 将ListView加入对话框
                        rl.addView(lstFile, ViewGroup.LayoutParams.MATCH_PARENT, 400);
                    } else {
                        // 将ListView加入对话框
                        rl.addView(lstFile, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }

                    dlg.setView(rl);

                    dlg.setPositiveButton(R.string.setting_btn_ok, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {
                        	String filePath = ExportParametersCommand.getPath() + mImportFileName;
                            // Sent as type 2, the TYPE_PAR_WITHOUT_ERROR code, which the adapter
                            // shows with the parameter icon and the receiver's menu treats like a
                            // parameter file.
                            upLoadFile(filePath, 2);
                        }
                    });

                    // 不选择读取文件
                    dlg.setNegativeButton(R.string.setting_btn_cancel, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {
                        }
                    });

                    dlg.show();
                    
                 }
                
            }
        });
        dialog.show();
    }

    /**
     * Kept in dialogImageWaiting so ReadParamCommand, mTroubleHandler and saveFile can dismiss it
     * when the read ends or fails.
     */
    private void showReadDataWaitDialog(){
        // 开启加载动画
        dialogImageWaiting = new ESDialog(this);
        dialogImageWaiting.setIcon(R.drawable.es_dialog_icon);
        dialogImageWaiting.setTitle(R.string.communication_test_detail_waiting_message);
        dialogImageWaiting.setMessage(R.string.parmeter_setting_isreading_waiting);
        dialogImageWaiting.setImage(R.drawable.es_dialog_loading);
        dialogImageWaiting.setIsAnimation(true);
        dialogImageWaiting.show();
    }
    
    // 上传文件到服务端
    // 采用流式操作，避免文件过大时outOfMemory
    private void upLoadFile(String filePath, int type) {
    	// Checks the network, builds the form fields, records the path in savedPath for addToXML,
    	// rejects large files and starts ProgressBarAsyncTask. type is the message type code the
    	// server stores.
    	Log.w(TAG, "upLoadFile path--" + filePath + " type--" + type);

        // 先判断网络可用性
        if(!CommonUtil.isConnectAvailable(ChatV2Activity.this)){
            displayToast(getString(R.string.common_network_unavailable));
            return;
        }

        // 准备数据
        HashMap<String, String> params = new HashMap<String, String>();
    	params.put("regInfo.id", sp_regist_code.getString("id", ""));
    	params.put("regInfo.token", sp_regist_code.getString("token", ""));
        params.put("toUserId", talkPerson.getString("id"));
        params.put("type", String.valueOf(type));
        params.put("appVersion", CommonUtil.getAppVersionName(this).versionName);
        params.put("phoneType", "android");

        savedPath = filePath;
        // The size cap below is 55 × 1024 × 1024 = 57,671,680 bytes, and a file of exactly that
        // size is refused. A missing file reports length 0 and passes this check.
        final File file = new File(filePath);
        
        // 文件大小上限55MB
        if(file.length() >= 57671680){
        	displayToast(getString(R.string.file_to_large));
        	return;
        }

        ESDialog progressBar = new ESDialog(this);
        progressBar.setDialogMode(1);
        progressBar.setTitle(R.string.es_txt_proccessbar_title);
        progressBar.setMessage(R.string.send_to_internet);
        progressBar.setCancelable(false);
        new ProgressBarAsyncTask(progressBar, params, file).execute(Integer.valueOf(1000));
    }
    
    /**
     * Asks the system camera to write a timestamped JPEG into the chat folder. The Uri is kept in
     * mUri because onActivityResult uploads from it.
     */
    private void catchCamera() {
        File file = new File(mPath);
        if (!file.exists()) {
            file.mkdir();
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        mUri = Uri.fromFile(new File(mPath, fileName));
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, RESULT_LOAD_GAMERA);
    }
    
    /**
     * Second step of sending parameters. After all reads, it requests the drive fault records and
     * then the elevator fault records. Replies go to mTroubleHandler, which writes and uploads the
     * file after 60 of them.
     */
    private void refreshHistoryRecord() {
        Log.w(TAG, "第二步 refreshHistoryRecord");
        if (mBluetoothService == null || !mBluetoothService.isConnected()) {
            return;
        }

        mCallbackCount = 0;

        mTroubleHandler.removeCallbacksAndMessages(null); // 防止之前故障离线记录尚未结束

        // Fresh lists and flags, so records or a timeout from an earlier run are not mixed in.
        mElevatorTroubles = new ArrayList<TroubleRecord>();
        mDriverTroubles = new ArrayList<TroubleRecord>();
        mTimeOut = false;

        // 读取驱动器故障
        TroubleshootingCommandFactory commandFactory = new TroubleshootingCommandFactory(0x9000);
        // The factory turns the given base into a list of read command payloads. Each command gets
        // the maker, which posts to mTroubleHandler with the what-code given here.
        ArrayList<byte[]> commandData = commandFactory.getCommandData();

        TroubleRecordMaker maker = new TroubleRecordMaker(mTroubleHandler, MESSAGE_RECEIVE_DRIVER_TROUBLE_RECORD, this);
        for (byte[] data : commandData) {
            TroubleshootingCommand command = new TroubleshootingCommand(data, maker);
            Log.w(TAG, "发送2.1 data--" + DataUtil.convertBytes2HEXString(data));
            mBluetoothService.sendCommand(command);
        }

        // 读取电梯故障
        TroubleshootingCommandFactory elevatorCommandFactory = new TroubleshootingCommandFactory(0xF000);
        ArrayList<byte[]> elevatorCommandData = elevatorCommandFactory.getCommandData();

        TroubleRecordMaker elevatorMaker = new TroubleRecordMaker(mTroubleHandler, MESSAGE_RECEIVE_ELEVATOR_TROUBLE_RECORD, this);
        for (byte[] data : elevatorCommandData) {
            Log.w(TAG, "发送2.2 data--" + DataUtil.convertBytes2HEXString(data));
            TroubleshootingCommand command = new TroubleshootingCommand(data, elevatorMaker);
            mBluetoothService.sendCommand(command);
        }
    }

    /**
     * Runs on the main thread. Each message holds one fault record, or has a null obj when a read
     * failed.
     */
    private Handler mTroubleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mCallbackCount++;
            Log.w(TAG, "故障记录TroubleHandler--" + mCallbackCount + " msg--" + msg.toString() + " obj--" + msg.obj);
            // After an empty reply, every later message lands here too, so the count resets each
            // time.
            if (msg.obj == null || mTimeOut) {
                dismissReadDataDialog();
                mCallbackCount = 0;
            }

            TroubleRecord record = null;
            switch (msg.what) {
                case MESSAGE_RECEIVE_ELEVATOR_TROUBLE_RECORD:
                    if (msg.obj != null) {
                        record = (ElevatorTroubleRecord) msg.obj;
                        mElevatorTroubles.add((ElevatorTroubleRecord) record);
                    } else {
                        mTimeOut = true;
                    }
                    break;
                case MESSAGE_RECEIVE_DRIVER_TROUBLE_RECORD:
                    if (msg.obj != null) {
                        record = (DriverTroubleRecord) msg.obj;
                        mDriverTroubles.add((DriverTroubleRecord) record);
                    } else {
                        mTimeOut = true;
                    }
                    break;
            }

            // Exactly 60 messages without an empty one trigger the write. The check is for
            // equality, so a count past 60 does not trigger it again.
            if (mCallbackCount == MAX_TROUBLE_COUNT) {

                saveFile();

            }
        }
    };
    
    /**
     * Read command whose callback stores each reply into the parameter at mParamIndex. All values
     * decode with getLong except F9 codes at indexes 19 and 20, which use getShort. After the last
     * reply it sends TYPE_PARAMETER, which mHandler handles as PARAMETER_SAVED.
     */
    private class ReadParamCommand extends CommandCar {
    	
		public ReadParamCommand(byte[] data) {
			super(CommunicationDataCar.DataMeaning.READ_PARAMETERS, data);
		}

		@Override
		public int callback(byte[] data) {

			// A null reply means no answer. It reports TIME_OUT and closes the wait dialog without
			// advancing the index.
			if(data != null){
				Parameter p = mParams.get(mParamIndex);
				// defaultValue keeps the raw reply as hex text; saveFile writes this value, and
				// readFile reads it back.
				p.defaultValue = DataUtil.convertBytes2HEXString(data);
				if(p.code.startsWith("F0") && mParamIndex > 4){
					p.currentValue = DataUtil.getLong(data);
				}else if(p.code.startsWith("F9") && (mParamIndex == 19 || mParamIndex == 20)){
					p.currentValue = DataUtil.getShort(data);
				}else{
					p.currentValue = DataUtil.getLong(data);
				}
				mParamIndex = mParamIndex + 1;
				Log.w(TAG, "回调 ReadParamCommand callback mParamIndex--" + mParamIndex + " " + mParams.size() + " " + p.defaultValue);
				// Example: with 120 parameters, the 120th reply makes mParamIndex 120, and the
				// fault record step starts.
				if (mParamIndex == mParams.size()) {

					mHandler.sendEmptyMessage(TYPE_PARAMETER);// 已经读完参数

				}
			}else{
				mHandler.sendEmptyMessage(TIME_OUT);
                dismissReadDataDialog();
			}
			return 0;
		}
    }

    /**
     * Only RESULT_OK is handled, so a cancelled capture or pick does nothing. Each branch turns
     * the result into a file path and uploads it as an image (3) or a video (4).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        if (resultCode == RESULT_OK) {// 结果码为成功时
        	if (requestCode == RESULT_LOAD_GAMERA) {
                upLoadFile(mUri.getPath(), 3);
        	} else if (requestCode == RESULT_LOAD_GALLERY) {
                Uri selectedImage = imageReturnedIntent.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                String picturePath = null;
                if (cursor == null) {
                    picturePath = Uri.decode(imageReturnedIntent.getDataString()).substring(Uri.decode(imageReturnedIntent.getDataString()).indexOf('s') - 1);
                } else {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    picturePath = cursor.getString(columnIndex);
                    cursor.close();
                }
                upLoadFile(picturePath, 3);
        	} else if(requestCode == CAPTURE_VIDEO_REQUEST_CODE || requestCode == SELECT_VIDEO_REQUEST_CODE){
                Uri videoUri = imageReturnedIntent.getData();  
                String[] proj = { MediaStore.Video.Media.DATA }; 
                // From API 24 an empty DATA column falls back to FileUtils.getFilePathFromURI. A
                // null or empty cursor uploads nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  
                	Cursor cursor = this.getContentResolver().query(videoUri, proj, null, null, null);  
                	if (cursor != null && cursor.moveToFirst()){
                		String video_path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                		if (video_path == null) {
                			video_path = FileUtils.getFilePathFromURI(this, videoUri);
                		}
                		cursor.close();  
                		upLoadFile(video_path, 4);
                	}
        		}
        		else{
        			// Older versions read the path from column 0 of a managed query on the
        			// returned Uri.
        			Cursor actualvideocursor = managedQuery(videoUri, proj, null, null, null);  
        			actualvideocursor.moveToFirst();
        			String video_path = actualvideocursor.getString(0);  
        			actualvideocursor.close();  
        			if(video_path == null){
        				displayToast("vedio path error");
        				return;
        			}
        			upLoadFile(video_path, 4);
        		}
            }else if(requestCode == CAPTURE_PIC_REQUEST_CODE){
            	// ChatCamera gives back the saved photo path in the path extra.
            	String picturePath = imageReturnedIntent.getStringExtra("path");
            	if(picturePath == null){
            		displayToast("Gallery path error");
            		return;
            	}
            	upLoadFile(picturePath, 3);
        	}
        }
    } 
    
    

    @Override
    protected void onStop() {
        super.onStop();
        Log.w(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "onDestroy");
        // Both players are released before the receiver and EventBus registrations are dropped.
        stopPlaying();
        mMediaPlayer.release();
        // 取消注册的消息接收器
        unregisterReceiver(mMessageReceiver);
        // talkPerson is static, so it is cleared here only while it still holds this chat's peer.
        if (talkPerson == mTalkPerson) {
            talkPerson = null;// 销毁当前类时清空对象
        }
        EventBus.getDefault().unregister(this);
    }

    private void stopPlaying() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.release();
        mediaPlayer = null;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The microphone is captured at 8000 Hz, mono, 16-bit PCM, and this rate is also given to the
     * AAC encoder.
     */
    private final int SAMPLERATE = 8000;  
    /**
     * Opens the clip file on the UI thread, then captures and encodes on a new thread until
     * stopRecord. If the file cannot be opened, it returns before starting the thread.
     */
    public void startRecord() {
        isStartRecord = true;
        isRecording = true;
        start = System.currentTimeMillis();
        mAudioName = start + mAudioSuffix;
        try {
            fos = new FileOutputStream(mPath + mAudioName);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return;
        }
        final FileOutputStream out = fos;
    	new Thread(new Runnable() {  
    	     public void run() {  
    	        VoAACEncoder aac = new VoAACEncoder();  
    	        aac.Init(SAMPLERATE, 16000, (short) 1, (short) 1); //Init encoder  
    	         
    	        // The recorder buffer is at least 2048 bytes, which is the chunk size each read
    	        // asks for.
    	        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLERATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    	        if(minBufferSize < 2048){
    	        	minBufferSize = 2048;
    	        }
    	        byte[] pcmBuffer = new byte[2048];  
    	        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLERATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
    	        recordInstance = record;
    	        record.startRecording();
    	        // The loop ends when stopRecord clears isStartRecord or a newer recording replaces
    	        // fos. This thread, not the UI, stops its recorder and closes its own stream.
    	        while (isStartRecord && fos == out) {
    	        	int ret = record.read(pcmBuffer, 0, 2048);
    	        	// Each 2048-byte chunk, 1024 samples at 16 bits, is encoded. The AAC output is
    	        	// written only when the read returned data.
    	        	byte[] aacBuffer = aac.Enc(pcmBuffer); 
    	        	if (ret > 0) {
    	        		System.out.println("ret:" + aacBuffer.length);  
    	        		try {
    	        			out.write(aacBuffer);
    	        		} catch (IOException e) {
    	        			e.printStackTrace();
    	        		}
    	        	}  
    	        }  
    	        record.stop();
    	        record.release();
    	        // Cleared only if no newer recording has replaced it, so getAmplitude keeps seeing
    	        // the newer one.
    	        if (recordInstance == record) {
    	        	recordInstance = null;
    	        }
    	        aac.Uninit();  
    	        try {
    	        	out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    	     }  
    	 }).start(); 
    	
    }

    /**
     * Only clears the flag. The capture thread notices on its next pass and stops, releases and
     * closes its own stream, so the file can still grow briefly after this returns.
     */
    public void stopRecord() {
        isStartRecord = false;

    }
    


    /**
     * 聊天区域点击事件
     *
     * @param v
     */
    public void onChatClick(View v) {
        final DataItem item = (DataItem) v.getTag();
        Log.w(TAG, "onChatClick 点击聊天内容 type--" + item.getType());
        // Only rows whose status is 1 open; rows still sending or marked failed ignore taps.
        if (item.getStatus() != 1) {
            return;
        }
        showChoiceDialog(item, v);
    }


    /**
     * Received parameter files offer four choices: view the raw file, view the changed copy, send
     * the changed copy, or write the raw file to the device. Received changed-parameter files
     * offer view or write. Every other row opens directly.
     */
    private void showChoiceDialog(final DataItem item, final View v) {
        // 收到的参数可读取原始参数和已改参数
        int type = item.getType();
        // 参数或自动创建的无错误代码参数
        if ((type == TYPE_PARAMETER || type == TYPE_PAR_WITHOUT_ERROR) && item.isComMeg()) {
            String[] items = {getString(R.string.help_raw_par), getString(R.string.help_changed_par),  getString(R.string.help_send_changed_par), getString(R.string.help_import_raw_par)};
            ESDialog dialog = new ESDialog(ChatV2Activity.this);
            dialog.setTitle(R.string.please_choose_item);
            dialog.setSingleListItems(items, 0, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.w(TAG, "onChatClick 点击聊天内容 position--" + position);
                    if (position == 0) {
                        showReadDataDialog(item, DOWNLOAD_READ, v);
                    } else if (position == 1) {
                        String id_text = item.getId();
                        String text = item.getFileName();
                        // The changed copy is looked up as id_fileName_f in the chat folder;
                        // without it a toast is shown instead.
                        File target = new File(mPath, id_text + "_" + text + "_f");
                        if (!target.exists()) {
                            displayToast(getString(R.string.open_changed_par_error));
                        } else {
                        	// 如果存在，则直接读
                            readData(item, target, v);
                        }
                    } else if(position == 2){
                    	String filePath = mPath + item.getId() + "_" + item.getFileName() + "_f";
                    	File target = new File(filePath);
                    	if (!target.exists()) {
                            displayToast(getString(R.string.open_changed_par_error));
                        } else {
                        	// Sent as TYPE_CHANGEDPAR (8), so the receiver gets the view-or-write
                        	// menu for it.
                        	upLoadFile(filePath, TYPE_CHANGEDPAR);
                        }
                    } else if(position == 3){
                        showReadDataDialog(item, DOWNLOAD_WRITE, v);
                    }
                }
            });
            dialog.setCancelable(true);
            dialog.show();
        } else if (type == TYPE_CHANGEDPAR && item.isComMeg()) {
            String[] items = {getString(R.string.help_lookup_changed_par), getString(R.string.help_write_to_broad)};
            ESDialog dialog = new ESDialog(ChatV2Activity.this);
            dialog.setTitle(R.string.please_choose_item);
            dialog.setSingleListItems(items, 0, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        showReadDataDialog(item, DOWNLOAD_READ, v);
                    } else if (position == 1) {
                        showReadDataDialog(item, DOWNLOAD_WRITE, v);
                    }
                }
            });
            dialog.setCancelable(true);
            dialog.show();
        } else {
            showReadDataDialog(item, DOWNLOAD_READ, v);// 其它类型直接读取
        }
    }

    /**
     * Own messages open from their stored local path. Received files live in the chat folder as
     * id_fileName. If their length differs from the expected size, the user confirms a download
     * first, except for audio.
     */
    private void showReadDataDialog(final DataItem item,final int downloadType,final View v) {
        Log.w(TAG, "showReadDataDialog  DataItem--" + item.toString());
        String id_text = item.getId();
        String text = item.getFileName();
        if(!item.isComMeg()){
        	readData(item, new File(text), v);
        	return;
        }
        File target = new File(mPath, id_text + "_" + text);
        int fileSize = item.getFileSize();
        Log.w(TAG, "showReadDataDialog  fileSize--" + fileSize + "  target.length()" + target.length());
        if (fileSize != target.length() && item.getType() != TYPE_AUDIO) {
            ESDialog dialog = new ESDialog(this);
            dialog.setTitle(R.string.setupwizard_dialog_prompt);
            // fileSize is divided as an int before it becomes a float. Example: 1500 bytes gives
            // 1.0KB, and 5,242,880 bytes gives 5120.0, which is over 1024 and shows as 5.0MB.
            float currentSize = fileSize/1024;// 将文件大小化为KB
            if (currentSize > 1024) {// 再大一级
                dialog.setMessage(getString(R.string.confirm_to_open, currentSize / 1024 + "MB"));
            }else {
                dialog.setMessage(getString(R.string.confirm_to_open, currentSize + "KB"));
            }
            dialog.setImage(R.drawable.es_dialog_confirm);
            dialog.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadFile(item,downloadType, v);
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
            loadFile(item,downloadType, v);
        }
    }
    
    /**
     * Uses the local copy when its length equals fileSize. Otherwise it downloads with
     * ReadProgressBarAsyncTask, which then reads or writes as downloadType says.
     */
    private void loadFile(final DataItem item, final int downloadType, final View view){
        Log.w(TAG, "loadFile DataItem--" + item.toString() + "  downType--" + downloadType);
        String id_text = item.getId();
        String text = item.getFileName();
        int fileSize = item.getFileSize();// 文件大小
        final File target = new File(mPath, id_text + "_" + text);// 本地文件
        // A name with .. segments or links that resolves outside the chat folder is refused before
        // anything is read or written.
        if (!isInChatFolder(target)) {
            displayToast(getString(R.string.file_download_fail));
            return;
        }
        
        // A missing file has length 0, so it counts as complete only when fileSize is also 0.
        Log.w(TAG, "loadFile  fileSize--" + fileSize + "  target.length()--" + target.length());
        // 本地文件完整则不下载
        if (fileSize == target.length()) {
        	if(downloadType == DOWNLOAD_WRITE){// 写入参数
                showMessageDialog(id_text + "_" + text);
        	}else{// 仅读
        		readData(item, target, view);
        	}
        	return;
        }
        
        // 先判断网络可用性
        if(!CommonUtil.isConnectAvailable(ChatV2Activity.this)){
            displayToast(getString(R.string.common_network_unavailable));
            return;
        }

        // 如果本地不存在，去服务器下
        ESDialog progressBar = new ESDialog(this);
        progressBar.setDialogMode(1);
        progressBar.setTitle(R.string.setupwizard_dialog_prompt);
        progressBar.setMessage(R.string.onlinehelp_download_file);
        progressBar.setCancelable(false);
        AsyncTask<Integer, Integer, String> asyncTask = new ReadProgressBarAsyncTask(progressBar, target, item, downloadType, view);
        asyncTask.execute(Integer.valueOf(TIME_OUT));
    }

    /**
     * 判断文件是否位于当前聊天文件夹内
     */
    private boolean isInChatFolder(File file) {
        // Both paths are canonical, so links and .. are resolved. The separator is appended so
        // that a sibling like u2x does not pass as inside u2.
        try {
            String base = new File(mPath).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 根据消息类型打开文件
     */
    private void readData(DataItem item, File file, View view) {
        Log.w(TAG, "readData item--" + item.toString() + "  File--" + file);
        int type = item.getType();
        // A null file falls back to id_fileName in the chat folder.
        if (file == null) {
            file = new File(mPath, item.getId() + "_" + item.getFileName());
        }
        boolean comMsg = item.isComMeg();
        switch (type) {
            case TYPE_AUDIO:
                // 播放录音
                mMediaPlayer.release();
                // The old player is released and replaced on every tap, so starting a clip stops
                // the one playing.
                mMediaPlayer = new MediaPlayer();
                try {
                    if (!file.exists()) {
                        displayToast(getString(R.string.osc_file_not_exist));
                        return;
                    }
                    mMediaPlayer.setDataSource(file.getPath());
                    mMediaPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // A prepare failure is caught above, and playback is not started.
                mMediaPlayer.start();
                ((TextView) view.findViewById(R.id.tv_chatcontent)).setText(getText(R.string.record_playing));
                // On completion, notifyDataSetChanged redraws the rows, which puts the stored text
                // back in place of the playing label.
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                        mAdapter.notifyDataSetChanged();
                    }
                });
                break;
            case TYPE_PARAMETER:
            case TYPE_PAR_WITHOUT_ERROR:
            case TYPE_CHANGEDPAR:
                // Parameter files open in ParErrPagerV2 with the path, the type code and whether
                // the file was received.
                Intent paramIntent = new Intent(this, ParErrPagerV2.class);
                paramIntent.putExtra("path", file.getPath());
                paramIntent.putExtra("type", type);
                paramIntent.putExtra("comMsg", comMsg);
                startActivity(paramIntent);
                break;
            case TYPE_IMAGE:
                try {
                    startActivity(getImageIntent(file));
                } catch (ActivityNotFoundException e) {
                    displayToast(getString(R.string.open_file_error));
                }
                break;
            case TYPE_VIDEO:
                Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                // From API 24 the grant flags let the viewer app read the Uri that
                // FileUtils.getUri returns.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    videoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    videoIntent.addCategory(Intent.CATEGORY_DEFAULT);
                }
                videoIntent.setDataAndType(FileUtils.getUri(this, file), "video/mp4");
                try {
                    startActivity(videoIntent);
                } catch (ActivityNotFoundException e) {
                    displayToast(getString(R.string.open_file_error));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds the grant flags and a new task flag on every API level, then sets the Uri from
     * FileUtils.getUri with an image MIME type.
     */
    private Intent getImageIntent(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(FileUtils.getUri(this, file), "image/*");
        return intent;
    }

    // 下载文件
    class ReadProgressBarAsyncTask extends AsyncTask<Integer, Integer, String> {

        /**
         * Downloads a received file into the chat folder, with a cancel button and percentage
         * progress. The item's id, size, type and name are copied at construction.
         */
        private final ESDialog progressBar;// 对象
        private final File file;// 目标文件名
        private final long fileSize;// 总大小
        private final String id;// 编号
        private final int type;
        private final String fileName;// 文件名
        private final DataItem item;
        private final boolean comMsg;// 是否是收到的信息
        private final int downType;// 1为读，2为读写
        private final View v;// 点击事件的View对象

        // 初始化
        public ReadProgressBarAsyncTask(ESDialog progressBar, File file, DataItem item, int downType, View v) {
            super();
            this.progressBar = progressBar;
            this.id = item.getId();
            this.fileSize = item.getFileSize();
            this.type = item.getType();
            this.fileName = item.getFileName();
            this.comMsg = item.isComMeg();
            this.file = file;
            this.downType = downType;
        	this.item = item;
        	this.v = v;
        }

        @Override
        // 在执行实际的后台操作前，被UI 线程调用,初始化一些资源
        protected void onPreExecute() {
            // Cancel interrupts the download. AsyncTask then calls onCancelled instead of
            // onPostExecute, so no toast and no opening follow.
            progressBar.setNegativeButton(R.string.es_dlg_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ReadProgressBarAsyncTask.this.cancel(true);
                    dialog.dismiss();
                }
            });
            progressBar.show();
        }

        @Override
        // 后台执行下载
        protected String doInBackground(Integer... arg0) {
            return download();
        }

        @Override
        // result参数为doInBackground返回的结果，实际上是通过该方法把运算结果通知给UI线程了
        protected void onPostExecute(String isDoInBackgroundOver) {
            progressBar.dismiss();// 隐藏对话框
            // Only the exact string success continues. Null from an exception or a size mismatch
            // shows the failure toast.
            if (TextUtils.isEmpty(isDoInBackgroundOver) || !"success".equals(isDoInBackgroundOver)) {// 如果是取消或还没读完，都提示失败
                displayToast(getString(R.string.file_download_fail));
            } else {
            	if(downType == DOWNLOAD_WRITE){// 写入参数
                    if (CommonUtil.isBluetoothService(mBluetoothService)) {
                        // A status flag of 9 means the current lift state forbids writing
                        // parameters.
                        int flag = mElevatorStatusData.getLiftStatusFlagForParameterSetting(ChatV2Activity.this);
                        if(flag == 9){// 当前状态禁止写入参数
                            displayToast(getString(R.string.es_txt_forbidden));
                        }else{
                            mWaitDialog = new ESDialog(ChatV2Activity.this);
                            mWaitDialog.setIcon(R.drawable.es_dialog_icon);
                            mWaitDialog.setTitle(R.string.setupwizard_dialog_prompt);
                            mWaitDialog.setMessage(R.string.onlinehelp_download_file);
                            mWaitDialog.setImage(R.drawable.es_dialog_loading);
                            mWaitDialog.setIsAnimation(true);
                            mWaitDialog.show();

                            // The download was saved as id_fileName in the chat folder, which is
                            // the name readFile opens under mPath.
                            String readFileName = id + "_"+ fileName;// 文件名为 编号_文件名
                            new ReadFileThread(readFileName).start();
                        }
                    } else {
                        displayToast(getString(R.string.setting_not_connected));
                    }
            	}else{// 仅读
            		readData(item, file, v);
            	}
            }
        }

        @Override
        // 可以使用进度条增加用户体验度。此方法在主线程执行，用于显示任务执行的进度
        protected void onProgressUpdate(Integer... values) {
            int progressValue = values[0];
            progressBar.setProgress(progressValue);
        }

        // 真正的下载
        private String download() {
            String result = null;
            // GET to dataDownload!downloadById.action?id= plus the message id, with a 5-second
            // connect timeout.
            StringBuilder sb = new StringBuilder(getString(R.string.web_url));
            sb.append("dataDownload!downloadById.action?id=");
            sb.append(id);
            String surl = sb.toString();

            InputStream is = null;
            OutputStream os = null;
            try {
                // 组合URL
                URL url = new URL(surl);

                //开启连接
                HttpURLConnection httpURLConnection = (HttpURLConnection) url
                        .openConnection();
                //设置超时间为5秒
                httpURLConnection.setConnectTimeout(5 * 1000);
                //得到输入流
                is = httpURLConnection.getInputStream();

                os = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int len = 0;
                long total = 0;
                // Progress is 100 * total / fileSize. Example: 30,720 of 102,400 bytes gives 30. A
                // fileSize of 0 makes the division throw; the exception is caught and the result
                // stays null.
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                    total += len;
                    // 调用publishProgress公布进度,最后onProgressUpdate方法将被执行
                    publishProgress((int) (100 * total / fileSize));
                }
                os.flush();
                os.close();
                is.close();

                // Success needs the byte count to equal fileSize exactly, so a short or long body
                // fails.
                if(total != fileSize){
                    result = null;
                }else{
                    result = "success";
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                FileUtils.closeQuietly(is);
                FileUtils.closeQuietly(os);
            }
            return result;
        }

    }

    /**
     * 读取参数文件并写入的线程
     */
    class ReadFileThread extends Thread{

        /**
         * Name relative to mPath, in the form id_fileName. readFile runs on this thread, off the
         * UI thread.
         */
        String fileName;

        public ReadFileThread(String fileName){
            this.fileName = fileName;
        }

        @Override
        public void run() {
            super.run();
            readFile(fileName);
        }
    }

    /**
     * Parses a parameter file into mImportParameterList, then starts the write. Lines are read up
     * to ### or the end of the file. Blank lines are skipped, lines starting with F are
     * parameters, and other lines are ignored.
     */
    private void readFile(String fileName) {

            // 初始化或清空导入参数列表
            if (mImportParameterList == null) {
            	mImportParameterList = new ArrayList<Parameter>();
            } else {
            	mImportParameterList.clear();
            }

            String mUpLoadFile = fileName;
            FileReader fr = null;
            BufferedReader in = null;
            try {
                fr = new FileReader(mPath + mUpLoadFile);
                in = new BufferedReader(fr);
                Parameter p;
                String s;
                while (true) {
                    s = in.readLine();
                    if (s == null) {// 读到末尾
                        break;
                    }
                    if(s.equals("###")){
                        break;
                    }
                    if (s.length() == 0) {
                        continue;
                    }
                    // 行以逗号结尾说明参数不完整
                    if ((',') == s.charAt(s.length() - 1)) {
                        // Both readers are closed here because the method returns early. READ_FAIL
                        // is posted to the main thread, where it closes the wait dialog and shows
                        // a format error.
                        in.close();
                        fr.close();
                        // 参数未读完
                        mHandler.sendEmptyMessage(READ_FAIL);
                        return;
                    } else if ('F' == s.charAt(0)) {
                        // Fields are split by comma, with the code first. Two fields mean
                        // code,value as saveFile writes them. Longer lines carry the changed value
                        // in field 5. Example: F1,00FF gives value 00FF.
                        String result[] = s.split(",");
                        // The address comes from the parameter table row found by code, column 10,
                        // the same column the read step used.
                        p = new Parameter();
                        // result[0] 为代码，就通过它直接去找
                        p.address = ParamsDataUtil.getParDataByCode(result[0], BaseActivity.mAllParamsList)[10];
                        p.code = result[0];
                        // 含已改参数时使用已改参数
                        if (result.length > 2) {
                            p.defaultValue = result[5];// 使用已改参数
                        }else {
                            p.defaultValue = result[1];
                        }
                        mImportParameterList.add(p);
                    }
                }
                in.close();
                fr.close();
                // Runs on this background thread and queues the write commands.
                setupImportParameters();
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                displayToast(getString(R.string.pls_read_par_first));
                return;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                FileUtils.closeQuietly(in);
                FileUtils.closeQuietly(fr);
            }
        

    }

    class ProgressBarAsyncTask extends AsyncTask<Integer, Integer, String> {

        /**
         * Uploads a file as multipart/form-data with a cancellable progress dialog. The form
         * fields are prepared in onPreExecute and written before the file part.
         */
        private final ESDialog progressBar;// 对象
        private final File file;// 目标文件名
        private final HashMap<String, String> paramsMap;// 参数
        /**
         * Separates the parts; sendFile puts this same value into the Content-Type header.
         */
        private final String BOUNDARY = "---------------------------7da1983060510";//边界标识
        private final String PREFIX = "--";// 数据分段
        private final String LINEND = "\r\n";// 结束
        /**
         * Closing delimiter: two dashes, the boundary, two dashes, then CRLF.
         */
        private final String ENDLINE = PREFIX + BOUNDARY + PREFIX + LINEND;
        private byte[] buffer;// 发送的请求体
        private long totalLength;

        public ProgressBarAsyncTask(ESDialog progressBar,HashMap<String, String> map, File file) {
            super();
            this.progressBar = progressBar;
            this.paramsMap = map;
            this.file = file;
        }

        /**
         * 计算出请求的长度
         */
        private void setTotalLength(){

            // Sets the total used to scale progress: the file part header plus the file length,
            // plus the form fields, plus the closing line.
            int fileDataLength = 0;// 文件部分的长度
            StringBuilder sb = new StringBuilder();
            sb.append(PREFIX);
            sb.append(BOUNDARY);
            sb.append(LINEND);

            // 下面开始拼装
            String fileName = file.getName();
            // Decoding the name's default-charset bytes as ISO-8859-1 gives one char per byte, so
            // the length below counts the name in bytes.
            try {
            	// 解决文件名为中文的问题
            	fileName = new String(fileName.getBytes(), "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
            sb.append("Content-Disposition: form-data; name=\"file\"; "+"filename=\""+fileName+"\"" + LINEND);
            sb.append("Content-Type: application/octet-stream;"+ LINEND);
            sb.append(LINEND);
            sb.append(LINEND);
            long fileSize = file.length();
            fileDataLength = (int) (fileDataLength + sb.toString().length() + fileSize);

            sb = new StringBuilder();

            // 文件参数获取
            for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
                sb.append(PREFIX);
                sb.append(BOUNDARY);
                sb.append(LINEND);
                // 自带一个换行
                sb.append("Content-Disposition: form-data; name=\"" + entry.getKey()+ "\"" + LINEND);
                sb.append(LINEND);
                sb.append(entry.getValue());
                sb.append(LINEND);
            }
            // Each field becomes its own part: two dashes, the boundary, CRLF, a
            // Content-Disposition line, CRLF, the value, CRLF. sendFile writes this buffer first.
            buffer = sb.toString().getBytes();// 得到的文本结果
            totalLength = fileDataLength + buffer.length + ENDLINE.getBytes().length;
        }

        @Override
        // 在执行实际的后台操作前，被UI 线程调用,初始化一些资源
        protected void onPreExecute() {
            progressBar.setNegativeButton(R.string.es_dlg_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ProgressBarAsyncTask.this.cancel(true);
                    dialog.dismiss();
                }
            });
            progressBar.show();
            // Runs on the UI thread after the dialog shows, before doInBackground needs buffer and
            // totalLength.
            setTotalLength();// 计算总长度
        }

        @Override
        // 后台上传文件
        protected String doInBackground(Integer... arg0) {
        	// On a normal reply, the data object is stored with addToXML here, off the UI thread,
        	// and the reply string goes on to onPostExecute. Any exception yields null.
        	String result = null;
        	try {
        		result = sendFile(file);
        		if (OUT_OF_MEMORY.equals(result)) {
        			return result;
        		}
        		com.alibaba.fastjson.JSONObject jsb = JSON.parseObject(result);
                com.alibaba.fastjson.JSONObject json = jsb.getJSONObject("data");
        		addToXML(json);
            } catch (Exception e) {
                e.printStackTrace();
                progressBar.dismiss();
                result = null;
            }
        	
            return result;
        }

        @Override
        // result参数为doInBackground返回的结果，实际上是通过该方法把运算结果通知给UI线程了
        protected void onPostExecute(String result) {
            Log.w(TAG, "onPostExecute result--" + result);
            
            progressBar.dismiss();// 隐藏对话框
            // null means the send or parsing failed, and oom means the upload stream could not be
            // opened.
            if(result == null){
            	displayToast(getString(R.string.file_send_fail));
            } else if(OUT_OF_MEMORY.equals(result)){
            	displayToast(getString(R.string.file_out_of_memory_fail));
            } else {
                try {
                    com.alibaba.fastjson.JSONObject jsb = JSON.parseObject(result);
                    com.alibaba.fastjson.JSONObject data = jsb.getJSONObject("data");
                    String msg = jsb.getString("msg");
                    // msg holds a status code. The values 0 and -1 to -5 each have their own
                    // toast; any other value counts as success and shows the returned file size.
                    if(msg.equals("0")){
                        displayToast(getString(R.string.msg_0));
                    }else if(msg.equals("-1")){
                    	displayToast(getString(R.string.msg_1));
                    }else if(msg.equals("-2")){
                    	displayToast(getString(R.string.msg_2));
                    }else if(msg.equals("-3")){
                    	displayToast(getString(R.string.msg_3));
                    }else if(msg.equals("-4")){
                    	displayToast(getString(R.string.msg_4));
                    }else if(msg.equals("-5")){
                    	displayToast(getString(R.string.msg_5));
                    }else{
                        displayToast(getString(R.string.msg_ok) + formatFileSize(data.getIntValue("fileSize")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                	displayToast(getString(R.string.file_send_fail));
                }
            }
            // Reloads from storage on every result handled here, so a stored upload shows up even
            // if its toast reported a problem.
            refreshChatHistory(false);
        }

        @Override
        // 可以使用进度条增加用户体验度。此方法在主线程执行，用于显示任务执行的进度
        protected void onProgressUpdate(Integer... values) {
            int progressValue = values[0];
            progressBar.setProgress(progressValue);
        }

        /**
         * Writes the form fields, the file part header, the file in 4096-byte chunks, CRLF and the
         * closing line. Then it sets 10-second timeouts and reads the body as UTF-8 when the
         * response code is 200; other codes read no body.
         */
        private String sendFile(File file) throws IOException {
        	Log.w(TAG, "sendFile --" + file.getAbsolutePath() + "提交参数--" + paramsMap.keySet());

            StringBuilder sb = new StringBuilder(getString(R.string.web_url));
            sb.append("v2/chatUpload!fileMessage.action");
            String surl = sb.toString();
            URL url = new URL(surl);
            
            
            // 开启http连接
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setDoInput(true);// 允许输入输出流
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches(false);// 不允许使用缓存
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            httpURLConnection.setRequestProperty("Content-Type","multipart/form-data; boundary="+BOUNDARY
            );
            httpURLConnection.setRequestProperty("Accept","Accept: image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*"
            );

            OutputStream outputSteam = null;
            // Only OutOfMemoryError is caught here. The connection is closed and the oom marker
            // returned; IOException goes to the caller.
            try {
                // 得到httpURLConnection的输出流
                outputSteam = httpURLConnection.getOutputStream();
			} catch (java.lang.OutOfMemoryError e) {
                httpURLConnection.disconnect();
				e.printStackTrace();
                return OUT_OF_MEMORY;
			} 
            
            DataOutputStream outputStream = new DataOutputStream(outputSteam);
            // 先写入参数部分
            outputStream.write(buffer);
            StringBuilder sb1 = new StringBuilder();
            sb1.append(PREFIX);
            sb1.append(BOUNDARY);
            sb1.append(LINEND);

            String fileName = file.getName();
            // 上传filename的文件名
            sb1.append("Content-Disposition: form-data; name=\"file\"; "
                    + "filename=\"" + fileName + "\"" + "; regInfo.id=\""+ paramsMap.get("id")+"\""
                    + "; regInfo.token=\""+ paramsMap.get("token")+ "\"; toUserId=\"" + paramsMap.get("toUserId")+"\""
                    + "; type=\"" + paramsMap.get("type") + "\"; appVersion=\"" + paramsMap.get("appVersion")+"\""
                    + "; phoneType=\"" + paramsMap.get("phoneType") + "\""
                        + "; " + LINEND);
            sb1.append("Content-Type: application/octet-stream;"+ LINEND);
            sb1.append(LINEND);
            String firstPack = sb1.toString();
            // 写入文件头
            outputStream.write(firstPack.getBytes());

            // 分块写入文件内容
            InputStream mFileInputStream = new FileInputStream(file);
            long fileDataLength = 0;
            byte[] mBuffer = new byte[4096];
            int mLength = 0;
            try {
                // Progress divides by totalLength, which also counts headers and fields. So it
                // stays below 100 until the final publishProgress(100).
                while ((mLength = mFileInputStream.read(mBuffer)) != -1) {
                    outputStream.write(mBuffer, 0, mLength);
                    // 添加数据总和，因为每次读不一样
                    fileDataLength += mLength;
                    // 调用publishProgress公布进度,最后onProgressUpdate方法将被执行
                    publishProgress((int) (100 * fileDataLength / totalLength));
                }
            } finally {
                mFileInputStream.close();
            }
            // 文件内容后的换行
            byte[] mEndReadDatatemp = "\r\n".getBytes();
            outputStream.write(mEndReadDatatemp);
            byte[] mOutBuffer2 = ENDLINE.getBytes();// 文件尾部
            outputStream.write(mOutBuffer2);
            outputStream.flush();
            outputStream.close();

            // 设置服务器响应
            httpURLConnection.setConnectTimeout(10 * 1000);
            httpURLConnection.setReadTimeout(10 * 1000);
            // 得到响应码
            int response = httpURLConnection.getResponseCode();
            
            InputStream in = httpURLConnection.getInputStream();
            StringBuilder sb2 = new StringBuilder();
            
            if(response == HttpURLConnection.HTTP_OK){
            	BufferedReader reader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
            	String line = "";
            	while ((line = reader.readLine()) != null) {
            		sb2.append(line);
            	}
            }
            
            httpURLConnection.disconnect();
            publishProgress(100);
            
            Log.w(TAG, "sendFile 回复--" + sb2.toString());
            return sb2.toString();
        }

    }
    
    
    class AddToXmlTask extends AsyncTask<JSONObject, Integer, String> {
        
        /**
         * Stores a sent text message's server record off the UI thread, then reloads page 1 on the
         * UI thread in onPostExecute.
         */
        private JSONObject addToXmlData;

        public AddToXmlTask(JSONObject json2){
            addToXmlData = json2;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(JSONObject... params) {
            addToXML(addToXmlData);
            
            String result = "执行完毕";
            Log.w(TAG, result+ "--" + addToXmlData.toString());
            return result;
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // 刷新聊天列表
            mPageIndex = 1;
            refreshChatHistory(false);
        }
    }

    /**
     * 导入参数任务显示进度，显示提示框
     */
    private Handler mProgressHandler = new Handler(){
        // Import progress codes: 1 (done) and 4 (paused) also stop all queued commands; 2, 3 and 5
        // only close the dialog and show a toast. Any other code is ignored.
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:   // 设置成功
                    mWaitDialog.dismiss();
                    stopAllCommand();
                    displayToast(getString(R.string.es_txt_import_param_success));
                    break;
                case 4:   // 导入暂停
                    mWaitDialog.dismiss();
                    stopAllCommand();
                    displayToast(getString(R.string.es_txt_import_param_suspend));
                    break;
                case 3:
                    mWaitDialog.dismiss();
                    displayToast(getString(R.string.es_txt_exprot_time_out));
                    break;
                case 2:
                    mWaitDialog.dismiss();
                    displayToast(getString(R.string.es_txt_exprot_param_failure_sd_ua));
                    break;
                case 5: // 取消导入或设置失败
                    mWaitDialog.dismiss();
                    displayToast(getString(R.string.es_txt_import_param_failure));
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * File picked in the local parameter file dialog, relative to the export folder.
     */
    String mImportFileName = null;

    /**
     * Runs on ReadFileThread. An empty list only closes the wait dialog. Otherwise queued commands
     * are stopped, and one write command is sent per parameter, tagged with its index in
     * mImportParameterList.
     */
    private void setupImportParameters() {
        // 如果mImportParameterList为空，直接退出。
        if (mImportParameterList == null || mImportParameterList.size() == 0) {
            mWaitDialog.dismiss();
        } else {
            // 检查蓝牙连接状态
            if (mBluetoothService == null) {
                mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
            }

            stopAllCommand();

            int i;
            Parameter p;
            char[] c;
            byte[] dataCode;
            byte[] data;
            for (i = 0; i < mImportParameterList.size(); i++) {
                p = mImportParameterList.get(i);
                Log.e("sky","index:" + i+"p.address:" + p.address+"p.code:" + p.code);
                // 地址高低字节调换
                c = p.address.toCharArray();
                // Same low-byte-first address as the read step, followed by the value bytes.
                // Example: address 1234 with value 00FF gives {0x34, 0x12, 0x00, 0xFF}.
                dataCode = DataUtil.convertHEXString2bytes((new StringBuffer()).append(c[2]).append(c[3]).append(c[0]).append(c[1]).toString());
                data = DataUtil.convertHEXString2bytes(p.defaultValue);
                data = mergerBytes(dataCode, data);// 合并data和code

                // 依次发送数据
                sendImportWriteParametersCommand(data, mProgressHandler, i);
            }

        }
    }

    /**
     * A missing or disconnected service shows a toast and skips just this parameter; the caller's
     * loop goes on with the next one.
     */
    private void sendImportWriteParametersCommand(byte[] data, Handler mHandle, int index){
        if (mBluetoothService == null) {
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        }
        // 如果蓝牙服务不可用则直接返回
        if (mBluetoothService == null || !mBluetoothService.isConnected()){//蓝牙未连接
            displayToast(getString(R.string.es_dlg_connect_fail));
            return;
        }
        ImportParametersCommand setParCommand = new ImportParametersCommand(data, mHandle, mImportParameterList, index);
        // 蓝牙发送写入命令
        mBluetoothService.sendCommand(setParCommand);
    }
    
    /**
     * Returns a new array of a followed by b; neither input is changed.
     */
    private byte[] mergerBytes(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
    
    /**
     * 音量标尺
     */
    private int getAmplitude() {
        // 这里一定要有较非0判断，否则重复划线
        if (recordInstance != null) {
            return (int) (Math.random() * 10000);
        } else {
            // With no capture running, the level is 0, which resets the recording image.
            return 0;
        }
    }


    /**
     * Main-thread handler shared by the recording UI, the parameter read and readFile. Its codes
     * are the what-constants declared above, and TYPE_PARAMETER arrives here as PARAMETER_SAVED.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TIME_OUT:
                    showToasts(TIME_OUT);
                    break;
                case NICKNAME_EMPTY:
                    showToasts(NICKNAME_EMPTY);
                    break;
                case PARAMETER_SAVED:
                    // Fault records are read only if Bluetooth is still connected once all
                    // parameters are in.
                    if(mBluetoothService == null || (mBluetoothService != null && !mBluetoothService.isConnected())){
                        displayToast(getString(R.string.welcome_bluetooth_reconnect));
                    }else{
                         refreshHistoryRecord();
                    }
                    break;
                case SHOW_VOICE_AMPLITUDE:
                    // 改变音量标尺
                    updateAmpDisplay(getAmplitude());
                    // Reschedules itself, so the level updates about three times a second until
                    // DISMISS_VOICE_AMPLITUDE removes the pending message.
                    this.sendEmptyMessageDelayed(SHOW_VOICE_AMPLITUDE, 300);
                    break;
                case DISMISS_VOICE_AMPLITUDE:
                    // 关闭音量标尺
                    isRecording = false;
                    this.removeMessages(SHOW_VOICE_AMPLITUDE);
                    // 发送语音
                    if(isRecordSuccess){
                        // Uploaded as type 0, TYPE_AUDIO, from the file that startRecord named.
                        upLoadFile(mPath + mAudioName, TYPE_AUDIO);
                    }
                    break;
                case READ_FAIL:
                    mWaitDialog.dismiss();
                    displayToast(getString(R.string.format_error));
                default:
                    break;
            }

        }
    };

    private void updateAmpDisplay(int amplitude) {
        // The amplitude becomes the drawable level of the recording image.
        mIvRecording.setImageLevel(amplitude);
    }


    /**
     * Writes the read parameters and fault records to a timestamp_parameter.bpb file in the chat
     * folder and uploads it as TYPE_PARAMETER. The file holds one code,hexvalue line per
     * parameter, then a ### line, then the raw elevator records and then the drive records.
     * readFile stops at ###, so only parameter lines are imported.
     */
    private void saveFile() {
        File file = new File(mPath);
        file.isDirectory();
        if (!file.exists()) {
            // mkdirs also creates missing parent folders, unlike the mkdir calls in the capture
            // paths.
            file.mkdirs();
        }
        File targetFile = new File(mPath + System.currentTimeMillis() + "_parameter.bpb");
        FileWriter fw = null;
        try {
            if (targetFile.exists()) {
                targetFile.delete();
            }
            targetFile.createNewFile();

            fw = new FileWriter(targetFile);
            Parameter p;
            for (int i = 0; i < mParams.size(); i++) {
                p = mParams.get(i);
                fw.write(p.code + "," + p.defaultValue + "\n");
            }

            fw.write("###" + "\n");

            for (TroubleRecord troubleRecord : mElevatorTroubles) {
                fw.write(((ElevatorTroubleRecord) troubleRecord).getRawDataStr() + "\n");
            }

            for (TroubleRecord troubleRecord : mDriverTroubles) {
                fw.write(((DriverTroubleRecord) troubleRecord).getRawDataStr() + "\n");
            }
            fw.close();
            upLoadFile(targetFile.getPath(), TYPE_PARAMETER);// 类型1为参数
            dismissReadDataDialog();
        } catch (IOException e1) {
            FileUtils.closeQuietly(fw);
        	dismissReadDataDialog();
            displayToast(getString(R.string.setupwizard_text_uploadfailure));
            e1.printStackTrace();
            // On a write error, the partial file is deleted, so no incomplete file stays in the
            // chat folder.
            if (targetFile.exists()) {
                targetFile.delete(); // 失败时删除文件

            }
        }
    }


    /**
     * Confirms writing the parameters of a file that is already complete locally. The same
     * Bluetooth and status checks as after a download run before ReadFileThread starts.
     * mUpLoadFile is id_fileName relative to mPath.
     */
    private void showMessageDialog(final String mUpLoadFile) {

        Log.w(TAG, "showMessageDialog fileName--" + mUpLoadFile);
        ESDialog dialog = new ESDialog(ChatV2Activity.this);
        dialog.setTitle(R.string.setupwizard_dialog_prompt);

        dialog.setMessage(R.string.help_import_par);

        dialog.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (CommonUtil.isBluetoothService(mBluetoothService)) {
                    int flag = mElevatorStatusData.getLiftStatusFlagForParameterSetting(ChatV2Activity.this);
                    Log.w(TAG, "showMessageDialog flag--" + flag);
                    if(flag == 9){// 当前状态禁止写入参数
                        displayToast(getString(R.string.es_txt_forbidden));
                    }else{
                        mWaitDialog = new ESDialog(ChatV2Activity.this);
                        mWaitDialog.setIcon(R.drawable.es_dialog_icon);
                        mWaitDialog.setTitle(R.string.setupwizard_dialog_prompt);
                        mWaitDialog.setMessage(R.string.onlinehelp_download_file);
                        mWaitDialog.setImage(R.drawable.es_dialog_loading);
                        mWaitDialog.setIsAnimation(true);
                        mWaitDialog.show();
                        new ReadFileThread(mUpLoadFile).start();
                    }
                } else {
                    displayToast(getString(R.string.setting_not_connected));
                }
            }
        });
        dialog.setNeutralButton(R.string.setting_btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        dialog.show();
    }


    /**
     * Cached views of one row. ivStatus is looked up only for sent rows and stays null for
     * received ones.
     */
    static class ViewHolder {
        public TextView tvContent, tvTime, tvVersion;
        public RelativeLayout rlContent;
        public ImageView ivType, ivStatus;
        public boolean isComMsg = true;

    }

    /**
     * Adapter over the chat rows that is also the list's scroll listener. Received rows use the
     * left layout and sent rows the right one. Scrolling to the top with at least 20 rows loads
     * one more page.
     */
    class ChatMsgViewAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

        private final List<DataItem> coll;
        private final LayoutInflater mInflater;

        int IMVT_COM_MSG = 0;
        int IMVT_TO_MSG = 1;
        int firstVisibleItem = 0;

        public ChatMsgViewAdapter(Context context, List<DataItem> coll) {
            super();
            this.coll = coll;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return coll.size();
        }

        @Override
        public Object getItem(int position) {
            return coll.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Two view types split by direction mean a recycled view always has its direction's
         * layout, so ivStatus exists whenever a sent row is bound.
         */
        @Override
        public int getItemViewType(int position) {
            DataItem entity = coll.get(position);

            if (entity.isComMeg()) {
                return IMVT_COM_MSG;
            } else {
                return IMVT_TO_MSG;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {

            final DataItem entity = coll.get(position);
            boolean isComMsg = entity.isComMeg();

            final ViewHolder vHolder;
            if (convertView == null) {
                vHolder = new ViewHolder();
                if (isComMsg) {
                    convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);
                } else {
                    convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
                    vHolder.ivStatus = (ImageView) convertView.findViewById(R.id.iv_status);
                }
                vHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
                vHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                vHolder.rlContent = (RelativeLayout) convertView.findViewById(R.id.rl_content);
                vHolder.ivType = (ImageView) convertView.findViewById(R.id.iv_type);
                vHolder.tvVersion = (TextView) convertView.findViewById(R.id.version);
                convertView.setTag(vHolder);
            } else {
                vHolder = (ViewHolder) convertView.getTag();
            }
            
            // 正在发送或发送失败icon是否可见
            if(!isComMsg){
                // For sent rows, status 1 hides the icon, 0 shows the sending icon, and -1 shows
                // the failed icon and turns it into a resend button.
                if(entity.getStatus() == 1){
                	vHolder.ivStatus.setVisibility(View.GONE);
                }else if(entity.getStatus() == 0){
                	vHolder.ivStatus.setVisibility(View.VISIBLE);
                	vHolder.ivStatus.setBackgroundResource(R.drawable.msg_state_sending);
                }else if(entity.getStatus() == -1){
                	vHolder.ivStatus.setVisibility(View.VISIBLE);
                	vHolder.ivStatus.setBackgroundResource(R.drawable.msg_state_failed);
                	// 重新发送
                	vHolder.ivStatus.setOnClickListener(new View.OnClickListener() {
						// Resend goes through addItemToList with isResend true. That reuses and
						// resets the tapped row instead of adding a new one.
						@Override
						public void onClick(View v) {
							mResendItem = entity;
							sendTextMsg(entity.getText(), true);
						}
					});
                }
            }

            // The icon and the version line follow the type. Parameter rows show the phone type
            // plus the app version; other types clear that line.
            switch (entity.getType()) {
                case TYPE_AUDIO:
                	vHolder.tvVersion.setText("");
                	vHolder.ivType.setVisibility(View.VISIBLE);
                	vHolder.ivType.setBackgroundResource(R.drawable.iv_type_audio);
                	break;
                case TYPE_PAR_WITHOUT_ERROR:
                case TYPE_PARAMETER:
                	vHolder.tvVersion.setText(entity.getPhoneType() + entity.getVersion());
                	vHolder.ivType.setVisibility(View.VISIBLE);
                	vHolder.ivType.setBackgroundResource(R.drawable.iv_type_par);
                	break;
                case TYPE_IMAGE:
                	vHolder.tvVersion.setText("");
                	vHolder.ivType.setVisibility(View.VISIBLE);
                	vHolder.ivType.setBackgroundResource(R.drawable.iv_type_pic);
                	break;
                case TYPE_VIDEO:
                	vHolder.tvVersion.setText("");
                	vHolder.ivType.setVisibility(View.VISIBLE);
                	vHolder.ivType.setBackgroundResource(R.drawable.iv_type_video);
                	break;
                case TYPE_CHANGEDPAR: // 已改参数，版本在左下角的
                	vHolder.tvVersion.setText(entity.getPhoneType() + entity.getVersion());
                	vHolder.ivType.setVisibility(View.VISIBLE);
                	vHolder.ivType.setBackgroundResource(R.drawable.iv_type_par_changed);
                	break;
                case TYPE_TEXT:
                	vHolder.tvVersion.setText("");
                	vHolder.ivType.setVisibility(View.GONE);
                    break;
                
            }
            vHolder.isComMsg = isComMsg;
            vHolder.tvContent.setText(entity.getText());
            // A row shows its own time unless the row above has a later stored time, in which case
            // that time is shown. If either row has the just-now label, the row keeps its own
            // value. A parse error also keeps its own value.
            String arrivaDate = entity.getUpdateTime();
            if(position > 0){
                try {
                    DataItem earlierItem = coll.get(position - 1);
                    String earlierDate = earlierItem.getUpdateTime();
                    // 说明有一个为“刚才发送”也不比较了
                    if(StringUtils.isEquals(earlierDate, getString(R.string.chat_send_just_now)) || StringUtils.isEquals(entity.getUpdateTime(), getString(R.string.chat_send_just_now))){
                    	arrivaDate = entity.getUpdateTime();
                    }else{// 取较晚一条记录的日期
                        long earlierTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(earlierDate).getTime();
                        long arriveTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(entity.getUpdateTime()).getTime();
                        long duration = arriveTime - earlierTime;
                        if(duration < 0){// 上一条的日期比这条晚
                        	arrivaDate = earlierDate;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            vHolder.tvTime.setText(arrivaDate);

            // 长按选择转发或删除
            vHolder.rlContent.setTag(entity);
            // Long press offers forward or delete. Delete removes the stored record by id and
            // reloads with the current mPageIndex.
            vHolder.rlContent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v2) {
                    ESDialog dialog = new ESDialog(ChatV2Activity.this);
                    dialog.setTitle(R.string.please_choose_item);
                    dialog.setCancelable(true);
                    dialog.setSingleListItems(new String[]{getString(R.string.chat_forward), getString(R.string.feedback_delete)}, 0, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The row comes from the tag, which getView set to this row's entity
                            // when the view was last bound.
                            DataItem tag = (DataItem) v2.getTag();
                            Log.w(TAG, "getView  onLongClick 选择了--" + position + " entity--" + tag.toString());
                            if(position == 0){
                                // 获取转发的目标对象
                                forwardMsg(tag);
                            }
                            if(position == 1){
                                mMsgHandlerV2.delete(tag.getId());
                                refreshChatHistory(false);
                            }

                        }
                    });
                    dialog.show();
                    // Returning false does not consume the long press, so it can still reach other
                    // handlers.
                    return false;
                }
            });

            return convertView;
        }


		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Stored so that onScrollStateChanged knows whether the first row is visible when
			// scrolling stops.
			this.firstVisibleItem  = firstVisibleItem;
			Log.w(TAG, "getView onScroll firstVisibleItem--" + firstVisibleItem);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			final int chatSize = mAdapter.getCount();
			Log.w(TAG, "getView onScrollStateChanged--" + chatSize);
			// Fewer than 20 rows is a single page, so there is nothing older to load.
			if(chatSize < 20){
				return;
			}

			if(scrollState == SCROLL_STATE_IDLE){
				if(firstVisibleItem == 0){
					mPageIndex ++;
					Log.w(TAG, "onScrollStateChanged--" + mPageIndex + " " + (mPageIndex * 20 - mMsgHandlerV2.getDataLength()) + " " + mMsgHandlerV2.getDataLength());
					
					// maxPageIndex is the stored count divided by 20, rounded down. Example with
					// 45 stored rows: max is 2, so pages 2 and 3 load, and the step to 4 is undone
					// because 3 > 2.
					int maxPageIndex = mMsgHandlerV2.getDataLength() / 20;
					if(mPageIndex - 1 > maxPageIndex){
						mPageIndex--;
					}else{
						refreshChatHistory(true);
					}
				}
			}
		}
		
    }

    /**
     * 转发消息
     * @param entity
     */
    private void forwardMsg(final DataItem entity) {
        // Lists the contacts stored in the normal_persons_table preferences. Tapping one posts the
        // message id, this user and the target id to forwardMessage. The dialog closes at once,
        // and a toast reports the reply later. With no contacts nothing is shown.
        final JSONArray normalArray = getNormalArray();
        if (normalArray.size() > 0) {
            final String[] ids = new String[normalArray.size()], names = new String[normalArray.size()];

            for (int i = 0; i < normalArray.size(); i++) {
                names[i] = normalArray.getJSONObject(i).getString("name");
                ids[i] = normalArray.getJSONObject(i).getString("id");
            }

            // 对话框中的ListView
            ListView lv = new ListView(ChatV2Activity.this);
            // 让ListView的背景透明
            lv.setCacheColorHint(0);
            // 将联系人显示到ListView中
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ChatV2Activity.this, R.layout.dlg_list_item, names);
            lv.setAdapter(arrayAdapter);
            final ESDialog dialogAlert = new ESDialog(ChatV2Activity.this);
            dialogAlert.setTitle(
                    R.string.test_choose);
            dialogAlert.setView(lv);
            dialogAlert.setCancelable(true);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                	

                    Map<String, Object> map = httpUtilV2.getMapParams(ChatV2Activity.this);
                    map.put("id", entity.getId());
                    map.put("fromUserId", sp_regist_code.getString("id", ""));
                    map.put("toUserId", ids[position]);

                    Log.w(TAG, "forwardMsg 转发消息提交--" + map.toString());
                    final String url = getString(R.string.web_url) + "v2/chatUpload!forwardMessage.action";
                    mAQuery.ajax(url, map, org.json.JSONObject.class, new AjaxCallback<org.json.JSONObject>(){
                        @Override
                        public void callback(String url, org.json.JSONObject object,
                                             AjaxStatus status) {
                            Log.w(TAG, "forwardMsg 转发消息回复--" + object);
                            if(object != null){
                            	if(httpUtilV2.dealRespondCode(ChatV2Activity.this, object)){
                                    displayToast(getString(R.string.chat_forward_suc));
                            	}
                            }else {
                                displayToast(getString(R.string.chat_forward_failed_pls_retry));
                            }

                        }
                    });

                    dialogAlert.dismiss();
                }
            });
            dialogAlert.show();
        } else {
            Log.d("debug","联系人为空！！！！！！！！！！！！！！");
        }
    }
    
    /**
     * An empty or unparsable stored string yields an empty array, so callers can rely on size.
     */
    private JSONArray getNormalArray() {
		String objStr = getSharedPreferences("normal_persons_table", MODE_PRIVATE).getString("normal_persons", "");
		JSONArray array = new JSONArray();
		if(!TextUtils.isEmpty(objStr)){
			try {
				array = JSON.parseArray(objStr);
			} catch (Exception e) {
				e.printStackTrace();
				return array;
			}
		}
		Log.w(TAG, "getNormalArray   SP普通联系人--" + array.toString());
		return array;
	}
    
    /**
     * 获取未读消息
     */
	private JSONArray getUnreadArray() {
		// 未读消息队列
		JSONArray array = new JSONArray();
		// Missing or unparsable JSON gives an empty array, which removeUnreadNumberFromSP then
		// writes back.
		String unreadStr = sp_unread_msgs.getString("unread_msgs", "");
		if(!TextUtils.isEmpty(unreadStr)){
			try {
				array = JSON.parseArray(unreadStr);
			} catch (Exception e) {
				e.printStackTrace();
				return array;
			}
		}
		Log.w(TAG, "getUnreadArray   SP未读消息--" + array.toString());
		return array;
	}
	
	/**
	 * 显示提示
	 * @param exportIndex
	 */
	private void showToasts(int exportIndex) {
		
		// Only TIME_OUT and NICKNAME_EMPTY have toasts; other codes do nothing.
		switch (exportIndex) {
		case TIME_OUT:
			displayToast(getString(R.string.es_txt_exprot_time_out));// 超时
			break;

		case NICKNAME_EMPTY:
			displayToast(getString(R.string.please_input_nickname));// 昵称不能为空
			break;

		default:
			break;
		}

	}
	
	/**
	 * 隐藏加载对话框
	 */
    private void dismissReadDataDialog(){
        // The dialog is null until a parameter read first opens it, so the fault and save paths
        // can call this in any state.
        if(dialogImageWaiting != null){
            dialogImageWaiting.dismiss();
        }
    }
    
    /**
     * 消息管理广播接收机
     */
    public class MessageReceiver extends BroadcastReceiver {
        public MessageReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.w(TAG, "MessageReceiver 收到消息--" + intent.getAction());
            // Only the message-received action is parsed: extras is a JSON string, and its ID
            // field is read and logged.
            if ("com.talnoria.expertsystem.mobile.MESSAGE_RECEIVED_ACTION".equals(intent.getAction())) {
                JSONObject extraJson = JSON.parseObject(intent.getStringExtra("extras"));
                String id = extraJson.getString("ID");
                Log.w(TAG, "MessageReceiver extraJson--" + extraJson.toString());
            }
        }
    }
    
    /**
     * 动态计算文件大小,换算单位（KB,MB,GB）
     * 
     * @param size
     * @return
     */
    public String formatFileSize(long size) {
        // Units step by 1024 and show two decimals. Example: 512 gives 512.00B, 1536 gives 1.50K,
        // and 2,621,440 gives 2.50M. Zero or negative sizes give 0B.
        DecimalFormat format = new DecimalFormat("#.00");
        String formatStr = "0B";
        if (size <= 0) {
            formatStr = "0B";
        } else if (size < 1024) {
            formatStr = format.format((double) size) + "B";
        } else if (size < 1024 * 1024) {
            formatStr = format.format((double) size / 1024) + "K";
        } else if (size < 1024 * 1024 * 1024) {
            formatStr = format.format((double) size / (1024 * 1024)) + "M";
        } else {
            formatStr = format.format((double) size / (1024 * 1024 * 1024)) + "G";
        }
        return formatStr;
    }
    
    protected int getIntFromNum(long num, int index) {
		// Returns 1 if bit index of num is set. The mask is narrowed to a byte, then widened to
		// long. For num 5 (binary 101), index 2 gives 1 and index 1 gives 0. Index 7 becomes -128,
		// and widening it sets every bit from 7 upward.
		if(0 != (num & (byte) (1 << index))) {
			return 1;
		} else {
			return 0;
		}
	}

}
