/*
 * Runs a chat screen with one contact, whose number and display name come from the "value" extra
 * in the form "number-name". Text goes out through an AQuery POST. Images, video, AAC voice clips
 * and parameter files go out through ProgressBarAsyncTask, which first posts a check request and
 * then a multipart upload. Each server reply is stored by addToXML into mMsgHandler, and
 * refreshChatHistory reloads mDataArrays from that store for the adapter. Sending parameters reads
 * every setting over Bluetooth into mParams, then fault records into two lists, and saveFile
 * writes both to a .bpb file before uploading it. Importing works the other way: ReadFileThread
 * parses a downloaded file and setupImportParameters writes its values back to the board.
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
import android.graphics.Color;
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
import android.provider.Settings;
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
import com.talnoria.expertsystem.mobile.common.FilePath;
import com.talnoria.expertsystem.mobile.common.ParamsDataUtil;
import com.talnoria.expertsystem.mobile.common.util.FileUtils;
import com.talnoria.expertsystem.mobile.common.util.PermissionUtil;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Marker that post returns when opening the request body throws OutOfMemoryError.
     * onPostExecute compares the result against it before any JSON parsing, so it shows its own
     * toast instead of the generic failure.
     */
    private static final String OUT_OF_MEMORY = "oom";


    /**
     * Message type codes. They go to the server as the "type" form field, and the same numbers
     * come back in each reply's "type". They pick the row icon in getView and the action in
     * readData, so they must match the server's values.
     */
    private static final int TYPE_AUDIO = 0;
    private static final int TYPE_PARAMETER = 1;


    /**
     * Type used when uploading a parameter file chosen from the local export folder, as opposed to
     * TYPE_PARAMETER, which is the file built by saveFile with fault records appended.
     */
    private static final int TYPE_PAR_WITHOUT_ERROR = 2;
    private static final int TYPE_IMAGE = 3;
    private static final int TYPE_VIDEO = 4;
    /**
     * Type for a changed parameter copy (a file named id_name_f) uploaded from the per-item menu.
     * Incoming items of this type get the view and write-to-board menu.
     */
    private static final int TYPE_CHANGEDPAR = 8;
    /**
     * Text message type. send() puts the literal "9" in its form, so changing this value alone
     * would not change what send() posts.
     */
    public static final int TYPE_TEXT = 9;
    /**
     * Request code for catchCamera's IMAGE_CAPTURE intent. onActivityResult then uploads the file
     * behind mUri. It must differ from the other request codes, 0, 2, 3 and 4.
     */
    private static final int RESULT_LOAD_GAMERA = 1;
    private ChatMsgViewAdapter mAdapter;
    /**
     * Rows shown by the list. The adapter keeps the reference it was built with in initData, and
     * mMsgHandler.list is passed this list on every reload.
     */
    private List<DataItem> mDataArrays = new ArrayList<DataItem>();
    private ImageButton mIbMore;
    private Button mBtnSend;
    private EditText mEditTextContent;
    private Button mBtnBack;
    /**选择视频文件*/
    private static final int SELECT_VIDEO_REQUEST_CODE = 3;
    /**拍摄视频文件*/
    private static final int CAPTURE_VIDEO_REQUEST_CODE = 2;
    /**选择本地图像*/
    private static final int RESULT_LOAD_GALLERY = 0;
    /**拍摄图像*/
    private static final int CAPTURE_PIC_REQUEST_CODE = 4;

    private AQuery mAQuery;
    /**
     * Number of the contact on screen. It is sent as "phone" in every upload, send and check, and
     * it is matched against SENDER_PHONE in incoming pushes.
     */
    private String mSendToPhoneNum;
    /**
     * Page passed to mMsgHandler.list for the first load only. Later reloads use mPageIndex.
     */
    private final int mPageNum=1;

    /**
     * Holds the open contact's number while this screen exists. It is set in initView and cleared
     * in onDestroy.
     */
    public static String CHAT_NUM;
    private ChatActivity.MessageReceiver mMessageReceiver;
    /**
     * Raw "number-name" extra. Index 0 of split("-") is used as the number and index 1 as the
     * title. For example, "123-A" gives the folder .../chat/123/ and the title "A".
     */
    private String value;
    private static final  int PARAMETER_SAVED = 1;
    private static final int  NICKNAME_EMPTY = 2;

    /**
     * Per-contact download and recording folder. It ends in "/", so callers append file names
     * directly, as in mPath + mAudioName.
     */
    private  String mPath;
    /**
     * Path of the file most recently passed to upLoadFile. addToXML reads it as the file name of
     * the stored outgoing item, so it must be set before the upload task runs.
     */
    private String savedPath=null;
    private static final int  TIME_OUT= 0;
    /**
     * Index into mParams of the next parameter whose Bluetooth reply is expected. showChoiceDialog
     * resets it to 0 before a new read, and each ReadParamCommand callback advances it by one.
     */
    private int mParamIndex = 0;
    /**
     * Count of messages received by mTroubleHandler in the current fault-record read. saveFile
     * runs when it reaches MAX_TROUBLE_COUNT.
     */
    private int mCallbackCount = 0;
    public static final int MESSAGE_RECEIVE_ELEVATOR_TROUBLE_RECORD = 0;
    public static final int MESSAGE_RECEIVE_DRIVER_TROUBLE_RECORD = 1;
    /**
     * Number of fault-record handler messages after which saveFile runs. Null timeout messages
     * also count toward it until they reset it.
     */
    private static final int MAX_TROUBLE_COUNT          = 60;
    public static final int ELEVATOR_TROUBLE = 0;
    public static final int DRIVER_TROUBLE = 1;
    /**
     * Fault records collected by mTroubleHandler. refreshHistoryRecord replaces both lists before
     * each read, and saveFile writes them in elevator-then-driver order.
     */
    private ArrayList<TroubleRecord> mDriverTroubles;
    private ArrayList<TroubleRecord> mElevatorTroubles;
    /**
     * ANDROID_ID of this device, sent as "deviceId" with every request.
     */
    private String mDeviceId;
    /**
     * Waiting dialog opened by showReadDataDialog(). It is kept here so saveFile, the read timeout
     * and mTroubleHandler can close it through dismissReadDataDialog.
     */
    private ESDialog dialogImageWaiting;

    /**
     * Download modes: READ opens the file once it is on disk, and WRITE imports its values to the
     * board over Bluetooth.
     */
    private static final int DOWNLOAD_READ = 1;
    private static final int DOWNLOAD_WRITE = 2;
    /**
     * mHandler code sent by ReadFileThread when a parameter line ends with a comma. It closes the
     * wait dialog and shows a format error.
     */
    private static final int READ_FAIL = 10;

    /**
     * Set when a fault-record message arrives with no record. While it is true, every later
     * message resets mCallbackCount, so saveFile cannot run until refreshHistoryRecord clears it.
     */
    private boolean mTimeOut;
    /**
     * AudioRecord of the running recording thread. getAmplitude only checks it for null, and the
     * thread clears it on exit if no newer recorder has replaced it.
     */
    private AudioRecord recordInstance;
    //录音
    private Button mBtnTalk;
    private ListView mListView;
    private ImageView mIvRecording;
    private MediaRecorder mMediaRecorder;
    private LinearLayout mLLAmplitude;
    /**
     * Name of the current clip, built as start millis plus mAudioSuffix, for example
     * 1700000000000_audio.aac. It is used to delete a short clip or to upload a kept one.
     */
    private String mAudioName = "";
    private final String mAudioSuffix = "_audio.aac";
    /**
     * mHandler codes for the voice level display. SHOW reposts itself, and DISMISS stops it and
     * may upload the clip.
     */
    private static final int DISMISS_VOICE_AMPLITUDE = 4;
    private static final int SHOW_VOICE_AMPLITUDE = 5;
    /**
     * Wait dialog shown while parameters are written to the board. It is dismissed by
     * mProgressHandler, READ_FAIL or an empty import list.
     */
    private ESDialog mWaitDialog;
    /**
     * File Uri that catchCamera passes as EXTRA_OUTPUT. onActivityResult reads its path back after
     * the camera returns.
     */
    private Uri mUri;

    /**
     * 参数集合
     */
    private ArrayList<Parameter> mParams = null;

    /**
     * Player for voice clips. readData releases it and creates a fresh one for every clip, and
     * onDestroy releases it.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Set when the talk button is released. It is true only if the press lasted at least one
     * second, and DISMISS_VOICE_AMPLITUDE uploads the clip only then.
     */
    private boolean isRecordSuccess = false;

    private TextView mTvChatToName;
    private ImageButton mBtnModeVoice;
    private ImageButton mBtnModeMsg;
    /**
     * Rows per history page. The scroll paging and the selection arithmetic in refreshChatHistory
     * both use it.
     */
    private final int PAGE_SIZE = 20;

    /**
     * Number of history pages loaded. Scrolling to the top raises it, and a push from this contact
     * resets it to 1.
     */
    private int mPageIndex = 1;
    /**
     * Second player field, released and cleared only by stopPlaying.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Connection taken from the activity group when the screen is built. It may be null then, and
     * the import path fetches it again before use.
     */
    private BluetoothService mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
    private MsgHandler mMsgHandler;
    /**
     * Failed outgoing row chosen for retry. The failed-status icon sets it just before calling
     * send(text, true).
     */
    private DataItem mResendItem; // 待重发的消息
    /**
     * Parameters parsed from an import file. Each ImportParametersCommand receives the whole list
     * together with its own index.
     */
    private List<Parameter> mImportParameterList;
    /**
     * Export file picked in the local-file dialog. It is reset to null each time that dialog opens
     * and set only when a row is tapped.
     */
    String mImportFileName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        mAQuery = new AQuery(this);
        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getSharedPreferences("chat_history",MODE_PRIVATE);

        value = getIntent().getStringExtra("value");
        // The contact number from value becomes a folder under the chat directory. Every download,
        // photo and voice clip for this contact is placed there, and isInChatFolder checks paths
        // against it.
        mPath =  FilePath.SDCARD+"/电梯专家/chat/"+value.split("-")[0]+"/";
        //注册广播监听器
        registerMessageReceiver();

        // The device id is sent with every upload, text, forward and unread-list request.
        mDeviceId = Settings.Secure.getString(ChatActivity.this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        initView();
        // Must follow initView, because mSendToPhoneNum is first set there; initData in turn needs
        // mMsgHandler.
        mMsgHandler = new MsgHandler(mSendToPhoneNum);
        initData();
        mMediaPlayer = new MediaPlayer();
        // Opening the chat removes this contact from the stored unread list.
        removeUnreadNumberFromSP(value.split("-")[0]);
    }

    public void initView() {
        mTvChatToName = (TextView) findViewById(R.id.tv_chat_to_name);
        mTvChatToName.setText(value.split("-")[1]);
        // The same number is kept statically and in the instance field used by requests.
        CHAT_NUM = mSendToPhoneNum = value.split("-")[0];
        mListView = (ListView) findViewById(R.id.listview);
        mLLAmplitude = (LinearLayout) findViewById(R.id.ll_amplitude);
        mIvRecording = (ImageView) findViewById(R.id.ib_recording);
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
        // Swaps the "more" button and the send button: an empty box shows "more", and any text
        // shows "send".
        mEditTextContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(mEditTextContent.getText())) {
                    mIbMore.setVisibility(View.VISIBLE);
                    mBtnSend.setVisibility(View.INVISIBLE);
                } else {
                    mIbMore.setVisibility(View.INVISIBLE);
                    mBtnSend.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void initData() {
        // Loads the first page from the store into the list the adapter will wrap.
        mDataArrays = mMsgHandler.list(mPageNum,mDataArrays);
        mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
        mListView.setAdapter(mAdapter);
        // The adapter also listens to scrolling, which loads older pages when the top is reached.
        mListView.setOnScrollListener(mAdapter);
    }

    /**
     * With isAppend false it clears the rows, reloads page mPageIndex and scrolls to the end. With
     * isAppend true it keeps the rows, reloads and moves the selection. For example, with 45 rows
     * the selection goes to 45 % 20 = 5; with 40 rows the remainder is 0, so it goes to 20. With
     * fewer than 20 rows the position is left alone.
     */
    private void refreshChatHistory(boolean isAppend) {

        if(!isAppend)
        mDataArrays.clear();
        mDataArrays = mMsgHandler.list(mPageIndex,mDataArrays);
        mAdapter.notifyDataSetChanged();
        if(!isAppend)
        mListView.setSelection(mListView.getBottom());
        else {
            if(mDataArrays.size()<PAGE_SIZE)
                return;
            int selectionIndex = mDataArrays.size() % PAGE_SIZE;
            mListView.setSelection(selectionIndex == 0 ? PAGE_SIZE : selectionIndex);
        }
    }

    /**
     * Puts an outgoing row in the sending state (status 0) and scrolls to it. The returned item is
     * what send()'s callback marks -1 on failure.
     */
    private DataItem addItemToList(int type,String content,boolean isResend) {

        DataItem entity;
        // A retry reuses the tapped failed item instead of adding one, so it acts on that row.
        // Its type and status are reset to sending.
        if(isResend) {
            entity = mResendItem;
        } else {
            // A new row is local only: it is marked outgoing (comMeg false) and stamped "just
            // now". The server copy replaces it when a successful send reloads the history.
            entity = new DataItem();
            entity.setText(content);
            entity.setUpdateTime(getString(R.string.chat_send_just_now));
            entity.setComMeg(false);
            mDataArrays.add(entity);
        }
        entity.setType(type);
        entity.setStatus(0);
        mAdapter.notifyDataSetChanged();
        mListView.setSelection(mListView.getBottom());
        return entity;
    }


    /**
     * Registers for new-message pushes at the highest priority. onReceive handles only
     * MESSAGE_RECEIVED_ACTION, and onDestroy unregisters the receiver.
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new ChatActivity.MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction("com.talnoria.expertsystem.mobile.MESSAGE_RECEIVED_ACTION");
        filter.addAction("go_to_online_help");
        registerReceiver(mMessageReceiver, filter);
    }

    /**
     * Outgoing items open straight from fileName, which addToXML set to the local path that was
     * uploaded. Incoming items map to mPath/id_fileName. If that file's length differs from the
     * item's fileSize (missing or partial) and the item is not audio, the user is asked first,
     * with a size label. For example, 3,145,728 bytes gives 3072 KB, shown as 3.0MB. Audio goes
     * straight to loadFile.
     */
    private void showReadDataDialog(final DataItem data,final int downType,View view) {
        final String id = data.getId();
        final String fileName = data.getFileName();
        if(!data.isComMeg()){
            readData(data,new File(fileName),view);
            return ;
        }
        final File file = new File(mPath,id + "_"
                + fileName);
        final int fileSize = data.getFileSize();
        if (fileSize != file.length() && data.getType() != TYPE_AUDIO) {
            /** 提示是否确定下载读取 */
            ESDialog esDialog = new ESDialog(ChatActivity.this);
            esDialog.setTitle(R.string.setupwizard_dialog_prompt);

            // fileSize / 1024 is integer division before the float cast, so 1500 bytes shows as
            // 1.0KB.
            float sizeKB = ((float) (fileSize / 1024));
            if (sizeKB > 1024) {
                esDialog.setMessage(getString(R.string.confirm_to_open,
                        (sizeKB / 1024) + "MB"));
            } else {
                esDialog.setMessage(getString(R.string.confirm_to_open,
                        sizeKB + "KB"));
            }
            esDialog.setImage(R.drawable.es_dialog_confirm);
            esDialog.setPositiveButton(R.string.setting_btn_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                                loadFile(data,downType,view);
                        }
                    });

            esDialog.setNegativeButton(R.string.setting_btn_cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {

                            dialog.dismiss();
                        }
                    });
            esDialog.show();
        } else {
            loadFile(data,downType,view);
        }
    }

    /**
     * Checks that the target stays inside mPath, then acts at once if the local length already
     * equals fileSize. Otherwise it needs a network and starts ReadProgressBarAsyncTask with a
     * progress-mode dialog. A fileName containing "../" that resolves outside the folder is
     * refused with the download-failed toast.
     */
    private void loadFile(final DataItem data,final int downType,View view){
        final String id = data.getId();
        final String fileName = data.getFileName();
        final int fileSize = data.getFileSize();
        final File file = new File(mPath, id + "_"
                + fileName);
        if(!isInChatFolder(file)){
            displayToast(getString(R.string.file_download_fail));
            return;
        }
        // A complete local copy is reused. WRITE asks for confirmation before importing, and READ
        // opens the file.
        if(fileSize == file.length()){
            if(downType == DOWNLOAD_WRITE)
                showMessageDialog(id + "_" + fileName);
            else
                readData(data, file,view);
            return;
        }

        /**判断是否联网*/
        if(!CommonUtil.isConnectAvailable(this)){
            displayToast(getString(R.string.common_network_unavailable));
            return;
        }

        ESDialog progressbar = new ESDialog(ChatActivity.this);
        progressbar.setDialogMode(1);
        progressbar.setTitle(R.string.setupwizard_dialog_prompt);
        progressbar
                .setMessage(R.string.onlinehelp_download_file);
        progressbar.setCancelable(false);
        new ChatActivity.ReadProgressBarAsyncTask(progressbar, file,data,downType,view).execute(0);
    }

    /**
     * Downloads one chat item into a given file on a background thread and reports progress as a
     * percentage of the item's fileSize. On success it opens the file or imports it to the board,
     * depending on downType.
     */
    class ReadProgressBarAsyncTask extends AsyncTask<Integer, Integer, String> {

        private final ESDialog progressBar;
        private final DataItem item;
        private final int downType;
        private final View v;
        private final long fileSize;
        private final String id;
        private final int type;
        private final String fileName;
        private final boolean comMsg;
        private final File file;

        public ReadProgressBarAsyncTask(ESDialog progressBar,File file,DataItem item,int downType,View v) {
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
        protected String doInBackground(Integer... params) {
            return download();
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.dismiss();
            // Only an exact-length download counts as success. Any other result, including
            // cancellation or an exception, shows the download-failed toast.
            if (!TextUtils.isEmpty(result) && "success".equals(result)) {
                if(downType == DOWNLOAD_WRITE){
                    if(CommonUtil.isBluetoothService(mBluetoothService)){
                        // When the lift status flag reads 9, writing is refused with the forbidden
                        // toast before any command is sent.
                        if(mElevatorStatusData.getLiftStatusFlagForParameterSetting(ChatActivity.this) == 9){
                            displayToast(getString(R.string.es_txt_forbidden));
                            return;
                        }
                        mWaitDialog = new ESDialog(ChatActivity.this);
                        mWaitDialog.setIcon(R.drawable.es_dialog_icon);
                        mWaitDialog.setTitle(R.string.setupwizard_dialog_prompt);
                        mWaitDialog.setMessage(R.string.onlinehelp_download_file);
                        mWaitDialog.setImage(R.drawable.es_dialog_loading);
                        mWaitDialog.setIsAnimation(true);
                        mWaitDialog.show();

                        // The file is parsed and written on its own thread. mWaitDialog stays up
                        // until mProgressHandler or READ_FAIL dismisses it.
                        new ChatActivity.ReadFileThread(id+"_"+fileName).start();
                    } else{
                        displayToast(getString(R.string.setting_not_connected));
                    }
                }else {
                    readData(item, file,v);
                }
            }else{
                displayToast(getString(R.string.file_download_fail));
            }
        }

        @Override
        protected void onPreExecute() {
            progressBar.setNegativeButton(R.string.es_dlg_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // A cancelled AsyncTask never reaches onPostExecute, so the dialog is
                            // closed here rather than there.
                            cancel(true);
                            dialog.dismiss();
                        }
                    });
            progressBar.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            final Integer p = values[0];
            progressBar.setProgress(p);
        }


        /**
         * Streams the item from the download endpoint by id in 1 KB chunks. It returns "success"
         * only when the byte total equals the expected size, and returns null otherwise.
         */
        private String download() {

            String url = getString(R.string.web_url)
                    + "dataDownload!downloadById.action?id=" + id;
            InputStream in = null;
            OutputStream out = null;
            try {
                URL urlObj = new URL(url);

                HttpURLConnection connection = (HttpURLConnection) urlObj
                        .openConnection();
                connection.setConnectTimeout(5000);
                in = connection.getInputStream();
                out = new FileOutputStream(file);
                int bytes = 0;
                byte[] buff = new byte[1024];
                long len = 0;
                while ((bytes = in.read(buff)) != -1) {
                    out.write(buff, 0, bytes);
                    len += bytes;
                    // Percent of the expected size, for example 512 of 2048 bytes gives 25. If
                    // fileSize is 0 this division throws ArithmeticException, which the catch
                    // turns into a null result.
                    int prog = (int) (len * 100 / fileSize);
                    publishProgress(prog);
                }
                out.flush();
                out.close();
                in.close();
                // A short or long download returns null but leaves the written bytes on disk. The
                // next attempt sees the length mismatch and downloads again.
                if( len == fileSize){
                    return "success";
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // These closes cover the exception path, where the explicit closes above were
                // skipped.
                FileUtils.closeQuietly(in);
                FileUtils.closeQuietly(out);
            }
            return null;
        }
    }
    /**
     * Opens a local file according to the item's type. Voice plays in place, video and images go
     * to an external viewer, and the parameter types open ParErrPager with the path, the type and
     * the incoming flag. Text does nothing. A null file falls back to the mPath/id_fileName name.
     */
    private void readData(DataItem data,File file,View v) {
        int type = data.getType();

        if(file == null)
            file = new File(mPath, data.getId() + "_"
                    + data.getFileName());

        boolean comMsg = data.isComMeg();

        switch (type){
            case TYPE_AUDIO:
                // Each clip gets a new player, so a tap during playback stops the previous clip.
                mMediaPlayer.release();
                mMediaPlayer = new MediaPlayer();
                try {
                    if(!file.exists()){
                        displayToast(getString(R.string.osc_file_not_exist));
                        return;
                    }
                    mMediaPlayer.setDataSource(file.getPath());
                    // Synchronous prepare on the main thread. Any failure, such as an unreadable
                    // file, is logged and nothing plays.
                    mMediaPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                mMediaPlayer.start();
                // The row label shows the playing text until completion calls
                // notifyDataSetChanged, which redraws the row from the item's stored text.
                TextView tvContent = ((TextView)v.findViewById(R.id.tv_chatcontent));
                tvContent.setText(getText(R.string.record_playing));
                mMediaPlayer
                        .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                break;
            case TYPE_VIDEO:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // From API 24 the Uri from FileUtils.getUri is granted read and write permission
                // for the external player.
                if(Build.VERSION.SDK_INT >= 24) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                }
                intent.setDataAndType(FileUtils.getUri(ChatActivity.this, file), "video/mp4");
                try{
                    startActivity(intent);
                }catch (ActivityNotFoundException e){
                    displayToast(getString(R.string.open_file_error));
                }
                break;
            case TYPE_IMAGE:
                try{
                    startActivity(getImageIntent(file));
                }catch (ActivityNotFoundException e){
                    displayToast(getString(R.string.open_file_error));
                }
                break;
            case TYPE_TEXT:

                break;
            case TYPE_CHANGEDPAR:
            case TYPE_PAR_WITHOUT_ERROR:
                // Both parameter-file types open the same viewer. The type extra tells it which
                // kind of file it is.
                intent = new Intent(ChatActivity.this,ParErrPager.class);
                intent.putExtra("path",file.getPath());
                intent.putExtra("type", type);
                intent.putExtra("comMsg", comMsg);
                startActivity(intent);
                break;
            case TYPE_PARAMETER:

                intent = new Intent(ChatActivity.this,ParErrPager.class);
                intent.putExtra("path",file.getPath());
                intent.putExtra("type", type);
                intent.putExtra("comMsg", comMsg);
                startActivity(intent);
                break;
            default:
        }
    }



    /**
     * Compares canonical paths after resolving "..", links and the like. The separator appended to
     * the base stops a sibling folder from matching: with base /sd/chat/123/, the file
     * /sd/chat/1234/x is rejected, and /sd/chat/123/../124/x resolves to /sd/chat/124/x and is
     * rejected too. Any IOException counts as outside.
     */
    private boolean isInChatFolder(File file) {
        try {
            String base = new File(mPath).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Builds a view intent for an image through FileUtils.getUri, with read and write grants and a
     * new-task flag.
     */
    private Intent getImageIntent(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(FileUtils.getUri(ChatActivity.this, file), "image/*");
        return intent;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The voice and keyboard modes swap visibility of the talk button and the text box.
            // The two mode icons alternate so only the other mode's icon shows.
            case R.id.ib_mode_voice:
                mBtnModeVoice.setVisibility(View.INVISIBLE);
                mBtnModeMsg.setVisibility(View.VISIBLE);
                mBtnTalk.setVisibility(View.VISIBLE);
                mEditTextContent.setVisibility(View.INVISIBLE);
                break;
            case R.id.ib_mode_msg:
                mBtnModeVoice.setVisibility(View.VISIBLE);
                mBtnModeMsg.setVisibility(View.INVISIBLE);
                mBtnTalk.setVisibility(View.INVISIBLE);
                mEditTextContent.setVisibility(View.VISIBLE);
                break;
            case R.id.ib_more:
                showChoiceDialog();
                break;
            // The limit is counted in UTF-8 bytes, not characters. 200 ASCII characters pass, but
            // 70 three-byte characters (210 bytes) are refused. UTF-8 is always supported by Java,
            // so buf1 is set.
            case R.id.btn_send:
                String contString =  mEditTextContent.getText().toString();
                byte[] buf1 = null;
                try {
                    buf1 = contString.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (buf1.length > 200) {
                    displayToast(getString(R.string.text_content_excess));
                    return;
                }
                send(contString,false);
                break;
            case R.id.btn_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Offers four sends: live parameters from the board, a photo, a video, or an exported
     * parameter file. Each needs a network. mParamIndex is reset first, because the parameter
     * read's callbacks fill mParams from index 0 onward.
     */
    private void showChoiceDialog() {
        mParamIndex = 0;

        ESDialog esDialog = new ESDialog(this);
        esDialog.setTitle(R.string.please_choose_item);
        esDialog.setCancelable(true);
        esDialog.setSingleListItems(new String[]{getString(R.string.send_parameter), getString(R.string.send_image), getString(R.string.send_video), getString(R.string.send_local_par)}, 0, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                if(!CommonUtil.isConnectAvailable(ChatActivity.this)){
                    displayToast(getString(R.string.common_network_unavailable));
                    return;
                }

                if (position == 0) {
                    // Builds mParams from the full setting-parameter table and queues one read per
                    // row. The replies are matched to rows purely by arrival order through
                    // mParamIndex. When the last one arrives, PARAMETER_SAVED starts the
                    // fault-record read, and saveFile then uploads everything.
                    if (mBluetoothService != null && mBluetoothService.isConnected()) {
                        mParams = new ArrayList<Parameter>();
                        showReadDataDialog();
                        Parameter p;
                        for(String[] data : ParamsDataUtil.getTotalSettingParametersList(mAllParamsList)){
                            p = new Parameter();
                            // Table columns used: 1 name, 6 and 7 digit counts, 8 unit, 9 code, 10
                            // address, 11 read length, 16 to 18 flags.
                            int len = Integer.valueOf(data[11]);
                            p.code = data[9];
                            p.address = data[10];
                            p.unit = data[8];
                            PrefUtil.getInstance(view.getContext()).get("pattern");
                            p.name = data[1];
                            p.intDegit = Integer.valueOf(data[6]);
                            p.decDegit = Integer.valueOf(data[7]);
                            p.several  = Integer.valueOf(data[18]);
                            p.bitVariable = Integer.valueOf(data[17]);
                            p.isLed = Integer.valueOf(data[16]);
                            mParams.add(p);
                            char[] address = p.address.toCharArray();
                            // The four-character hex address is byte-swapped before sending:
                            // "1A2B" becomes "2B1A", giving bytes 0x2B, 0x1A. The row's length
                            // then fills the third byte.
                            byte[] bytes1 = DataUtil.convertHEXString2bytes(new StringBuffer().append(address[2]).append(address[3]).append(address[0]).append(address[1]).toString());
                            byte[] sends = new byte[3];
                            System.arraycopy(bytes1, 0, sends, 0, 2);
                            sends[2] = (byte) len;
                            ReadParamCommand command = new ReadParamCommand(sends);
                            mBluetoothService.sendCommand(command);
                        }
                    } else {
                        displayToast(getString(R.string.welcome_bluetooth_reconnect));
                        return;
                    }
                } else if (position == 1) {

                    ESDialog esDialog= new ESDialog(ChatActivity.this);
                    esDialog.setTitle(R.string.please_choose_item);
                    String[] strItems = new String[]{
                            getString(R.string.take_photo),
                            getString(R.string.select_from_local)};
                    esDialog.setSingleListItems(strItems, 0,
                            new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent,
                                                        View view, int position, long id) {
                                    if (position == 0) {
                                        // If camera permission is not granted yet, nothing starts.
                                        // The user must pick the option again.
                                        boolean isGranted = PermissionUtil.request(ChatActivity.this,Manifest.permission.CAMERA);
                                        if(!isGranted)return;
                                        File file = new File(mPath);
                                        if(!file.exists()){
                                            // mkdir creates only the last folder level, so the
                                            // folder's parent must already exist.
                                            file.mkdir();
                                        }
                                        // The in-app camera writes to the given path and returns
                                        // it as the "path" extra. It is read in onActivityResult
                                        // under CAPTURE_PIC_REQUEST_CODE.
                                        Intent intent = new Intent(ChatActivity.this, ChatCamera.class);
                                        String name = System.currentTimeMillis()+".jpg";
                                        intent.putExtra("path", mPath+name);
                                        startActivityForResult(intent, CAPTURE_PIC_REQUEST_CODE);

                                    } else if (position == 1) {
                                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        intent.setType("image/*");
                                        startActivityForResult(intent, RESULT_LOAD_GALLERY);
                                    }
                                }
                            });
                    esDialog.setCancelable(true);
                    esDialog.setCanceledOnTouchOutside(true);
                    esDialog.show();

                } else if (position == 2) {

                    ESDialog esDialog= new ESDialog(ChatActivity.this);
                    esDialog.setTitle(R.string.please_choose_item);
                    String[] strItems = new String[]{
                            getString(R.string.take_record),
                            getString(R.string.select_from_local)};
                    esDialog.setSingleListItems(strItems, 0,
                            new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> parent,
                                                        View view, int position, long id) {
                                    if (position == 0) {
                                        boolean isGranted = PermissionUtil.request(ChatActivity.this,Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO);
                                        if(!isGranted)return;
                                        // From API 24 the system recorder is used, with a
                                        // 10-second duration limit. Older devices use
                                        // FFmpegRecorderActivity writing into mPath. Both return
                                        // under CAPTURE_VIDEO_REQUEST_CODE.
                                        if (Build.VERSION.SDK_INT >= 24) {
                                            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                                            //将视频画面设置为高质量
                                            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                                            intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1);
                                            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
                                            startActivityForResult(intent, CAPTURE_VIDEO_REQUEST_CODE);
                                        }else {
                                            Intent intent = new Intent(ChatActivity.this,FFmpegRecorderActivity.class);
                                            intent.putExtra("path",mPath);
                                            startActivityForResult(intent,CAPTURE_VIDEO_REQUEST_CODE);
                                        }
                                    } else if (position == 1) {
                                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                        intent.setType("video/*");
                                        startActivityForResult(intent, SELECT_VIDEO_REQUEST_CODE);
                                    }
                                }
                            });
                    esDialog.setCancelable(true);
                    esDialog.setCanceledOnTouchOutside(true);
                    esDialog.show();

                }else if (position == 3){
                    final ESDialog dialog = new ESDialog(ChatActivity.this);

                    dialog.setTitle(R.string.pls_select_file);
                    mImportFileName = null;
                    final ListView listParFiles = new ListView(ChatActivity.this);

                    // Lists files already exported to the parameter export folder. A missing or
                    // empty folder asks the user to read parameters first.
                    final String strPath = ExportParametersCommand.getPath();
                    File files = new File(strPath);
                    if(!files.exists()){
                        displayToast(getString(R.string.pls_read_par_first));
                        return;
                    }

                    final String[] strFileList = files.list();
                    final int len = strFileList.length;
                    if (len == 0) {
                        displayToast(getString(R.string.pls_read_par_first));
                        return;
                    }
                    listParFiles.setCacheColorHint(Color.TRANSPARENT);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                            ChatActivity.this, R.layout.dlg_list_item,
                            strFileList);

                    listParFiles.setAdapter(adapter);
                    listParFiles.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    listParFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            mImportFileName = strFileList[position];
                        }
                    });
                    RelativeLayout linearLayout = new RelativeLayout(ChatActivity.this);
                    // More than six files caps the list at 400 pixels so the dialog stays on
                    // screen. Shorter lists wrap their content.
                    if(len>6)
                        linearLayout.addView(listParFiles,RelativeLayout.LayoutParams.FILL_PARENT,400);
                    else
                        linearLayout.addView(listParFiles,RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                    dialog.setView(linearLayout);
                    dialog.setPositiveButton(R.string.setting_btn_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Uploads the picked export file as TYPE_PAR_WITHOUT_ERROR,
                                    // since no fault records are appended to it.
                                    upLoadFile(ExportParametersCommand.getPath()+mImportFileName,TYPE_PAR_WITHOUT_ERROR);
                                }
                            });
                    dialog.setNegativeButton(R.string.setting_btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    dialog.show();
                }
            }
        });
        esDialog.show();
    }

    /**
     * Starts the system camera writing into mPath under a millis-based name. mUri keeps the target
     * so onActivityResult can upload it under RESULT_LOAD_GAMERA.
     */
    private void catchCamera(){
        File file = new File(mPath);
        if(!file.exists()){
            file.mkdir();
        }
        String name = System.currentTimeMillis()+".jpg";
        mUri = Uri.fromFile(new File(mPath, name));
        Intent intent = new Intent(
                "android.media.action.IMAGE_CAPTURE");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);

        intent.putExtra("return-data", true);
        startActivityForResult(intent, RESULT_LOAD_GAMERA);
    }


    /**
     * Written by the UI thread and read by the recording thread, hence volatile. Clearing it ends
     * the recording loop.
     */
    private volatile boolean isStartRecord;
    private final int SAMPLERATE = 8000;
    /**
     * Stream of the newest recording. Each thread compares it with its own stream and exits once a
     * newer recording has replaced it.
     */
    private volatile FileOutputStream fos;
    /**
     * Selects the level-list frame of the recording icon. getAmplitude supplies 0 to 9999 while a
     * recorder exists.
     */
    private void updateAmpDisplay(int amp) {
        mIvRecording.setImageLevel(amp);
    }

    /**
     * Clears the previous run (counter, queued handler messages, both lists, timeout flag) and
     * queues two batches of fault-record commands. Each batch has its own TroubleRecordMaker
     * posting to mTroubleHandler with its own what code: driver records first, then elevator
     * records.
     */
    private void refreshHistoryRecord() {
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            mCallbackCount = 0;
            mTroubleHandler.removeCallbacksAndMessages(null);
            mElevatorTroubles = new ArrayList<TroubleRecord>();
            mDriverTroubles = new ArrayList<TroubleRecord>();
            mTimeOut = false;

            TroubleshootingCommandFactory factory = new TroubleshootingCommandFactory(
                    36864);
            ArrayList<byte[]> commandDatas =factory.getCommandData();
            TroubleRecordMaker maker = new TroubleRecordMaker(mTroubleHandler,
                    ChatActivity.MESSAGE_RECEIVE_DRIVER_TROUBLE_RECORD, ChatActivity.this);

            for (byte[] data : commandDatas) {
                TroubleshootingCommand command = new TroubleshootingCommand(
                        data, maker);
                mBluetoothService.sendCommand(command);
            }

            factory = new TroubleshootingCommandFactory(
                    61440);
            commandDatas = factory.getCommandData();
            maker = new TroubleRecordMaker(mTroubleHandler,
                    ChatActivity.MESSAGE_RECEIVE_ELEVATOR_TROUBLE_RECORD, ChatActivity.this);
            for (byte[] data : commandDatas) {
                TroubleshootingCommand command = new TroubleshootingCommand(
                        data, maker);
                mBluetoothService.sendCommand(command);
            }
        }
    }

    // 生成文件
    private void saveFile() {
        File file = new File(mPath);
        file.isDirectory();
        if(!file.exists())
            file.mkdirs();
        // The name is unique per millisecond, for example 1700000000000_parameter.bpb.
        file = new File(mPath + System.currentTimeMillis() + "_parameter.bpb");
        FileWriter fw = null;
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();

            fw = new FileWriter(file);
            Parameter p;
            for (int i = 0; i < mParams.size(); i++) {
                p = mParams.get(i);

                fw.write(p.code + "," + p.defaultValue + "\n");
            }
            fw.write("###\n");
            ElevatorTroubleRecord eRecord;
            for(TroubleRecord record : mElevatorTroubles){
                eRecord = (ElevatorTroubleRecord) record;
                // Elevator row fields: time, code, direction, floor, three hex state groups,
                // speed, an empty field, C0, C1.
                fw.write(eRecord.getTroubleTime()+","
                        +eRecord.getTroubleCode()+","
                        +eRecord.getDirection() + ","
                        +eRecord.getFloor()+","
                        +DataUtil.convertBytes2HEXString(eRecord.getTroubleStateOne())+","
                        +DataUtil.convertBytes2HEXString(eRecord.getTroubleStateTwo())+","
                        +DataUtil.convertBytes2HEXString(eRecord.getTroubleStateThree())+","
                        +eRecord.getSpeed()+","
                        +","
                        +eRecord.getC0()+","
                        +eRecord.getC1()+"\n");
            }
            DriverTroubleRecord dRecord;
            for(TroubleRecord record : mDriverTroubles){
                dRecord = (DriverTroubleRecord) record;
                // Driver row fields: time, code, bus voltage, current, given and feedback speed,
                // four one-byte hex states, then two trailing commas. Import never reads past
                // "###", so its trailing-comma check never sees these rows.
                fw.write(dRecord.getTroubleTime()+","
                        +dRecord.getTroubleCode()+","
                        +dRecord.getBusVoltage()+","
                        +dRecord.getElectricCurrent()+","
                        +dRecord.getGivenSpeed()+","
                        +dRecord.getFeedbackSpeed()+","
                        +DataUtil.convertBytes2HEXString(new byte[]{dRecord.getTroubleStateOne()})+","
                        +DataUtil.convertBytes2HEXString(new byte[]{dRecord.getTroubleStateTwo()})+","
                        +DataUtil.convertBytes2HEXString(new byte[]{dRecord.getTroubleStateThree()})+","
                        +DataUtil.convertBytes2HEXString(new byte[]{dRecord.getTroubleStateFour()})+","
                        +","+"\n");
            }
            fw.close();
            upLoadFile(file.getPath(),TYPE_PARAMETER);
            dismissReadDataDialog();
        } catch (IOException e) {
            FileUtils.closeQuietly(fw);
            dismissReadDataDialog();
            displayToast(getString(R.string.setupwizard_text_uploadfailure));
            e.printStackTrace();
            if(file.exists())
                file.delete();
        }
    }
    /**
     * Shows the animated "reading parameters" dialog and keeps it in dialogImageWaiting for later
     * dismissal.
     */
    private void showReadDataDialog() {
        ESDialog progresssDialog = new ESDialog(this);
        progresssDialog.setIcon(R.drawable.es_dialog_icon);
        progresssDialog
                .setTitle(R.string.communication_test_detail_waiting_message);
        progresssDialog.setMessage(R.string.parmeter_setting_isreading_waiting);
        progresssDialog.setImage(R.drawable.es_dialog_loading);
        progresssDialog.setIsAnimation(true);
        dialogImageWaiting = progresssDialog;
        progresssDialog.show();
    }
   /**
    * Sends a non-empty text. Empty input adds no row. The row appears as sending at once. On a
    * "success" reply the stored copy is saved and the history reloaded, which replaces the
    * temporary row. A null reply marks the row failed (status -1), and getView then makes its icon
    * tap retry through mResendItem. A non-success msg leaves the row as it is.
    */
   private void send(final String msg, boolean isResend) {

        if(!TextUtils.isEmpty(msg)) {
            mEditTextContent.setText("");
            String url = getString(R.string.web_url) + "dataUpload.action";
            Map<String, String> parame = new HashMap<String, String>();
            parame.put("type", String.valueOf(9));
            parame.put("deviceId", mDeviceId);
            parame.put("phone", mSendToPhoneNum);
            parame.put("text", msg);
            parame.put("appVersion", CommonUtil.getAppVersionName(this).versionName);
            parame.put("phoneType", "android");

            // When isResend is true this reuses mResendItem instead of adding a new row.
            final DataItem entity = addItemToList(TYPE_TEXT, msg,isResend);
            mAQuery.ajax(url, parame, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json,
                                     AjaxStatus status) {
                    if (json != null) {
                        try {
                            String msg = json.getString("msg");
                            if ("success".equals(msg)) {
                                json = json.getJSONObject("data");
                                addToXML(json);
                                refreshChatHistory(false);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        displayToast(getString(R.string.chat_send_faild_plz_retry));
                        entity.setStatus(-1);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Tap handler for a message bubble. The adapter tags each bubble's layout with its item. Only
     * status-1 items react, the status for which getView hides the status icon.
     */
    public void onChatClick(View v){
        final DataItem item = (DataItem) v.getTag();
        if(item.getStatus() != 1)
        return;
        showChoiceDialog(item,v);

    }

    /**
     * Incoming parameter files offer four actions: view the raw file, open the local changed copy
     * (id_name_f), upload that copy as TYPE_CHANGEDPAR, or import the raw file to the board.
     * Incoming changed files offer view or write. Every other item simply opens.
     */
    private void showChoiceDialog(final DataItem item, View v) {
        if (((item.getType() == TYPE_PARAMETER) || (item.getType() == TYPE_PAR_WITHOUT_ERROR)) && item.isComMeg()) {
            String[] strItems = new String[]{
                    getString(R.string.help_raw_par),
                    getString(R.string.help_changed_par),
                    getString(R.string.help_send_changed_par),
                    getString(R.string.help_import_raw_par)
            };

            final ESDialog esDialog = new ESDialog(ChatActivity.this);
            esDialog.setTitle(R.string.please_choose_item);

            esDialog.setSingleListItems(strItems, 0, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                    if (position == 0) {
                        showReadDataDialog(item,DOWNLOAD_READ,v);
                    } else if (position ==1) {
                        final String id = item.getId();
                        final String fileName = item.getFileName();
                        // The changed copy sits beside the download with "_f" appended. It must
                        // exist and lie inside mPath before it is opened.
                        File file =new File(mPath,id+"_"+fileName+"_f");
                        if(!isInChatFolder(file) || !file.exists()){
                            displayToast(getString(R.string.open_changed_par_error));
                            return;
                        }
                        readData(item, file,v);
                    } else if (position == 2) {
                        final String id = item.getId();
                        final String fileName = item.getFileName();
                        // The same changed copy is uploaded as a new message of type
                        // TYPE_CHANGEDPAR.
                        String savedPath =mPath+id+"_"+fileName+"_f";
                        File file =new File(savedPath);
                        if(!isInChatFolder(file) || !file.exists()){
                            displayToast(getString(R.string.open_changed_par_error));
                            return;
                        }
                        upLoadFile(savedPath,TYPE_CHANGEDPAR);
                    } else if (position == 3) {
                        showReadDataDialog(item,DOWNLOAD_WRITE,v);
                    }
                }
            });

            esDialog.setCancelable(true);
            esDialog.show();
        }else if((item.getType() == TYPE_CHANGEDPAR)  && item.isComMeg()){
            String[] strItems = new String[]{
                    getString(R.string.help_lookup_changed_par),
                    getString(R.string.help_write_to_broad)
            };
            final ESDialog esDialog = new ESDialog(ChatActivity.this);
            esDialog.setTitle(R.string.please_choose_item);

            esDialog.setSingleListItems(strItems, 0, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 0) {
                        showReadDataDialog(item,DOWNLOAD_READ,v);
                    } else if (position ==1) {
                        showReadDataDialog(item,DOWNLOAD_WRITE,v);
                    }

                }
            });
            esDialog.setCancelable(true);
            esDialog.show();
        } else{
            showReadDataDialog(item,DOWNLOAD_READ,v);
        }
    }

    /**
     * Confirms importing an already-downloaded file. It then applies the same checks as the
     * download path (a Bluetooth connection, and status flag not 9) before parsing on a worker
     * thread.
     */
    private void showMessageDialog(final String fileName) {
        final ESDialog esDialog = new ESDialog(ChatActivity.this);

        esDialog.setTitle(R.string.setupwizard_dialog_prompt);
        esDialog.setMessage(R.string.help_import_par);

        esDialog.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!CommonUtil.isBluetoothService(mBluetoothService)) {
                    displayToast(getString(R.string.setting_not_connected));
                    return;
                }
                if (mElevatorStatusData.getLiftStatusFlagForParameterSetting(ChatActivity.this) == 9) {
                    displayToast(getString(R.string.es_txt_forbidden));
                    return;
                }
                mWaitDialog = new ESDialog(ChatActivity.this);
                mWaitDialog.setIcon(R.drawable.es_dialog_icon);
                mWaitDialog.setTitle(R.string.setupwizard_dialog_prompt);
                mWaitDialog.setMessage(R.string.onlinehelp_download_file);
                mWaitDialog.setImage(R.drawable.es_dialog_loading);
                mWaitDialog.setIsAnimation(true);
                mWaitDialog.show();

                new ReadFileThread(fileName).start();
            }
        });
        esDialog.setNeutralButton(R.string.setting_btn_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                    }
                });
        esDialog.show();
    }

    /**
     * Parses an import file off the main thread and hands the result to setupImportParameters on
     * the same thread.
     */
    class ReadFileThread extends Thread{

        String fileName;
        public ReadFileThread(String name){
            fileName = name;
        }

        @Override
        public void run() {
            super.run();
            readFile(fileName);
        }

        /**
         * Reads the file from mPath line by line until "###". Blank lines are skipped, and any
         * line ending in "," aborts with READ_FAIL. Lines starting with 'F' become parameters,
         * each looked up by code for its address (table column 10). For example, "F001,00FA" gives
         * code F001 and value 00FA. A line with more than two fields takes its sixth field as the
         * value instead. All other lines are ignored.
         */
        private void readFile(String fileName){
            // The list is reused across imports, so the previous import's entries are cleared
            // first.
            if (mImportParameterList == null) {
                mImportParameterList = new ArrayList<Parameter>();
            }else {
                mImportParameterList.clear();
            }
            FileReader fr = null;
            BufferedReader br = null;
            try {
                fr = new FileReader(mPath + fileName);
                br = new BufferedReader(fr);
                String line;
                while ((line = br.readLine()) != null){
                    if(line.equals("###")){
                        break;
                    }
                    if(line.isEmpty()){
                        continue;
                    }
                    if(line.charAt(line.length()-1) == ','){
                        br.close();
                        fr.close();
                        // The wait dialog is closed by mHandler when it handles READ_FAIL.
                        mHandler.sendEmptyMessage(READ_FAIL);
                        return;
                    }
                    if(line.charAt(0) == 'F'){
                        String[] strings = line.split(",");
                        Parameter p = new Parameter();
                        p.address = ParamsDataUtil.getParDataByCode(strings[0], mAllParamsList)[10];
                        p.code = strings[0];
                        if(strings.length>2)
                            p.defaultValue = strings[5];
                        else
                            p.defaultValue = strings[1];
                        mImportParameterList.add(p);
                    }
                }
                br.close();
                fr.close();
                setupImportParameters();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                displayToast(getString(R.string.pls_read_par_first));
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                FileUtils.closeQuietly(br);
                FileUtils.closeQuietly(fr);
            }
        }
    }

    /**
     * An empty import only closes the wait dialog. Otherwise it stops queued commands and sends
     * one write per parameter, in file order, with its index. mProgressHandler reports the overall
     * outcome.
     */
    private void setupImportParameters() {
        if (mImportParameterList == null || mImportParameterList.size() == 0) {
            mWaitDialog.dismiss();
            return;
        }

        if(mBluetoothService == null){
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        }
        stopAllCommand();
        Parameter p;
        for(int i = 0;i<mImportParameterList.size();i++){
            p = mImportParameterList.get(i);
            Log.e("sky","index:"+i+"p.address:"+p.address+"p.code:"+p.code);
            char[] address = p.address.toCharArray();
            // The payload is the byte-swapped address followed by the value bytes. Address "1A2B"
            // with value "00FA" gives 0x2B, 0x1A, 0x00, 0xFA.
            sendImportWriteParametersCommand(mergerBytes(DataUtil.convertHEXString2bytes(new StringBuffer().append(address[2]).append(address[3]).append(address[0]).append(address[1]).toString()), DataUtil.convertHEXString2bytes(p.defaultValue)), mProgressHandler,i);
        }

    }

    /**
     * Refetches the service if needed. When it is not connected, each parameter's write shows its
     * own connect-failed toast instead of a command.
     */
    private void sendImportWriteParametersCommand(byte[] data, Handler handler, int index) {
        if(mBluetoothService==null){
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        }
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            ImportParametersCommand command = new ImportParametersCommand(data, handler,mImportParameterList,index);
            mBluetoothService.sendCommand(command);
        } else {
            displayToast(getString(R.string.es_dlg_connect_fail));
        }
    }

    /**
     * Concatenates two arrays: {1,2} and {3} give {1,2,3}.
     */
    private byte[] mergerBytes(byte[] bytes1, byte[] bytes2) {
        byte[] merged = new byte[bytes1.length + bytes2.length];
        System.arraycopy(bytes1, 0, merged, 0, bytes1.length);
        System.arraycopy(bytes2, 0, merged, bytes1.length, bytes2.length);
        return merged;
    }

    /**
     * Only TIME_OUT and NICKNAME_EMPTY show a toast. Other codes do nothing.
     */
    private void showToasts(int i) {
        switch (i){
            case TIME_OUT:
                displayToast(getString(R.string.es_txt_exprot_time_out));
                break;
            case NICKNAME_EMPTY:
                displayToast(getString(R.string.please_input_nickname));
                break;
            default:

        }
    }

    /**
     * Requires a network, records the path in savedPath for addToXML, and refuses files of 55 MiB
     * (57,671,680 bytes) or more. It then starts the two-step upload with a progress dialog. A
     * path with no file has length 0 and passes the size check.
     */
    private void upLoadFile(String path, int type) {

        if (!CommonUtil.isConnectAvailable(ChatActivity.this)) {
            displayToast(getString(R.string.common_network_unavailable));
            return;
        }

        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("type",String.valueOf(type));
        paramsMap.put("phone",mSendToPhoneNum);
        paramsMap.put("deviceId",mDeviceId);
        paramsMap.put("appVersion", CommonUtil.getAppVersionName(this).versionName);
        paramsMap.put("phoneType","android");
        this.savedPath = path;
        final File file = new File(path);
        /**文件大小是否小于55MB*/
        if(file.length() >= 55*1024*1024){
            displayToast(getString(R.string.file_to_large));
            return;
        }
        ESDialog progressBar = new ESDialog(ChatActivity.this);
        progressBar.setDialogMode(1);
        progressBar.setTitle(R.string.es_txt_proccessbar_title);
        progressBar.setMessage(R.string.send_to_internet);
        progressBar.setCancelable(false);
        new ProgressBarAsyncTask(progressBar, paramsMap, file).execute(1000);
    }

    private void dismissReadDataDialog() {
        if (dialogImageWaiting != null) {
            dialogImageWaiting.dismiss();
        }
    }

    /**
     * Uploads one file: a form-encoded check request first, then, only if that reply's msg is
     * "success", a multipart POST. The server's "data" object is stored through addToXML on the
     * background thread. The check reply itself is returned when it is not "success", so its msg
     * code is shown.
     */
    class ProgressBarAsyncTask extends AsyncTask<Integer, Integer, String> {
        private final String BOUNDARY = "---------------------------7da1983060510";
        private final String PREFIX = "--";
        private final String LINEND = "\r\n";
        /**
         * Closing delimiter, written after the file part to end the multipart body.
         */
        private final String ENDLINE =  "-----------------------------7da1983060510" + "--" + LINEND;
        private final HashMap<String, String> paramsMap;
        private final ESDialog progressBar;
        private final File file;
        private long totalLength;
        private byte[] buffer;

        public ProgressBarAsyncTask(ESDialog progressBar,
                                    HashMap<String, String> paramsMap, File file) {
            this.progressBar = progressBar;
            this.paramsMap = paramsMap;
            this.file = file;
        }

        /**
         * Computes the expected body size for the progress bar: the file part header in
         * characters, plus the file length and a CRLF, plus the form-field parts and the closing
         * delimiter. It also fills buffer with the form-field parts, which post writes first.
         * onPreExecute calls it, so it runs before doInBackground.
         */
        private void setTotalLength(){
            long length = 0;
            Set<Map.Entry<String, String>> entrySet;

            StringBuilder fileSb = new StringBuilder();
            fileSb.append(PREFIX)
                    .append(BOUNDARY)
                    .append(LINEND);
            String filename = file.getName();
            try {
                filename = new String(filename.getBytes(), "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            fileSb.append("Content-Disposition: form-data; name=\"" + "file"
                    + "\"; filename=\"" + filename + "\"" + LINEND);
            fileSb.append("Content-Type: " + "application/octet-stream" + ";" + LINEND);
            fileSb.append(LINEND);
            // The header contributes its character count, which matches its byte count only for
            // single-byte characters.
            length += fileSb.toString().length()+file.length()+LINEND.length();

            StringBuilder sb = new StringBuilder();
            entrySet = paramsMap.entrySet();

            /** 写入非文件数据 */
            for (Map.Entry<String, String> p : entrySet) {
                sb.append(PREFIX).append(BOUNDARY).append(LINEND);
                sb.append("Content-Disposition: form-data; name=\"" + p.getKey()
                        + "\"" + LINEND);
                sb.append(LINEND);
                sb.append(p.getValue()).append(LINEND);
            }
            buffer = sb.toString().getBytes();
            length += buffer.length+ENDLINE.getBytes().length;
            totalLength = length;
        }

        @Override
        protected String doInBackground(Integer... params) {

            // A null check result (non-200 status or a network error) ends the upload with the
            // send-failed toast.
            String jsonStr = check();
            if(jsonStr == null){
                return null;
            }
            try {
                JSONObject json = new JSONObject(jsonStr);
                String msg = json.getString("msg");
                if ("success".equals(msg)) {
                    // A non-200 post gives an empty string, which makes this JSONObject throw. The
                    // catch then returns null, reported as a send failure.
                    String res = post(file);
                    json = new JSONObject(res);
                    json = json.getJSONObject("data");
                    addToXML(json);
                    return res;
                }else {
                    return jsonStr;
                }
            } catch (IOException e) {
                e.printStackTrace();
                progressBar.dismiss();
            } catch (JSONException e) {
                e.printStackTrace();
                progressBar.dismiss();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String json) {
            Log.e("video","------------");
            progressBar.dismiss();
            if(json == null){
                displayToast(getString(R.string.file_send_fail));
                return;
            }
            Log.e("video","result---------"+json);
            if(OUT_OF_MEMORY.equals(json)){
                displayToast(getString(R.string.file_out_of_memory_fail));
                return;
            }
            try {
                String msg = new JSONObject(json).getString("msg");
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
                    displayToast(getString(R.string.msg_ok)+msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                displayToast(getString(R.string.file_send_fail));
            }

            refreshChatHistory(false);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setNegativeButton(R.string.es_dlg_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            cancel(true);
                            dialog.dismiss();
                        }
                    });
            progressBar.show();
            setTotalLength();
        }

        /**
         * 上传前确认
         */
        private String check(){

            String url = getString(R.string.web_url)+ "dataUpload!check.action";
            HttpPost httpPost = new HttpPost(url);
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            int timeout = 30*1000;
            httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);
            client.getParams().setParameter (CoreConnectionPNames.SO_TIMEOUT, timeout);//Read Timeout
            List<NameValuePair> parame = new ArrayList<NameValuePair>();
            for(Map.Entry<String,String> entry : paramsMap.entrySet()) {
                parame.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }

            try {
                httpPost.setEntity(new UrlEncodedFormEntity(parame,"UTF-8"));
                HttpResponse response = client.execute(httpPost);
                int statusCode = response.getStatusLine().getStatusCode();
                if(statusCode == 200){
                    return EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                }else{
                    Log.e("error","Error Response: "+response.getStatusLine().toString());
                    return null;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            final Integer p = values[0];
            progressBar.setProgress(p);
        }


        /**
         * Writes the body in order: form fields, file part header, file bytes in 4 KB chunks,
         * CRLF, closing delimiter. It then reads the reply as UTF-8 lines joined without
         * separators. An OutOfMemoryError while opening the output stream returns the
         * OUT_OF_MEMORY marker.
         */
        private String post(File file) throws IOException {

            String url = getString(R.string.web_url) + "dataUpload.action";
            URL urlObj = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) urlObj
                    .openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");

            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

            connection
                    .setRequestProperty(
                            "Accept",
                            "Accept: image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
            OutputStream os = null;
            try {
                os = connection.getOutputStream();
            }catch (OutOfMemoryError e){
                connection.disconnect();
                e.printStackTrace();
                return OUT_OF_MEMORY;
            }
            DataOutputStream dos = new DataOutputStream(os);

            dos.write(buffer);

            StringBuilder fileSb = new StringBuilder();
            fileSb.append(PREFIX)
                    .append(BOUNDARY)
                    .append(LINEND);
            String filename = file.getName();
            fileSb.append("Content-Disposition: form-data; name=\"" + "file"
                    + "\"; filename=\"" + filename + "\"" + LINEND);
            fileSb.append("Content-Type: " + "application/octet-stream" + ";"
                    + LINEND);
            fileSb.append(LINEND);
            dos.write(fileSb.toString().getBytes());
            InputStream is = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int len = 0;
            long sum = 0;
            try {
                while ((len = is.read(buffer)) != -1) {

                    dos.write(buffer, 0, len);
                    sum += len;
                    // Progress counts only file bytes against the whole body size, so it stays
                    // below 100 until the final publish. A 1,000,000-byte file with 600 header
                    // bytes reaches 99 on its last chunk.
                    publishProgress((int) ((sum * 100) / totalLength));
                }
            } finally {
                is.close();
            }
            dos.write(LINEND.getBytes());

            dos.write(ENDLINE.getBytes());
            dos.flush();
            dos.close();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            int res = connection.getResponseCode();
            // For error status codes HttpURLConnection throws IOException here, which
            // doInBackground turns into a null result.
            InputStream in = connection.getInputStream();
            StringBuilder sb = new StringBuilder();
            if (res == 200) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }
            connection.disconnect();
            publishProgress(100);
            return sb.toString();
        }
    }
    /**
     * Only RESULT_OK results are handled. Each branch turns the returned Uri or extra into a file
     * path and uploads it with the matching type.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == RESULT_LOAD_GAMERA) {
                upLoadFile(mUri.getPath(), TYPE_IMAGE);
            } else if (requestCode == RESULT_LOAD_GALLERY) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                String filePath = null;
                Cursor cursor = getContentResolver().query(
                        selectedImage, filePathColumn, null, null, null);
                if(cursor == null) {
                    filePath = Uri.decode(data.getDataString()).substring(
                            Uri.decode(data.getDataString()).indexOf('s') - 1);
                } else{
                    cursor.moveToFirst();
                    filePath = cursor.getString(0);
                    cursor.close();
                }
                upLoadFile(filePath, TYPE_IMAGE);
            } else if(requestCode == CAPTURE_VIDEO_REQUEST_CODE || requestCode == SELECT_VIDEO_REQUEST_CODE){
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Video.VideoColumns.DATA};
                String filePath = null;
                if(Build.VERSION.SDK_INT >= 24) {
                    Cursor cursor = getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    // A null or empty cursor uploads nothing. A null DATA column falls back to
                    // FileUtils.getFilePathFromURI.
                    if (cursor != null && cursor.moveToFirst()) {
                        filePath = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA));
                        if (filePath == null)
                            filePath = FileUtils.getFilePathFromURI(ChatActivity.this, selectedImage);
                        cursor.close();
                        upLoadFile(filePath, TYPE_VIDEO);
                    }
                } else{
                    Cursor cursor = managedQuery(
                            selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    filePath = cursor.getString(0);
                    cursor.close();
                    if (filePath == null) {
                        displayToast("vedio path error");
                        return;
                    }
                    upLoadFile(filePath, TYPE_VIDEO);
                }
            }else if(requestCode == CAPTURE_PIC_REQUEST_CODE){
                // The in-app camera returns its saved file path as the "path" extra.
                String path = data.getStringExtra("path");
                if(path == null)
                    displayToast("Gallery path error");
                else {
                    upLoadFile(path, TYPE_IMAGE);
                }
            }
        }
    }

    /**
     * Releases both players and the receiver, and clears CHAT_NUM because this chat is no longer
     * on screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPlaying();
        mMediaPlayer.release();
        unregisterReceiver(mMessageReceiver);
        CHAT_NUM = null;
    }

    private void stopPlaying(){
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.release();
        mediaPlayer = null;
    }

    /**
     * Main-thread handler for the what codes 0, 1, 2, 4, 5 and 10, which must stay distinct.
     * Worker threads and command callbacks post here so toasts and dialogs change on the UI
     * thread.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case TIME_OUT:
                    showToasts(what);
                    break;
                case PARAMETER_SAVED:
                    // All parameters have been read, so the fault-record read starts next.
                    if (mBluetoothService != null && mBluetoothService.isConnected())
                        refreshHistoryRecord();
                    else
                        displayToast(getString(R.string.welcome_bluetooth_reconnect));
                    break;
                case NICKNAME_EMPTY:
                    showToasts(what);
                    break;
                case READ_FAIL:
                    ChatActivity.this.mWaitDialog.dismiss();
                    displayToast(getString(R.string.format_error));
                    break;
                case DISMISS_VOICE_AMPLITUDE:
                    // Ends the level loop. A clip held for at least a second is uploaded as
                    // TYPE_AUDIO.
                    isRecording = false;
                    removeMessages(SHOW_VOICE_AMPLITUDE);
                    if(isRecordSuccess){
                        upLoadFile(mPath+mAudioName,TYPE_AUDIO);
                    }
                    break;
                case SHOW_VOICE_AMPLITUDE:
                    updateAmpDisplay(getAmplitude());
                    // Reposts itself every 300 ms until DISMISS_VOICE_AMPLITUDE removes the
                    // pending message.
                    sendEmptyMessageDelayed(SHOW_VOICE_AMPLITUDE, 300);
                    break;
                default:
                    break;
            }

        }
    };
    /**
     * Collects fault records posted by the two TroubleRecordMakers. The 60th counted message
     * triggers saveFile. A message with no record sets mTimeOut, closes the wait dialog and resets
     * the count; every later message resets it again, so saveFile never runs after a timeout in
     * that read.
     */
    private final Handler mTroubleHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            mCallbackCount++;
            if(msg.obj == null|| mTimeOut){
                dismissReadDataDialog();
                mCallbackCount = 0;
            }
            switch (msg.what) {
                case MESSAGE_RECEIVE_DRIVER_TROUBLE_RECORD:
                    if (msg.obj != null) {
                        DriverTroubleRecord record = (DriverTroubleRecord) msg.obj;
                        mDriverTroubles.add(record);
                    } else {
                        mTimeOut = true;
                    }
                    break;
                case MESSAGE_RECEIVE_ELEVATOR_TROUBLE_RECORD:
                    if (msg.obj != null) {
                        ElevatorTroubleRecord record = (ElevatorTroubleRecord) msg.obj;
                        mElevatorTroubles.add(record);
                    } else {
                        mTimeOut = true;
                    }
                    break;
                default:
            }
            if(mCallbackCount == MAX_TROUBLE_COUNT){
                    saveFile();
            }
        }
    };
    /**
     * Receives outcome codes from the import commands. Each code closes the wait dialog and shows
     * its toast, and codes 1 and 4 also stop the remaining commands.
     */
    private final Handler mProgressHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case 1:
                    mWaitDialog.dismiss();
                    stopAllCommand();
                    displayToast(getString(R.string.es_txt_import_param_success));
                    break;
                case 5:
                    mWaitDialog.dismiss();
                    displayToast(getString(R.string.es_txt_import_param_failure));
                    break;
                case 4:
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
                default:

            }
            super.handleMessage(msg);
        }
    };

    /**
     * Returns a random level from 0 to 9999 while a recorder exists, and 0 otherwise. Only the
     * level icon uses it.
     */
    private int getAmplitude(){
        if(recordInstance != null){
            return (int)(Math.random()*10000);
        }else{
            return 0;
        }
    }

    /**
     * Turns the server's "data" object into a stored item. Text keeps its text with file name
     * "nofile". File items take savedPath as their file name and a size label: 2500 bytes shows as
     * "2KB" (division by 1000). "my" equal to "0" marks the item as outgoing.
     */
    private void addToXML(JSONObject json) throws JSONException {
        DataItem entity = new DataItem();
        entity.setFileSize(json.getInt("fileSize"));
        entity.setId(json.getString("id"));
        entity.setReceiver(json.getString("receiver"));
        entity.setSender(json.getString("sender"));
        entity.setSenderPhone(json.getString("senderPhone"));
        entity.setType(json.getInt("type"));
        entity.setUpdateTime(json.getString("updateTime"));
        entity.setVersion(CommonUtil.getAppVersionName(this).versionName);
        entity.setPhoneType("android");
        if (json.getInt("type") == TYPE_TEXT) {
            entity.setText(json.getString("text"));
            entity.setFileName("nofile");
        } else {
            entity.setFileName(savedPath);
            entity.setText(entity.getFileSize() / 1000 + "KB");
        }
        if (json.getString("my").equals("0")) {
            entity.setComMeg(false);
        } else {
            entity.setComMeg(true);
        }
        mMsgHandler.append(entity);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Opens a new clip file named by the current millis and records 8000 Hz mono 16-bit PCM on a
     * worker thread, encoding each 2048-byte chunk to AAC. Each chunk is 1024 samples, or 128 ms
     * of audio. If the file cannot be opened, no thread starts.
     */
    public void startRecord() {
        isStartRecord = true;
        isRecording = true;
        start = System.currentTimeMillis();
        mAudioName = start + mAudioSuffix;
        try {
            fos = new FileOutputStream(mPath+mAudioName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        final FileOutputStream out = fos;
        new Thread(new Runnable() {
            @Override
            public void run() {
                VoAACEncoder aacEncoder = new VoAACEncoder();
                aacEncoder.Init(SAMPLERATE, 16000, (short) 1, (short) 1);
                int recBufSize = AudioRecord.getMinBufferSize(SAMPLERATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // The buffer size is raised to at least 2048 bytes so it never falls below the
                // chunk size read each pass.
                if (recBufSize < 2048) recBufSize = 2048;
                byte[] stereoBuffer = new byte[2048];
                final AudioRecord record = new AudioRecord(
                        MediaRecorder.AudioSource.MIC, SAMPLERATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, recBufSize);
                recordInstance = record;
                record.startRecording();
                // The loop runs while recording is on and no newer recording has replaced fos.
                for (;isStartRecord && fos == out;) {
                    int rsize = record.read(stereoBuffer, 0,
                            stereoBuffer.length);
                    byte[] aacBuffer = aacEncoder.Enc(stereoBuffer);
                    // Encoding runs on every pass, but output is written only when the read
                    // returned audio.
                    if (rsize > 0) {
                        // acc长度
                        System.out.println("ret:"+aacBuffer.length);

                        // 写入aac数据
                        try {
                            out.write(aacBuffer);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }
                // The loop ends when stopRecord clears isStartRecord or a newer recording replaces
                // fos. This thread's own recorder, encoder and stream are then closed on it.
                record.stop();
                record.release();
                if (recordInstance == record) {
                    recordInstance = null;
                }
                aacEncoder.Uninit();
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Only clears the flag. The recording thread notices it on its next pass and closes its own
     * recorder, encoder and stream.
     */
    public void stopRecord() {
        isStartRecord = false;
    }

    /**
     *录音
     */
    long start = 0;
    boolean isRecording = false;
    /**
     * Pressing shows the level display and starts recording. Releasing stops it; a clip shorter
     * than 1000 ms (for example, 800 ms) is deleted with a too-short toast.
     * DISMISS_VOICE_AMPLITUDE then uploads only a kept clip.
     */
    private final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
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
                    if(((int)(System.currentTimeMillis() - start))<1000){
                        displayToast(getString(R.string.speak_too_short));
                        isRecordSuccess = false;
                        FileUtils.deleteFile(mPath+mAudioName);
                    }else {
                        isRecordSuccess = true;
                    }
                    mHandler.sendEmptyMessage(DISMISS_VOICE_AMPLITUDE);
                    break;
                default:
                    break;
            }

            return false;
        }
    };


    /**
     * Removes every occurrence of num from the comma-separated unread list: "11,22,11,33" minus 11
     * becomes "22,33". The store is rewritten only if num was present, and commit writes it
     * synchronously.
     */
    public void removeUnreadNumberFromSP(String num) {
        boolean isExist = false;
        SharedPreferences sp = getSharedPreferences("unread_numbers", MODE_PRIVATE);
        String numbers = sp.getString("unread_numbers", "");
        String[] numArr = numbers.split(",");
        for (int i = 0; i < numArr.length; i++) {
            if (numArr[i].equals(num)) {
                isExist = true;
                break;
            }
        }
        if (isExist) {
            String newNumbers = "";
            for (int j = 0; j < numArr.length; j++) {
                if (!numArr[j].equals(num)) {
                    if(newNumbers.equals("")){
                        newNumbers = numArr[j];
                    } else {
                        newNumbers += "," + numArr[j];
                    }
                }
            }
            sp.edit().putString("unread_numbers", newNumbers).commit();
        }
    }

    /**
     * On every resume, fetches this sender's unread messages for this device. Each one is stored
     * as incoming with its read flag and version, then the history is reloaded.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String senderPhone = value.split("-")[0];
        String url = getString(R.string.web_url)+ "androidUnreadListCallback.action";
        Map<String, String> parame = new HashMap<String, String>();
        parame.put("data.deviceId", mDeviceId);
        parame.put("data.senderPhone", senderPhone);
        mAQuery.ajax(url, parame, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json,
                                 AjaxStatus status) {
                super.callback(url, json, status);
                if (json == null) {
                    return;
                }
                try {
                    JSONArray jsonArray = json.getJSONArray("dataList");
                    JSONObject jo = null;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jo = jsonArray.getJSONObject(i);
                        DataItem entity = new DataItem();
                        entity.setId(jo.getString("id"));
                        entity.setFileSize(jo.getInt("fileSize"));
                        entity.setReceiver(jo.getString("receiver"));
                        entity.setSender(jo.getString("sender"));
                        entity.setType(jo.getInt("type"));
                        entity.setUpdateTime(jo.getString("updateTime"));

                        entity.setReaded(jo.getInt("isRead")==1?true:false);
                        entity.setFileName(jo.getString("fileName"));
                        entity.setSenderPhone(jo.getString("senderPhone"));
                        entity.setText(jo.getString("text"));
                        entity.setVersion(jo.getString("appVersion"));

                        entity.setComMeg(true);

                        entity.setPhoneType(jo.getString("phoneType"));

                        mMsgHandler.append(entity);
                    }
                    refreshChatHistory(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A push whose SENDER_PHONE is the open contact resets paging to the first page, rebuilds the
     * store handler, reloads the list and clears the unread mark. Pushes from other senders are
     * ignored here.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.talnoria.expertsystem.mobile.MESSAGE_RECEIVED_ACTION".equals(intent.getAction())) {
                String messge = intent.getStringExtra("extras");
                try {
                    JSONObject jsonObject = new JSONObject(messge);
                    String senderPhone = jsonObject.getString("SENDER_PHONE");
                    if (mSendToPhoneNum.equals(senderPhone)) {

                        mPageIndex = 1;
                        mMsgHandler = new MsgHandler(mSendToPhoneNum);
                        refreshChatHistory(false);
                        removeUnreadNumberFromSP(senderPhone);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws chat rows from the list given at construction and pages older history in when the user
     * scrolls to the top.
     */
    class ChatMsgViewAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

        private final List<DataItem> coll;
        private final LayoutInflater mInflater;

        public ChatMsgViewAdapter(Context context, List<DataItem> coll) {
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

        int IMVT_COM_MSG = 0;
        int IMVT_TO_MSG = 1;

        @Override
        public int getItemViewType(int position) {
            DataItem entity = coll.get(position);
            if (entity.isComMeg()) {
                return IMVT_COM_MSG;
            } else {
                return IMVT_TO_MSG;
            }
        }

        /**
         * Two view types keep recycled rows on the correct side: incoming rows use the left layout
         * and outgoing rows the right.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final DataItem entity = coll.get(position);
            boolean isComMsg = entity.isComMeg();
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                if (isComMsg) {
                    convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, null);

                } else {
                    convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, null);
                    // Only the right-hand (outgoing) layout has a status icon, so ivStatus stays
                    // null for incoming rows.
                    holder.ivStatus = (ImageView) convertView.findViewById(R.id.iv_status);
                }
                holder.tvContent = (TextView) convertView
                        .findViewById(R.id.tv_chatcontent);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                holder.rlContent = (RelativeLayout) convertView.findViewById(R.id.rl_content);
                holder.ivType = (ImageView) convertView.findViewById(R.id.iv_type);
                holder.tvVersion = (TextView) convertView.findViewById(R.id.version);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if(!isComMsg){
                // Status 1 hides the icon, 0 shows it as sending, and -1 shows it as failed with a
                // tap that resends the row's text in place.
                if(entity.getStatus() == 1){
                    holder.ivStatus.setVisibility(View.GONE);
                }else if(entity.getStatus() == 0){
                    holder.ivStatus.setVisibility(View.VISIBLE);
                    holder.ivStatus.setBackgroundResource(R.drawable.msg_state_sending);
                }else if(entity.getStatus() == -1){
                    holder.ivStatus.setVisibility(View.VISIBLE);
                    holder.ivStatus.setBackgroundResource(R.drawable.msg_state_failed);
                    holder.ivStatus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mResendItem = entity;
                            send(entity.getText(),true);
                        }
                    });
                }
            }
            switch (entity.getType()){
                case TYPE_PARAMETER:
                    // Parameter rows show the sender's platform and app version, such as "android"
                    // followed by the version name.
                    holder.tvVersion.setText(entity.getPhoneType()+ entity.getVersion());
                    holder.ivType.setVisibility(View.VISIBLE);
                    holder.ivType.setBackgroundResource(R.drawable.iv_type_par);
                    break;
                case TYPE_PAR_WITHOUT_ERROR:
                    holder.tvVersion.setText(entity.getPhoneType()+ entity.getVersion());
                    holder.ivType.setVisibility(View.VISIBLE);
                    holder.ivType.setBackgroundResource(R.drawable.iv_type_par);
                    break;
                case TYPE_AUDIO:
                    holder.tvVersion.setText("");
                    holder.ivType.setVisibility(View.VISIBLE);
                    holder.ivType.setBackgroundResource(R.drawable.iv_type_audio);
                    break;
                case TYPE_IMAGE:
                    holder.tvVersion.setText("");
                    holder.ivType.setVisibility(View.VISIBLE);
                    holder.ivType.setBackgroundResource(R.drawable.iv_type_pic);
                    break;
                case TYPE_VIDEO:
                    holder.tvVersion.setText("");
                    holder.ivType.setVisibility(View.VISIBLE);
                    holder.ivType.setBackgroundResource(R.drawable.iv_type_video);
                    break;
                case TYPE_TEXT:
                    holder.tvVersion.setText("");
                    holder.ivType.setVisibility(View.GONE);
                    break;
                case TYPE_CHANGEDPAR:
                    holder.tvVersion.setText(entity.getPhoneType()+ entity.getVersion());
                    holder.ivType.setVisibility(View.VISIBLE);
                    holder.ivType.setBackgroundResource(R.drawable.iv_type_par_changed);
                    break;
                default:
                    break;
            }
            holder.isComMsg = isComMsg;
            holder.tvContent.setText(entity.getText());
            holder.tvTime.setText(entity.getUpdateTime());
            // The bubble's tag carries its item for onChatClick and for the long-press actions
            // below.
            holder.rlContent.setTag(entity);
            holder.rlContent.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    ESDialog esDialog = new ESDialog(ChatActivity.this);
                    esDialog.setTitle(R.string.please_choose_item);
                    esDialog.setCancelable(true);
                    esDialog.setSingleListItems(new String[]{getString(R.string.chat_forward), getString(R.string.feedback_delete)}, 0, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, final int which, long id) {
                            // Reads the item back from the pressed view's tag, not from the
                            // position, so it refers to the row that was pressed.
                            DataItem msgEntity = (DataItem) v.getTag();

                            if (which == 0) {
                                // Saved contacts are stored as "_"-separated "number-name"
                                // entries. "1-A_2-B" lists A and B, and picking B forwards the
                                // message id to number 2.
                                SharedPreferences sp = getSharedPreferences("number_list", MODE_PRIVATE);
                                String nufferStr = sp.getString("numbers", null);
                                final String[] nameNumArr;
                                if (nufferStr == null) {
                                    nameNumArr = new String[0];
                                } else if (nufferStr.contains("_")) {
                                    nameNumArr = nufferStr.split("_");
                                } else {
                                    nameNumArr = new String[]{nufferStr};
                                }
                                if (nameNumArr.length > 0) {
                                    String[] numberArray = new String[nameNumArr.length];
                                    for (int i = 0; i < nameNumArr.length; i++) {
                                        numberArray[i] = nameNumArr[i].split("-")[1];
                                    }
                                    ListView listview = new ListView(ChatActivity.this);
                                    listview.setCacheColorHint(Color.TRANSPARENT);
                                    listview.setAdapter(new ArrayAdapter<String>(
                                            ChatActivity.this, R.layout.dlg_list_item,
                                            numberArray));
                                    final ESDialog dialogAlert = new ESDialog(ChatActivity.this);
                                    dialogAlert.setTitle(R.string.test_choose);//设置标题
                                    dialogAlert.setView(listview);
                                    dialogAlert.setCancelable(true);
                                    listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            String url = getString(R.string.web_url) + "dataUpload!forward.action";
                                            Map<String, String> parame = new HashMap<String, String>();
                                            parame.put("id", msgEntity.getId());
                                            parame.put("deviceId", mDeviceId);
                                            parame.put("phone", nameNumArr[position].split("-")[0]);
                                            mAQuery.ajax(url, parame, JSONObject.class, new AjaxCallback<JSONObject>() {
                                                @Override
                                                public void callback(String url, JSONObject json,
                                                                     AjaxStatus status) {
                                                    if (json != null) {
                                                        try {
                                                            String msg = json.getString("msg");
                                                            if ("success".equals(msg)) {
                                                                displayToast(getString(R.string.chat_forward_suc));
                                                            } else {
                                                                displayToast(getString(R.string.chat_forward_failed));
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                            displayToast(getString(R.string.chat_json_parse_failed));
                                                        }
                                                    } else {
                                                        displayToast(getString(R.string.chat_forward_failed_pls_retry));
                                                    }
                                                }
                                            });
                                            dialogAlert.dismiss();
                                        }
                                    });
                                    dialogAlert.show();
                                } else {
                                    Log.d("ChatActivity", "\u8054\u7cfb\u4eba\u4e3a\u7a7a\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
                                }
                            }
                            if (which == 1) {
                                // Deletes by id from the store, then reloads so the row
                                // disappears.
                                mMsgHandler.delete(msgEntity.getId());
                                refreshChatHistory(false);
                            }
                        }
                    });
                    esDialog.show();
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });

            return convertView;
        }

        int firstVisibleItem = 0;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            this.firstVisibleItem = firstVisibleItem;
        }

        /**
         * With fewer than 20 rows there is no older page. At rest with the first row visible it
         * tries the next page and keeps it only if pageIndex × 20 is less than twice the stored
         * count. With 50 stored, page 2 (40 < 100) loads, while page 5 (100 < 100) fails and the
         * index steps back.
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            if(mAdapter.getCount()< PAGE_SIZE){
                return;
            }
            if (scrollState == SCROLL_STATE_IDLE && firstVisibleItem==0) {
                mPageIndex++;
                if(mPageIndex*PAGE_SIZE- mMsgHandler.getDataLength()<mMsgHandler.getDataLength()){
                    refreshChatHistory(true);
                }else{
                    mPageIndex--;
                }
            }
        }
    }

    /**
     * Caches one row's views between getView calls. ivStatus is set only for outgoing rows.
     */
    static class ViewHolder {
        public TextView tvContent;
        public TextView tvTime;
        public RelativeLayout rlContent;
        public ImageView ivType;
        public TextView tvVersion;
        public boolean isComMsg = true;
        public ImageView ivStatus;
    }
    /**
     * Uses a mask passed through a byte cast. For num 0 to 6 it returns that bit: data 5 (binary
     * 101) gives 1 for num 2 and 0 for num 1. For num 8 or more the mask is 0, so the result is 0.
     */
    protected int getIntFromNum(long data, int num ) {
        return (data & (byte) (0x1 << num)) != 0 ? 1 : 0;
    }

    /**
     * Bluetooth read for one parameter. Its callback fills mParams in arrival order and signals
     * mHandler when the last one has been read, or when a reply times out.
     */
    private class ReadParamCommand extends CommandCar {
        public ReadParamCommand(byte[] data) {
            super(CommunicationDataCar.DataMeaning.READ_PARAMETERS, data);
        }

        @Override
        public int callback(byte[] data) {
            if (data != null) {
                Parameter p = mParams.get(mParamIndex);
                // The raw hex goes into defaultValue, which is the value saveFile writes to the
                // parameter file.
                p.defaultValue = DataUtil.convertBytes2HEXString(data);
                // The numeric form is read as a long, except a short for F9 codes at indexes 19
                // and 20.
                if(p.code.startsWith("F0") && mParamIndex>4){
                    p.currentValue = DataUtil.getLong(data);
                }else if(p.code.startsWith("F9") && (mParamIndex == 19 || mParamIndex == 20)){
                    p.currentValue = DataUtil.getShort(data);
                }else {
                    p.currentValue = DataUtil.getLong(data);
                }
                mParamIndex++;
                if (mParamIndex == mParams.size()) {
                    mHandler.sendEmptyMessage(PARAMETER_SAVED);
                }
            } else {
                // A missing reply shows the timeout toast and closes the wait dialog. mParamIndex
                // does not advance, so PARAMETER_SAVED is not sent for this read.
                mHandler.sendEmptyMessage(TIME_OUT);
                dismissReadDataDialog();
            }
            return 0;
        }

    }
}
