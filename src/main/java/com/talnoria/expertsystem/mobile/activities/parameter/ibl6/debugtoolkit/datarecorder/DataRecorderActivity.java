/*
 * Records, replays and uploads mainboard status frames, and shows them as a grid of named on/off
 * indicators grouped into tabs. A bound DataRecoderService delivers 130-byte status packets to
 * onMainboardDataReceive. That method refreshes the grid and, while the service reports recording,
 * appends a 192-byte timestamped frame to a file in the DataPlayer folder on the SD card. Starting
 * and stopping a recording also sets and clears parameter bit F4-07-01 over Bluetooth by a
 * read-modify-write. Opening a file loads all its frames into currentFileDataList, and the seek
 * bar and antoPlayHandler feed them back through the same onMainboardDataReceive path, with mIndex
 * choosing both the tab's CSV and its bit layout.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.datarecorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.CSVFile;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.FilePath;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.ParamsDataUtil;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.FileUtils;
import com.talnoria.expertsystem.mobile.common.util.NetUtils;
import com.talnoria.expertsystem.mobile.common.util.StringUtils;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ReadEnabledCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.WriteParameterValueCommand;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataRecorderActivity extends BaseActivity implements MainboardDataListener
{
    private final String TAG = "DataRecorderActivity";

    /**
     * Delay in milliseconds between frames in automatic playback, so ten frames play back over
     * about 6.3 seconds.
     */
    public static final long COLLECT_INTERVAL = 630;

    /**
     * Fourteen digits from year down to second, so a lexical sort of recording names matches their
     * creation order.
     */
    private static final String DATE_FORMAT = "yyyyMMddHHmmss";

    private static final String FILE_NAME_SUFFIX = "Dat";

    private static final String UPLOAD_DATA_REC_INTERFACE = "dataUpload.action";

    /**
     * what codes for mFileHandler; FILE_TO_OBJECT loads a recording file into memory as frames.
     */
    private static final int FILE_TO_OBJECT = 2;

    private static final int OBJECT_TO_FILE = 1;

    private static final int DIALOG_START = 0;

    private static final int DIALOG_STOP = 70;

    private static final int DIALOG_UPLOAD_FILE = 80;

    private static final int DIALOG_WARNING = 90;

    private static final int DIALOG_MORE_BUTTON = 100;

    private static final int DIALOG_DEVICE_NOT_FOUND = 120;

    private static final int DIALOG_DEVICE_FINDING = 130;

    private static final int DIALOG_DEVICE_CONNECTING = 135;

    private static final int DIALOG_SAVING_FILE = 134;

    private static final int DIALOG_LOADING_FILE = 136;

    private static final int DIALOG_UPLOADING_FILE = 137;

    private static final int DIALOG_ABOUT = 140;

    private static final int DIALOG_CONNECT_FAIL = 150;

    private static final int DIALOG_DEVICE_BLUETOOTH_NOT_SUPPORTED = 160;

    private static final int DIALOG_MUNTI_DEVICE = 170;

    private static final int DIALOG_IS_SHOW_DEMO = 175;

    private static final int DIALOG_MESSAGE = 178;

    private static final int DIALOG_UPDATE = 179;

    private static final int DIALOG_OPEN_FILE = 30;

    private static final int DIALOG_SELECT_CURVE = 10;

    /**
     * what codes that mark the enable and disable writes of F4-07-01, so mWriteHandler can tell
     * their results apart.
     */
    private static final int SET_F40701_ENABLED = 190;

    private static final int SET_F40701_UNENABLED = 191;

    public static final String RECORD_DATA_FILE_HEAD = "BLRD";

    /**
     * Result codes of startRecoder; the record button handler calls stopRecoder for every value
     * other than RECODER_SUCCESS.
     */
    public static final int RECODER_SUCCESS = 1;

    public static final int RECODER_FAILURE_DATA_REQUEST_ERROR = 0;

    public static final int RECODER_FAILURE_DATA_SERVICE_NOT_READY = 2;

    public static final int RECODER_FAILURE_INSUFFICIENT_STORAGE_SPACE = 3;

    public static final int RECODER_FAILURE_EXCEPTION_FILE_WRITTEN = 4;

    public static final int RECODER_FAILURE_SD_UNAVILIABLE = 5;

    private ImageButton mRecButton;
    private ImageButton mPlayButton;
    private ImageButton mOpenButton;
    private ImageButton mUploadButton;
    private ImageButton mStopPlayButton;
    private ImageButton mStopRecButton;
    private TextView mTvCurrentFile;
    private TextView mTvCurrentTime;
    private GridView gridview;
    private SeekBar mSeekBar;
    private RadioGroup radioGroup;
    private AQuery queryClient;
    private AssetManager assetManager;
    private DataItemAdapter dataItemAdapter;
    /**
     * Flat grid list: each CSV row adds one header item followed by its child items, and
     * onMainboardDataReceive expects a header at every ninth position.
     */
    private List<Object> visibleItemList = new ArrayList<Object>();
    /**
     * Asset paths of each tab's CSV, in the same order as the radio buttons and indexed by mIndex.
     */
    private List<String> pathList = new ArrayList<String>();
    /**
     * Frames of the opened file, each a 192-byte array laid out as write2file wrote it; the seek
     * bar position is an index into this list.
     */
    private List<byte[]> currentFileDataList = new ArrayList<byte[]>();
    /**
     * Local flag that gates UI actions; it is separate from isRecording(), which asks the service
     * and gates the file writes.
     */
    private boolean mRecording = false;
    private boolean mPlaying = false;
    /**
     * Opened by startRecoder and closed, but not cleared, by stopRecoder.
     */
    private FileOutputStream mRecodeFileOutputStream;
    /**
     * Name of the current recording or of the last opened file; the upload sends the file with
     * this name.
     */
    private String mFileName;
    private File mRecordeFile = null;
    private long mRecodeStartTime;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so each user
     * checks it first.
     */
    private DataRecoderService mDataRecoderService;
    private ProgressDialog mProgressDialog;
    private AlertDialog mDialog;
    private ArrayAdapter<String> mFileAdapter = null;
    /**
     * Listing of the DataPlayer folder that backs the open-file dialog; refreshed after a
     * successful delete.
     */
    private String[] mFileList;
    /**
     * Finish task handed to onExit, run only after the user confirms and recording is stopped.
     */
    private Runnable mRunnable;

    /**
     * Selected tab, which picks the CSV in pathList and the bit offsets in onMainboardDataReceive;
     * it starts at 0 so the first grid can be built before any tab is checked.
     */
    private int mIndex = 0;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize the view
        setContentView(R.layout.activity_data_recorder);

        // Must follow setContentView, because every findViewById in initWidget depends on the
        // inflated layout.
        initWidget();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds on every start; the service reference arrives later through mConnection, so calls
        // made before then see it as null.
        this.bindService(this.getApplicationContext());
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds through the application context, the same context that onStart bound with.
        this.unbind();
    }

    private void initWidget() {
        queryClient = new AQuery(this);
        mProgressDialog = new ProgressDialog(this);
        // obtain the bluetooth service
        mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        assetManager = getAssets();
        gridview = (GridView) findViewById(R.id.GridView1);
        mSeekBar = (SeekBar) findViewById(R.id.setting_max_time_wiget);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new TitleChangeListener());
        // init buttons
        mRecButton = (ImageButton) findViewById(R.id.seekbar_rec);
        mPlayButton = (ImageButton) findViewById(R.id.seekbar_play);
        mOpenButton = (ImageButton) findViewById(R.id.seekbar_open);
        mUploadButton = (ImageButton) findViewById(R.id.seekbar_upload);
        mStopRecButton = (ImageButton) findViewById(R.id.seekbar_stoprec);
        mStopPlayButton = (ImageButton) findViewById(R.id.seekbar_stopplay);
        ButtonClickListener listener = new ButtonClickListener();
        mPlayButton.setOnClickListener(listener);
        mRecButton.setOnClickListener(listener);
        mStopPlayButton.setOnClickListener(listener);
        mStopRecButton.setOnClickListener(listener);
        mUploadButton.setOnClickListener(listener);
        mOpenButton.setOnClickListener(listener);
        mTvCurrentFile = (TextView) findViewById(R.id.data_player_current_file);
        mTvCurrentTime = (TextView) findViewById(R.id.data_player_current_time);
        mSeekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());
        
        // 读取各个数据TAB的名称
        String path = "data_player/" + Definition.LANGUAGE_TAG + "/status_data_group_name.txt";
        CSVFile file = new CSVFile(assetManager, path);
        int rows = file.getRowCount();
        String name;
        String filePath;
        for (int i = 0; i < rows; i++) {
            name = file.getData(i, 0);
            filePath = file.getData(i, 1);
            RadioButton rb = (RadioButton) radioGroup.getChildAt(i);
            rb.setText(name);
            pathList.add(filePath);
        }
        // makeGrid reads pathList.get(mIndex), so it can only run after this loop has filled
        // pathList.
        makeGrid();
        // The adapter is given visibleItemList itself, which makeGrid and onMainboardDataReceive
        // later change in place.
        dataItemAdapter = new DataItemAdapter(this, R.layout.data_recorder_grid_item, R.id.title, visibleItemList);
        gridview.setAdapter(dataItemAdapter);
    }

    /**
     * Asks the service rather than mRecording, and answers false while the service is not bound.
     */
    public boolean isRecording() {
        if (mDataRecoderService != null) {
            return mDataRecoderService.isRecording();
        } else {
            return false;
        }
    }

    /**
     * 开始录制的方法，准备好相应数据
     * 
     * @return 录制结果码
     */
    public int startRecoder(String fileName, MainboardDataListener l) {
        // The bit write is queued before any storage check, so it is sent even when recording
        // fails here; the caller then calls stopRecoder, which writes the bit false again.
        setEnabledByName("F4-07-01", mWriteHandler, true, SET_F40701_ENABLED);// 开始录制，写参数
        // 判断是否有SD卡可用和是否有空间往卡里存放数据
        int hasSpace = DataUtil.checkSDCard(15 * 1024 * 1024);
        if (hasSpace == 2) {
            File recFile = new File(FilePath.SDCARD + "/\u7535\u68af\u4e13\u5bb6/");
            if (!recFile.exists()) {
                recFile.mkdirs();
            }
            File playFile = new File(FilePath.SDCARD + "/\u7535\u68af\u4e13\u5bb6/DataPlayer/");
            if (!playFile.exists()) {
                playFile.mkdirs();
            }

            // mRecording turns true before the file is created, so after a file or service failure
            // it stays true until the caller's stopRecoder resets it.
            mRecording = true;
            mRecordeFile = new File(FilePath.SDCARD + "/\u7535\u68af\u4e13\u5bb6/DataPlayer/" + fileName);
            // delete This File if existed
            if (mRecordeFile.exists()) {
                mRecordeFile.delete();
            }
            try {
                mRecordeFile.createNewFile();
                // The stream opens the same path as mRecordeFile, and write2file appends every
                // frame through it.
                mRecodeFileOutputStream = new FileOutputStream(FilePath.SDCARD + "/\u7535\u68af\u4e13\u5bb6/DataPlayer/" + fileName);
            } catch (IOException e) {
                e.printStackTrace();
                return RECODER_FAILURE_EXCEPTION_FILE_WRITTEN;
            }
            if (mDataRecoderService != null) {
                // The service sends status packets to l, which the button handler passes as this
                // activity, so each packet reaches onMainboardDataReceive and then write2file.
                boolean isSuccess = mDataRecoderService.startRequestStatusData(l);
                if (isSuccess) {
                    return RECODER_SUCCESS;
                } else {
                    return RECODER_FAILURE_DATA_REQUEST_ERROR;
                }
            } else {
                return RECODER_FAILURE_DATA_SERVICE_NOT_READY;
            }
        } else if (hasSpace == 0) {
            return RECODER_FAILURE_INSUFFICIENT_STORAGE_SPACE;
        } else {
            return RECODER_FAILURE_SD_UNAVILIABLE;
        }
    }

    /**
     * Also runs when nothing is recording, as on every confirmed exit; closing an already closed
     * stream does nothing, and the bit is still written false.
     */
    public void stopRecoder() {
        if (mDataRecoderService != null) {
            // Polling stops before the stream is closed, so later packets are not written to it.
            mDataRecoderService.stopRequestStatusData();
        }
        mRecording = false;
        mRecButton.setVisibility(View.VISIBLE);
        mStopRecButton.setVisibility(View.GONE);
        if (mRecodeFileOutputStream != null) {
            try {
                mRecodeFileOutputStream.flush();
                mRecodeFileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setEnabledByName("F4-07-01", mWriteHandler, false, SET_F40701_UNENABLED);// 结束录制，写参数
    }

    /**
     * 解绑DataRecoderService
     */
    public void unbind() {
        // Unbinds only after a connection was made; before onServiceConnected nothing is unbound.
        if (mDataRecoderService != null) {
            this.getApplicationContext().unbindService(mConnection);
        }
    }

    /**
     * bind the DataRecoderService
     * 
     * @param mContext
     */
    public void bindService(Context mContext) {
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives asynchronously in
        // mConnection.
        Intent serviceIntent = new Intent(mContext, DataRecoderService.class);
        mContext.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.d(TAG, "onServiceConnected");
            // The cast expects the service's LocalServiceBinder, that is, a service running in
            // this process.
            mDataRecoderService = ((DataRecoderService.LocalServiceBinder) service).getService();
            Logger.d(TAG, "mDataRecoderService obj: " + mDataRecoderService);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Logger.d(TAG, "onServiceDisconnected");
            mDataRecoderService = null;
        }
    };

    /**
     * Gives a 14-digit timestamp plus ".Dat", an 18-character name.
     */
    private String getFileName() {
        // 文件名
        return DataUtil.formatTime(System.currentTimeMillis(), DATE_FORMAT) + "." + FILE_NAME_SUFFIX;
    }

    private synchronized void makeGrid() {
        visibleItemList.clear();
        String filePath = pathList.get(mIndex);
        CSVFile file = new CSVFile(assetManager, filePath, false);
        int rows = file.getRowCount();
        for (int i = 0; i < rows; i++) {
            String name = file.getData(i, 0);
            String sonName = file.getData(i, 4);
            String set = file.getData(i, 2);
            String type = file.getData(i, 3);
            DataRecordItem itemIn = new DataRecordItem();
            itemIn.setName(name);
            itemIn.setGroup(Integer.valueOf(set));
            itemIn.setType(Integer.valueOf(type));
            visibleItemList.add(itemIn);
            String[] sonNames = sonName.split("#");
            for (String son : sonNames) {
                DataRecordItem itemSon = new DataRecordItem();
                if (son.contains("@")) {
                    itemSon.setName(son.replace("@", ""));
                    itemSon.setNormal(false);
                } else {
                    itemSon.setName(son);
                    itemSon.setNormal(true);
                }
                visibleItemList.add(itemSon);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        AlertDialog.Builder builder = new AlertDialog.Builder(DataRecorderActivity.this);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        switch (id) {
            case DIALOG_OPEN_FILE:
                // Creates the DataPlayer folder if it is missing and lists its entries; an empty
                // folder or an unusable card gives a toast instead of a dialog.
                if (FilePath.isCanUseSdCard()) {
                    String filePath = new StringBuilder(FilePath.SDCARD).append("/\u7535\u68af\u4e13\u5bb6/DataPlayer/").toString();
                    if (!FileUtils.isFileExist(filePath)) {
                        FileUtils.makeFolders(filePath);
                    }
                    File fp = new File(filePath);
                    mFileList = fp.list();
                    ListView listView = new ListView(this);
                    listView.setCacheColorHint(0);
                    listView.setBackgroundColor(Color.WHITE);
                    mFileAdapter = new ArrayAdapter<String>(this, R.layout.data_player_list_item, R.id.home_list_item_textview, mFileList);
                    listView.setAdapter(mFileAdapter);
                    listView.setOnItemClickListener(new FileOpenListener());
                    // One FileOpenListener takes clicks and another takes long clicks: a click
                    // opens a file and a long click deletes it.
                    listView.setOnItemLongClickListener(new FileOpenListener());
                    if (mFileList.length != 0) {
                        builder.setTitle(R.string.datarecorder_filelist).setView(listView);
                        // The dialog is shown here and kept in mDialog while the method returns
                        // null, so dismissDialog is what closes it.
                        mDialog = builder.create();
                        mDialog.setCanceledOnTouchOutside(true);
                        mDialog.show();
                    } else {
                        displayToast(getString(R.string.datarecorder_no_file));
                    }
                } else {
                    displayToast(getString(R.string.datarecorder_read_sd_error));
                }
                break;
            case DIALOG_UPLOADING_FILE:
                // Only shows the shared progress dialog; the upload callback closes it through
                // dismissDialog.
                mProgressDialog.setMessage(getString(R.string.datarecorder_upload_now));
                mProgressDialog.show();
                break;
        }
        return null;
    }

    /**
     * Routes the six transport buttons; record, play and their stop buttons swap visibility, so
     * only one of each pair shows.
     */
    class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            // 录制
                case R.id.seekbar_rec:
                    // Recording takes two confirmations, first a function notice and then the
                    // target path; the file name is fixed when the first is confirmed.
                    final ESDialog dialog = new ESDialog(DataRecorderActivity.this);
                    dialog.setTitle(R.string.datarecorder_tip);
                    dialog.setMessage(R.string.datarecorder_sp_function_message);
                    dialog.setPositiveButton(R.string.datarecorder_confirm, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            // 开始录制
                            if (mBluetoothService != null && mBluetoothService.isConnected()) {
                                mFileName = getFileName();
                                String mFilePath = getString(R.string.datarecorder_rec_file_save_at) + FilePath.SDCARD + "/\u7535\u68af\u4e13\u5bb6/DataPlayer/" + mFileName;
                                final ESDialog dialog = new ESDialog(DataRecorderActivity.this);
                                dialog.setTitle(R.string.datarecorder_tip);
                                dialog.setMessage(mFilePath);
                                dialog.setPositiveButton(R.string.datarecorder_confirm, new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                mTvCurrentFile.setText(mFileName);
                                            }
                                        });
                                        // Runs in the dialog callback on the UI thread, so file
                                        // creation in startRecoder happens there too.
                                        int isSuccess = startRecoder(mFileName, DataRecorderActivity.this);
                                        // On any failure code the recording is stopped again
                                        // and the record button stays visible.
                                        if (isSuccess == RECODER_SUCCESS) {
                                            mRecButton.setVisibility(View.GONE);
                                            mStopRecButton.setVisibility(View.VISIBLE);
                                        } else {
                                            stopRecoder();
                                        }
                                    }
                                });
                                dialog.setNegativeButton(R.string.datarecorder_cancel, new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        arg0.dismiss();
                                    }
                                });
                                dialog.show();
                            } else {
                                displayToast(getString(R.string.common_bluetooth_failure_disconnect, getString(R.string.datarecorder_record)));
                            }
                        }
                    });
                    dialog.show();
                    break;
            // 结束录制
                case R.id.seekbar_stoprec:
                    // Guarded by mRecording, so a second press writes F4-07-01 again only after a
                    // new recording starts.
                    if (mRecording) {
                        stopRecoder();
                    }
                    break;
            // 回放
                case R.id.seekbar_play:
                    if (mRecording) {
                        displayToast(getString(R.string.datarecorder_can_not_do_in_recording));
                        break;
                    }
                    // Playback needs a non-empty file label, which is set both on opening a file
                    // and on starting a recording.
                    if (StringUtils.isEmpty(mTvCurrentFile.getText().toString())) {
                        break;
                    }
                    playRecoder();
                    break;
            // 停止回放
                case R.id.seekbar_stopplay:
                    // Ignored while recording or when nothing is playing.
                    if (!mRecording) {
                        if (mPlaying) {
                            stopPlayRecoder();
                        }
                    }
                    break;
            // 打开缓冲文件
                case R.id.seekbar_open:
                    if (mRecording) {
                        displayToast(getString(R.string.datarecorder_can_not_do_in_recording));
                    } else {
                        showDialog(DIALOG_OPEN_FILE);
                    }
                    break;
            // 上传文件
                case R.id.seekbar_upload:
                    // Upload checks in order: not recording locally, a file label shown, service
                    // not recording, network up and a known mFileName. Only the recording and
                    // network cases show a toast; the others leave quietly.
                    if (mRecording) {
                        displayToast(getString(R.string.datarecorder_can_not_do_in_recording));
                        break;
                    }
                    if (StringUtils.isEmpty(mTvCurrentFile.getText().toString())) {
                        break;
                    }
                    if (isRecording()) {
                        break;
                    }
                    if (!NetUtils.isNetAvailible(DataRecorderActivity.this)) {
                        displayToast(getString(R.string.osc_net_unavaliable));
                        break;
                    }
                    if (mFileName == null || mFileName.length() == 0) {
                        break;
                    }
                    showDialog(DIALOG_UPLOADING_FILE);
                    // The request names the device by Settings.Secure.ANDROID_ID.
                    String uniqueDeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("type", "7");
                    params.put("deviceId", uniqueDeviceID);
                    // The path is rebuilt from mFileName, which names either the last loaded file
                    // or the last recording.
                    File file = new File(FilePath.SDCARD + "/\u7535\u68af\u4e13\u5bb6/DataPlayer/" + mFileName);
                    params.put("file", file);
                    String url = getString(R.string.web_url) + UPLOAD_DATA_REC_INTERFACE;
                    // AQuery sends the request in the background and calls callback on the UI
                    // thread with the parsed JSON, or null when the request failed.
                    queryClient.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                        public void callback(String url, JSONObject json, AjaxStatus status) {
                            dismissDialog();
                            if (json == null) {
                                displayToast(getString(R.string.osc_net_unavaliable));
                                return;
                            }
                            try {
                                // A reply without "msg" throws JSONException, which is only
                                // printed, so neither toast appears.
                                String upMessage = json.get("msg").toString();
                                displayToast(upMessage);
                                displayToast(getString(R.string.datarecorder_file_upload_success));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Seeking shows a single frame: its status bytes are replayed through onMainboardDataReceive,
     * and its stored hour, minute, second and millisecond are shown.
     */
    class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (currentFileDataList == null || currentFileDataList.size() == 0) {
                return;
            }
            // The bar's max equals the frame count, so its last position is one past the final
            // frame and is clamped: with 10 frames, progress 10 shows frame 9.
            if (progress > currentFileDataList.size() - 1) {
                progress = currentFileDataList.size() - 1;
            }
            byte[] buffer = currentFileDataList.get(progress);// 直接返回当前的数据缓冲包
            byte[] statusBuffer = new byte[130];
            // Bytes 42 to 171 of a frame are the 130 status bytes that write2file stored after its
            // 42 bytes of header and times.
            java.lang.System.arraycopy(buffer, 42, statusBuffer, 0, 172 - 42);
            onMainboardDataReceive(statusBuffer);
            short year = DataUtil.getShort(new byte[] { buffer[10], buffer[11] });
            short month = DataUtil.getShort(new byte[] { buffer[12], buffer[13] });
            short day = DataUtil.getShort(new byte[] { buffer[14], buffer[15] });
            short week = DataUtil.getShort(new byte[] { buffer[16], buffer[17] });
            // Bytes 18 to 25 hold hour, minute, second and millisecond of the first time block in
            // write2file's order; the parts are not zero padded, so "9:5:3.7" can appear.
            String strHour = DataUtil.getShort(new byte[] { buffer[18], buffer[19] }) + "";
            String strMin = DataUtil.getShort(new byte[] { buffer[20], buffer[21] }) + "";
            String strSec = DataUtil.getShort(new byte[] { buffer[22], buffer[23] }) + "";
            String strMs = DataUtil.getShort(new byte[] { buffer[24], buffer[25] }) + "";
            final String time_ = strHour + ":" + strMin + ":" + strSec + "." + strMs;
            runOnUiThread(new Runnable() {
                public void run() {
                    mTvCurrentTime.setText(time_);
                }
            });
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Releasing the bar during playback restarts from the new position; pending frames are
            // removed first so the old playback chain stops.
            if (mPlaying) {
                mPlaying = false;// 停止先前的，再开始当前播放
                antoPlayHandler.removeCallbacksAndMessages(null);
                playRecoder();
            }
        }
    }

    /**
     * mPlaying is set after the first frame is posted but before it runs, since both happen on the
     * UI thread; that frame then sees true and queues the next one.
     */
    private void playRecoder() {
        if (!mPlaying && !mRecording) {
            mStopPlayButton.setVisibility(View.VISIBLE);
            mPlayButton.setVisibility(View.GONE);
            autoPlayFrom(mSeekBar.getProgress());
            // 设置正在播放状态
            mPlaying = true;
        }
    }

    /**
     * 自动回放
     * 
     * @param index
     */
    private void autoPlayFrom(int index) {
        // The frame index travels in arg1.
        Message msgToPlay = antoPlayHandler.obtainMessage();
        msgToPlay.arg1 = index;
        antoPlayHandler.sendMessage(msgToPlay);
    }

    /**
     * Only clears the flag and swaps the buttons; a frame already queued still runs once, sees
     * mPlaying false and queues nothing more.
     */
    public void stopPlayRecoder() {
        if (mPlaying) {
            mPlaying = false;
            mStopPlayButton.setVisibility(View.GONE);
            mPlayButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each message shows frame arg1, moves the seek bar there and, while mPlaying, queues arg1 + 1
     * after COLLECT_INTERVAL ms; an index past the last frame ends playback. With 10 frames,
     * indices 0 to 9 play and index 10 stops it about 6.3 s after the start.
     */
    Handler antoPlayHandler = new Handler() {
        public void handleMessage(Message msg) {
            int index = msg.arg1;
            if (index > currentFileDataList.size() - 1) {
                stopPlayRecoder();
                return;
            }
            byte[] buffer = currentFileDataList.get(index);// 直接返回当前的数据缓冲包
            byte[] statusBuffer = new byte[130];
            java.lang.System.arraycopy(buffer, 42, statusBuffer, 0, 172 - 42);
            onMainboardDataReceive(statusBuffer);
            String strHour = DataUtil.getShort(new byte[] { buffer[18], buffer[19] }) + "";
            String strMin = DataUtil.getShort(new byte[] { buffer[20], buffer[21] }) + "";
            String strSec = DataUtil.getShort(new byte[] { buffer[22], buffer[23] }) + "";
            String strMs = DataUtil.getShort(new byte[] { buffer[24], buffer[25] }) + "";
            final String time_ = strHour + ":" + strMin + ":" + strSec + "." + strMs;
            runOnUiThread(new Runnable() {
                public void run() {
                    mTvCurrentTime.setText(time_);
                }
            });
            onMainboardDataReceive(statusBuffer);
            // 设置进度条显示
            mSeekBar.setProgress(index);
            if (mPlaying) {
                Message msgToPlay = antoPlayHandler.obtainMessage();
                msgToPlay.arg1 = index + 1;
                sendMessageDelayed(msgToPlay, COLLECT_INTERVAL);
            }
        };
    };

    /**
     * On FILE_TO_OBJECT it closes open dialogs, splits the chosen file into frames of 128 + 64 =
     * 192 bytes, the record size of write2file, and resets the seek bar to cover them.
     */
    Handler mFileHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == FILE_TO_OBJECT) {
                dismissDialog();
                showDialog(DIALOG_LOADING_FILE);
                final String fileName_ = (String) msg.obj;
                mFileName = fileName_;
                FileInputStream in = null;
                try {
                    in = new FileInputStream(FilePath.SDCARD + "/\u7535\u68af\u4e13\u5bb6/DataPlayer/" + fileName_);
                    int length = 0;
                    currentFileDataList.clear();
                    byte[] buff = new byte[128 + 64];
                    // buff is reused for every read, so each frame is copied into a new array; a
                    // 1920-byte file yields 10 frames.
                    while ((length = in.read(buff)) != -1) {
                        byte[] tmp = new byte[128 + 64];
                        java.lang.System.arraycopy(buff, 0, tmp, 0, 128 + 64);
                        currentFileDataList.add(tmp);
                    }
                    // Max is the frame count, not count minus one; onProgressChanged clamps the
                    // extra position.
                    mSeekBar.setMax(currentFileDataList.size());
                    mSeekBar.setProgress(0);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        mTvCurrentFile.setText(fileName_);
                    }
                });
            }
            if (msg.what == OBJECT_TO_FILE) {
                showDialog(DIALOG_SAVING_FILE);
                new Thread() {
                    public void run() {
                    };
                }.start();
            }
        }
    };

    /**
     * For a 130-byte buffer this appends one 192-byte record. Bytes 0 to 9 hold three shorts 6, 0,
     * 0 and a 4-byte count of 1. Bytes 10 to 25 and 26 to 41 hold two identical blocks of year,
     * month, weekday, day, hour, minute, second and millisecond. The status bytes fill 42 to 171
     * and 20 zero bytes end it; playback relies on these offsets.
     */
    private void write2file(byte[] buffer) {
        Calendar ca = Calendar.getInstance();// 得到一个Calendar的实例
        short year = (short) ca.get(Calendar.YEAR); // 获取年份
        short month = (short) (ca.get(Calendar.MONTH) + 1); // 获取月份，获取值+1才是真实月份，因为Calendar里的月份是从0-11
        short weekday = (short) ca.get(Calendar.DAY_OF_WEEK); // 星期
        short day = (short) ca.get(Calendar.DAY_OF_MONTH); // 获取日
        short hour = (short) ca.get(Calendar.HOUR_OF_DAY); // 小时
        short minute = (short) ca.get(Calendar.MINUTE); // 分
        short second = (short) ca.get(Calendar.SECOND); // 秒
        // MILLISECOND ranges from 0 to 999, so it fits a short.
        short millis = (short) ca.get(Calendar.MILLISECOND);
        // 保留位20字节
        byte[] right = new byte[20];
        try {
            // 文件头
            mRecodeFileOutputStream.write(DataUtil.shortToByte((short) 6));
            mRecodeFileOutputStream.write(DataUtil.shortToByte((short) 0));
            mRecodeFileOutputStream.write(DataUtil.shortToByte((short) 0));
            // 数据位
            mRecodeFileOutputStream.write(DataUtil.converInt2Btyes(1, 4));// 1条记录
            // 起始时间跟下面每帧数据一样
            mRecodeFileOutputStream.write(DataUtil.shortToByte(year));
            mRecodeFileOutputStream.write(DataUtil.shortToByte(month));
            mRecodeFileOutputStream.write(DataUtil.shortToByte(weekday));
            mRecodeFileOutputStream.write(DataUtil.shortToByte(day));
            mRecodeFileOutputStream.write(DataUtil.shortToByte(hour));
            mRecodeFileOutputStream.write(DataUtil.shortToByte(minute));
            mRecodeFileOutputStream.write(DataUtil.shortToByte(second));
            mRecodeFileOutputStream.write(DataUtil.shortToByte(millis));
            mRecodeFileOutputStream.write(DataUtil.shortToByte(year));
            mRecodeFileOutputStream.write(DataUtil.shortToByte(month));
            mRecodeFileOutputStream.write(DataUtil.shortToByte(weekday));
            mRecodeFileOutputStream.write(DataUtil.shortToByte(day));
            mRecodeFileOutputStream.write(DataUtil.shortToByte(hour));
            mRecodeFileOutputStream.write(DataUtil.shortToByte(minute));
            mRecodeFileOutputStream.write(DataUtil.shortToByte(second));
            mRecodeFileOutputStream.write(DataUtil.shortToByte(millis));
            // 数据
            mRecodeFileOutputStream.write(buffer);
            // 保留位
            mRecodeFileOutputStream.write(right);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The label shows the wall-clock time when the frame is written, read again here rather
        // than reusing the values above.
        runOnUiThread(new Runnable() {
            public void run() {
                Calendar ca = Calendar.getInstance();// 得到一个Calendar的实例
                int hour = ca.get(Calendar.HOUR_OF_DAY); // 小时
                int minute = ca.get(Calendar.MINUTE); // 分
                int second = ca.get(Calendar.SECOND); // 秒
                int millis = ca.get(Calendar.MILLISECOND);
                String time_ = hour + ":" + minute + ":" + second + "." + millis;
                mTvCurrentTime.setText(time_);
            }
        });
    }

    /**
     * 当主控板发送数据过来的时候的回调
     */
    @Override
    public void onMainboardDataReceive(byte[] statusData) {
        if (isRecording()) {
            write2file(statusData);
        }
        // currentIndex is the tab's byte offset and bitBase its first bit. Tabs 0 to 7 use byte 3
        // + 8 * mIndex and bitBase eight times that, so tab 2 gives byte 19 and bit 152. Tabs 8, 9
        // and 11 use bytes 79, 87 and 107 with bitBase again eight times the byte, and tab 10
        // keeps byte 83 and bitBase 0.
        int currentIndex = 3;
        int bitBase = 0;
        currentIndex += mIndex * 8;
        if (mIndex <= 7) {
            bitBase = currentIndex * 8;
        }
        if (mIndex == 8) {
            bitBase = 1264 / 2;
            currentIndex = 79;
        }
        if (mIndex == 9) {
            bitBase = 1392 / 2;
            currentIndex = 87;
        }
        if (mIndex == 11) {
            bitBase = 1712 / 2;
            currentIndex = 107;
        }
        int countTAB = 0;
        for (int i = 0; i < visibleItemList.size(); ) {
            final DataRecordItem item = (DataRecordItem) visibleItemList.get(i);
            // Positions 0, 9, 18 and so on are row headers and take no bit; countTAB counts the
            // headers seen so far, so the children map to consecutive bits.
            if (i % 9 == 0) {
                countTAB++;
                i++;
                continue;
            }
            // Position 1 after one header reads bit bitBase + 0, and position 10 after two headers
            // reads bitBase + 8, so each row of eight children covers one byte.
            int m = bitBase + i - countTAB;// 第几位的bit
            boolean isTrue = DataUtil.getBooleanFrom(statusData, m);
            // Inverted children, marked with '@' in the CSV, show as active when their bit is 0.
            if (item.isNormal()) {
                item.setActive(isTrue);
            } else {
                item.setActive(!isTrue);// 有的记录只有状态为false的时候是正常的
            }
            // Tab 5 (byte 43) turns off every indicator from position 46 on, and positions 46, 55
            // and 64 show as their names the values of bytes 48 (plus one), 49 and 50.
            if (mIndex == 5) {
                if (i >= 46) {
                    item.setActive(false);
                }
                if (i == 46) {
                    int levelIndex = DataUtil.getInt(new byte[] { statusData[currentIndex + 5] }) + 1;
                    item.setName(levelIndex + "");
                }
                if (i == 55) {
                    int levelIndex = DataUtil.getInt(new byte[] { statusData[currentIndex + 6] });
                    item.setName(levelIndex + "");
                }
                if (i == 64) {
                    int levelIndex = DataUtil.getInt(new byte[] { statusData[currentIndex + 7] });
                    item.setName(levelIndex + "");
                }
            } // mIndex 5 end
            // Tab 6 (byte 51) turns off positions 19 to 35 and those above 44, and positions 19
            // and 28 show the values of bytes 53 and 54.
            if (mIndex == 6) {
                int CarUnitIndex = i;
                if (CarUnitIndex >= 19 && CarUnitIndex < 36 || CarUnitIndex > 44) {
                    item.setActive(false);
                }
                if (CarUnitIndex == 19) {
                    int CABIndex = DataUtil.getInt(new byte[] { statusData[currentIndex + 2] });
                    item.setName(CABIndex + "");
                }
                if (CarUnitIndex == 28) {
                    int CABIndex = DataUtil.getInt(new byte[] { statusData[currentIndex + 3] });
                    item.setName(CABIndex + "");
                }
            } // mIndex 6 end
            // Tabs 8 and 9 repeat the general decoding above with the same bit m.
            if (mIndex == 8) {
                isTrue = DataUtil.getBooleanFrom(statusData, m);
                if (item.isNormal()) {
                    item.setActive(isTrue);
                } else {
                    item.setActive(!isTrue);// 有的记录只有状态为false的时候是正常的
                }
            } // mIndex 8 end
            if (mIndex == 9) {
                isTrue = DataUtil.getBooleanFrom(statusData, m);
                if (item.isNormal()) {
                    item.setActive(isTrue);
                } else {
                    item.setActive(!isTrue);// 有的记录只有状态为false的时候是正常的
                }
            } // mIndex 9 end
            // Tab 10 shows no active indicators; the first child of each of its first eight rows
            // is renamed to a number read from fixed bytes: 69-70, 71-72, 73-76, 77 plus one, 78
            // plus one, 95-98, 99-102 and 103-106.
            if (mIndex == 10) {
                item.setActive(false);
                if (i == 1) {
                    long name = DataUtil.getInt(new byte[] { statusData[69], statusData[70] });
                    item.setName(name + "");
                }
                if (i == 10) {
                    long name = DataUtil.getInt(new byte[] { statusData[71], statusData[72] });
                    item.setName(name + "");
                }
                if (i == 19) {
                    long name = DataUtil.getInt(new byte[] { statusData[73], statusData[74], statusData[75], statusData[76] });
                    item.setName(name + "");
                }
                if (i == 28) {
                    long name = DataUtil.getInt(new byte[] { statusData[77] }) + 1;
                    item.setName(name + "");
                }
                if (i == 37) {
                    long name = DataUtil.getInt(new byte[] { statusData[78] }) + 1;
                    item.setName(name + "");
                }
                if (i == 46) {
                    long name = DataUtil.getInt(new byte[] { statusData[95], statusData[96], statusData[97], statusData[98] });
                    item.setName(name + "");
                }
                if (i == 55) {
                    long name = DataUtil.getInt(new byte[] { statusData[99], statusData[100], statusData[101], statusData[102] });
                    item.setName(name + "");
                }
                if (i == 64) {
                    long name = DataUtil.getInt(new byte[] { statusData[103], statusData[104], statusData[105], statusData[106] });
                    item.setName(name + "");
                }
            } // mIndex 10 end
            // Tab 11 lets only positions up to 16 light, that is the first row plus the first
            // seven children of the second.
            if (mIndex == 11) {
                if (i > 16) {// 总共只有17个
                    item.setActive(false);
                }
            } // mIndex 11 end
            i++;
        }
        // notifyDataSetChanged is posted to the UI thread, so a call from any other thread still
        // updates the grid there.
        dataItemAdapter.setObjects(visibleItemList);
        runOnUiThread(new Runnable() {
            public void run() {
                dataItemAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Handles the open-file list: a click loads the file and a long click deletes it without
     * asking.
     */
    class FileOpenListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
        // 长按删除
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final String fileName = ((TextView) view.findViewById(R.id.home_list_item_textview)).getText().toString();
            // The row's text view holds the bare file name inside the DataPlayer folder.
            boolean success = FileUtils.deleteFile(FilePath.SDCARD + "/\u7535\u68af\u4e13\u5bb6/DataPlayer/" + fileName);
            if (success) {
                mFileList = new File(FilePath.SDCARD + "/\u7535\u68af\u4e13\u5bb6/DataPlayer/").list();
                displayToast(getString(R.string.datarecorder_delete_success));
            }
            // After a failed delete the old listing is kept and the adapter is still rebuilt; a
            // folder left empty closes the dialog.
            if (mFileList.length > 0) {
                mFileAdapter = new ArrayAdapter<String>(DataRecorderActivity.this, R.layout.data_player_list_item, R.id.home_list_item_textview,
                        mFileList);
                // The row's parent is the dialog's ListView, which takes the new adapter.
                ListView lv1 = (ListView) view.getParent();
                if (mFileAdapter != null) {
                    mFileAdapter.notifyDataSetChanged();
                    lv1.setAdapter(mFileAdapter);
                }
            } else {
                dismissDialog();
            }
            return true;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String fileName = ((TextView) view.findViewById(R.id.home_list_item_textview)).getText().toString();
            // Loading is posted to mFileHandler, so it runs only after this click returns and the
            // dialog has been dismissed.
            Message msg = mFileHandler.obtainMessage();
            msg.obj = fileName;
            msg.what = FILE_TO_OBJECT;
            mFileHandler.sendMessage(msg);
            dismissDialog();
        }
    }

    // Dismiss a dialog
    public void dismissDialog() {
        // Closes both the progress dialog and the file list dialog; either may be absent or
        // already hidden.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    // 管理不同tab的点击事件
    class TitleChangeListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            visibleItemList.clear();
            mIndex = TitleMapper.getIndexByCheckId(checkedId);
            makeGrid();
            dataItemAdapter.setObjects(visibleItemList);
            dataItemAdapter.notifyDataSetChanged();
        }
    }

    // 写参数结果的handler
    private final Handler mWriteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == null) {
                // 对于写入失败，显示失败信息
                String deal_failure = getResources().getString(R.string.setupwizard_dialog_writedelay_failure);
                displayToast(deal_failure);
            } else {
                if (msg.what == SET_F40701_ENABLED) {
                    if ((Long) msg.obj == 1) {
                        displayToast(getString(R.string.datarecorder_enable_success));
                    } else {
                        displayToast(getString(R.string.datarecorder_enable_failed));
                    }
                }
                if (msg.what == SET_F40701_UNENABLED) {
                    if ((Long) msg.obj == 1) {
                        displayToast(getString(R.string.datarecorder_unenable_success));
                    } else {
                        displayToast(getString(R.string.datarecorder_unenable_failed));
                    }
                }
            }
        }
    };

    /**
     * 读取描述某个P-V的信息
     * 
     * @param name
     *            位名字，如"F4-05-01"
     * @param handler
     *            读参数的handler
     * @param requestMultiplexing
     *            小于等于0表示非复用request，其他表示复用request
     */
    protected void getEnabledByName(String name, Handler handler, int requestMultiplexing) {
        // Splits a name such as "F4-05-01" into parameter code "F4-05" and bit 1, takes the
        // command code from column 10 of that parameter's data, and sends a read only when
        // Bluetooth is connected.
        final String parmArray[] = name.split("-");
        final String PNoStr;
        final String VNo;
        PNoStr = parmArray[0] + "-" + parmArray[1];
        VNo = parmArray[2];
        final String ParmNoString = DataUtil.makeCommandCode(ParamsDataUtil.getParDataByCode(PNoStr, mAllParamsList)[10]);
        // Request bytes are the two command code bytes followed by 4.
        final byte[] enabledString = { DataUtil.convertHEXString2bytes(ParmNoString)[0], DataUtil.convertHEXString2bytes(ParmNoString)[1], 4 };
        final int VNoInt = Integer.parseInt(VNo);// 转换为int
        if (mBluetoothService == null) {
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        }
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            // Values up to 0 build the command with 1 and larger values with 3; setEnabledByName
            // passes -10086, so it uses 1.
            if (requestMultiplexing <= 0) {
                ReadEnabledCommand cmd = new ReadEnabledCommand(enabledString, VNoInt, 1, handler, requestMultiplexing);
                mBluetoothService.sendCommand(cmd);
            } else {
                ReadEnabledCommand cmd = new ReadEnabledCommand(enabledString, VNoInt, 3, handler, requestMultiplexing);
                mBluetoothService.sendCommand(cmd);
            }
        }
    }

    /**
     * 根据名字写参数的某一位，名字规范如"F4-05-01"
     * 
     * @param name
     *            名字
     * @param handler
     *            写参数的handler，必须实现
     * @param isTrue
     *            写入该位的值
     * @param identify
     *            写参数结果消息的what
     */
    protected void setEnabledByName(String name, final Handler handler, final boolean isTrue, final int identify) {
        // Read-modify-write of one bit: the current value is read, bit VNo is set to isTrue, and
        // the value is written back after the two command code bytes. handler gets the write
        // result with identify as what; for "F4-07-01", VNo is 1.
        final String parmArray[] = name.split("-");
        final String PNoStr;
        final int VNo;
        PNoStr = parmArray[0] + "-" + parmArray[1];
        VNo = Integer.parseInt(parmArray[2]);
        final String ParmNoString = DataUtil.makeCommandCode(ParamsDataUtil.getParDataByCode(PNoStr, mAllParamsList)[10]);
        getEnabledByName(name, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.obj == null) {
                            // 对于读取失败，显示失败信息
                            String deal_failure = getResources().getString(R.string.setupwizard_dialog_reddelay_failure);
                            displayToast(deal_failure);
                        } else {
                            // Only replies tagged -10086, the value passed to getEnabledByName
                            // below, are handled.
                            if (msg.what == -10086) {
                                byte[] ctx = (byte[]) msg.obj;
                                // The reply expands to one boolean per bit, so 4 bytes give 32 and
                                // VNo must be below that count.
                                int len = ctx.length * 8;
                                boolean[] boolArray = new boolean[len];
                                for (int i = 0; i < len; i++) {
                                    boolArray[i] = DataUtil.getBooleanFrom(ctx, i);
                                }
                                boolArray[VNo] = isTrue;
                                byte[] ret = DataUtil.getBytesFrom(boolArray);
                                byte[] dataToWrite = new byte[2 + 4];
                                dataToWrite[0] = DataUtil.convertHEXString2bytes(ParmNoString)[0];
                                dataToWrite[1] = DataUtil.convertHEXString2bytes(ParmNoString)[1];
                                // Only the first 4 bytes of the repacked value are written, so the
                                // reply must hold at least 4 bytes.
                                java.lang.System.arraycopy(ret, 0, dataToWrite, 2, 4);
                                // The link is checked again, since it may have dropped between the
                                // read and its reply.
                                if (mBluetoothService != null && mBluetoothService.isConnected()) {
                                    WriteParameterValueCommand cmd = new WriteParameterValueCommand(dataToWrite, handler, identify);
                                    mBluetoothService.sendCommand(cmd);
                                }
                            }
                        }
                    }
                }, -10086);
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation; yes stops recording, which also writes F4-07-01 false,
        // before leaving.
        final ESDialog dialog = new ESDialog(DataRecorderActivity.this);
        dialog.setTitle(R.string.datarecorder_tip);
        dialog.setMessage(R.string.datarecorder_sure_to_exit);
        dialog.setPositiveButton(R.string.datarecorder_yes, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                stopRecoder();
                DataRecorderActivity.super.onBackPressed();
            }
        });
        dialog.setNegativeButton(R.string.datarecorder_no, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onExit(Runnable finishTask) {
        // The finish task is kept and run only after the user confirms and recording stops; no
        // keeps the activity open.
        mRunnable = finishTask;
        final ESDialog dialog = new ESDialog(DataRecorderActivity.this);
        dialog.setTitle(R.string.datarecorder_tip);
        dialog.setMessage(R.string.datarecorder_sure_to_exit);
        dialog.setPositiveButton(R.string.datarecorder_yes, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                stopRecoder();
                runOnUiThread(mRunnable);
            }
        });
        dialog.setNegativeButton(R.string.datarecorder_no, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        dialog.show();
    }

    private void stopRecoderAndOpenLastFile() {
    }

}
