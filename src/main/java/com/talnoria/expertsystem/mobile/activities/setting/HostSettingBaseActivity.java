/*
 * Holds the state and helpers shared by the host setting screens: the parameter array, the list
 * rows for display, the host-type entries and a static motor-type parameter seen by every subclass
 * instance. Parameter metadata is looked up by id in the common parameter table. Values are
 * written through uploadParameter, and the replies arrive on mWriteHandler. A successful
 * motor-type write triggers a follow-up write of the zero-speed parameter, and a failed write
 * clears isContinueUpload, which is passed to every later upload call.
 */
package com.talnoria.expertsystem.mobile.activities.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.ParamsDataUtil;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.data.HostTypeParameter;
import com.talnoria.expertsystem.mobile.data.Parameter;

import java.util.ArrayList;
import java.util.HashMap;

public class HostSettingBaseActivity extends BaseActivity {
    
    /**
     * Intent extra keys that the setting screens use to pass the parameter list between each
     * other.
     */
    protected static final String DATA_ITEMS = "dataItems";
    protected static final String DATA_POSITION = "position";
    protected static final String DATA_SIZE = "size";
    protected static final String SHOW_DIALOG = "showDialog";
    protected static final String USE_LANGUANGHOST = "useLanGuangHost";
    protected static final int MOTOR_TYPE_ID = 312;
    protected static final long MOTOR_TYPE_VALUE_SYNCHRONOUS = 0;
    protected static final long MOTOR_TYPE_VALUE_ASYNCHRONOUS = 1;
    protected static final int COMP_ENABLE_ID = 356;
    protected static final String PAR_ID = "parId";
    private static final int ZERO_SPEED_ID = 255;

    protected Parameter[] mParameters;  //需要设置的参数列表
    /**
     * Static, so every screen built on this class shares one motor-type object;
     * HostSettingActivity assigns it in initData, and the list builder reads it.
     */
    protected static Parameter mMotorTypeParameter;  //电机类型
    private Parameter mZeroSpeed;
    private Parameter mCompEnable;
    protected String[] mHostType;
    protected HostTypeParameter[] mHostTypeParameter;
    protected boolean mUseLanGuangHost = true;
    protected boolean isContinueUpload = true;
    protected int mParametersNum;
    protected static final int PGTYPE = 6;
    protected ArrayList<HashMap<String, Object>> mListItems = new ArrayList<HashMap<String, Object>>();

    /**
     * The payload must be a Long: 1 reports success, 0 failure, and any other value an unknown
     * result; null means no reply was received.
     */
    protected final Handler mWriteHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.obj == null) {
                String strFailiure = getResources().getString(R.string.setupwizard_dialog_writedelay_failure);
                displayToast(strFailiure);
            } else if ((Long) msg.obj == 1) {
                String strSuccess = "";
                strSuccess += getResources().getString(R.string.setupwizard_text_uploadsuccess);
                displayToast(strSuccess);
                updateParametersListItems(mParameters);
                
                // msg.what carries the id of the parameter just written. After a motor-type write,
                // zero speed is set to 5 for asynchronous motors and to 1 for any other value, and
                // that write also reports back here.
                if(msg.what == MOTOR_TYPE_ID){
                    mZeroSpeed = getParameter(ZERO_SPEED_ID);
                    if(mMotorTypeParameter.currentValue == MOTOR_TYPE_VALUE_ASYNCHRONOUS){
                        mZeroSpeed.currentValue = 5;
                        uploadParameter(isContinueUpload, mZeroSpeed, mWriteHandler);
                    }else{
                        mZeroSpeed.currentValue = 1;
                        uploadParameter(isContinueUpload, mZeroSpeed, mWriteHandler);
                    }
                    
                }
            } else if ((Long) msg.obj == 0) {
                // Stops later uploads, because the flag is passed into each uploadParameter call
                // that follows.
                isContinueUpload = false;
                String strFailiure = "";
                strFailiure += getResources().getString(R.string.setupwizard_text_uploadfailure);
                displayToast(strFailiure);
            } else {
                displayToast(getResources().getString(R.string.setupwizard_text_uploadunknown));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Does nothing without a connected service. Uploads happen only if at least one parameter has
     * a changed unsureValue; afterwards every marker is reset, so the same edits are not sent
     * twice.
     */
    protected void tryToUploadParameters() {
        if(mBluetoothService == null){
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        }

        if(mBluetoothService != null && mBluetoothService.isConnected()){
            isContinueUpload = true;
            if (mParameters != null) {
                // -101 marks a value that has not been changed
                boolean needUpload = false;

                for (int i = 0; i < mParameters.length; i++) {
                    if (mParameters[i].unsureValue != -101L) {
                        needUpload = true;
                        break;
                    }
                }

                if (needUpload) {
                    uploadParameters();
                }

                for (int i = 0; i < mParameters.length; i++) {
                    if (mParameters[i].unsureValue != -101L) {
                        mParameters[i].unsureValue = -101L;
                    }
                }
            }
        }
    }
    
    /**
     * Writes every non-null parameter, then writes comp-enable based on the PG type entry: a value
     * of 1 at index PGTYPE gives 0, and any other value gives 1. Requires mParameters to hold a
     * non-null entry at index 6.
     */
    protected void uploadParameters() {
        for (int i = 0; i < mParametersNum; i++) {
            if (mParameters[i] != null) {
                uploadParameter(isContinueUpload, mParameters[i], mWriteHandler);
            }
        }

        //添加电机使能
        mCompEnable = getParameter(COMP_ENABLE_ID);
        if(mParameters[PGTYPE].currentValue == 1){
            mCompEnable.currentValue = 0;
        }else{
            mCompEnable.currentValue = 1;
        }
        uploadParameter(isContinueUpload, mCompEnable, mWriteHandler);
     
    }

    /**
     * 
     * [Summary] 将从蓝芽通讯得到的值，显示在列表中上
     * 
     * @param parameters
     */
    protected void updateParametersListItems(Parameter[] parameters) {
        // Rebuilds the shared mListItems in place, so an adapter bound to this same list sees the
        // new rows after notifyDataSetChanged.
        mListItems.clear();
        int dropLength = 0;
        // Unless the motor is asynchronous, the last two parameters are left out: 9 parameters
        // with a synchronous motor give 7 rows. With no motor type loaded, all rows are kept.
        if(mMotorTypeParameter!= null){
            if(mMotorTypeParameter.currentValue != MOTOR_TYPE_VALUE_ASYNCHRONOUS){
                dropLength = 2;
            }
        }
        if (parameters != null) {
            for (int i = 0; i < parameters.length - dropLength; i++) {

                HashMap<String, Object> map = new HashMap<String, Object>();
                // A null parameter still adds an empty map, so row positions stay aligned with
                // parameter indices.
                if(parameters[i] == null){
                    
                }else{
                    map.put("code", parameters[i].code);
                    map.put("name", parameters[i].name);
                    map.put(PAR_ID, parameters[i].id);
                    int decBit = parameters[i].decDegit;
                    // Values with decimal digits go through accuracyData with decDegit; values
                    // without decimals are stored as the raw currentValue.
                    if (decBit > 0) {
                        map.put("currentvalue", accuracyData(parameters[i].currentValue, decBit));
                    } else {
                        map.put("currentvalue", parameters[i].currentValue);
                    }
                }
                
                mListItems.add(map);
            }
        }
    }
    
   

    /**
     * 
     * [Summary] 根据需要设置的参数ID，获得相应的参数对象，用以进行各种操作
     * 
     * @param id
     * @return
     */
    protected Parameter getParameter(int id) {
        // Builds a new Parameter on each call, so callers never share one. The row for the id is
        // read from mAllParamsList by column position, with column 5 as min and column 4 as max,
        // and the range is written as "min ~ max". The row needs at least 16 columns and numeric
        // values in columns 6, 7 and 11, or an exception is thrown.
        Parameter par = new Parameter();

        this.getAssets();
        String[] strings = ParamsDataUtil.getParDataById(String.valueOf(id), mAllParamsList);

        par.id = id;
        PrefUtil.getInstance(HostSettingBaseActivity.this).get("pattern");
        par.name = strings[1]; // 读统一列表
        par.min = strings[5];
        par.max = strings[4];
        par.range = strings[5] + " ~ " + strings[4];
        par.intDegit = Integer.valueOf(strings[6]);
        par.decDegit = Integer.valueOf(strings[7]);
        par.unit = strings[8];
        par.code = strings[9];
        par.address = strings[10];
        par.length = Integer.valueOf(strings[11]);
        par.note = strings[15];
        return par;
    }

    @Override
    protected void close() {
        this.finish();
        
    }
}
