/*
 * Shows one group of controller parameters in a list, fills it with values read from the device
 * over Bluetooth, and lets the user open a row for editing or add it to, or remove it from, a
 * stored set of commonly used parameters. setupData picks the group from the launching intent.
 * setupOneGroupParameters builds Parameter objects for that group from table rows, and
 * setupParameterGroup sends one read command per row. Each reply reaches mReadParameterHandler,
 * which stores the value in the group's array and redraws the whole group as either a setting list
 * or a monitor list. A "CHANGE_VALUE" broadcast refreshes a single row after an edit; its receiver
 * is registered in onCreate and released in onDestroy.
 */
package com.talnoria.expertsystem.mobile.activities.parameter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.CommonUtil;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.ParamsDataUtil;
import com.talnoria.expertsystem.mobile.common.SharedPreferencesHandler;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ReadParameterValueCommand;
import com.talnoria.expertsystem.mobile.data.Parameter;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds on ParameterSettingBaseActivity and uses several of its members: mParamType, mParameters,
 * mAllParamsList, the setting and monitor adapters with their item lists, and the helpers
 * getIntFromNum, translateSignParameter and displayToast. After setupOneGroupParameters runs,
 * mParameters refers to the array of the group now on screen, so the tap handler and the broadcast
 * receiver index into that array by list position.
 */
public class ParameterListActivity extends ParameterSettingBaseActivity
{
    private static final String TAG = "ParameterSetting";
    
    /*
     * group position:
     * important for indexing parameter values 
     */
    private static final int COMMON_PARAMETERS = 0; // 常用参数
    /**
     * These group positions are used in three ways: as the "UX"/"FX" intent extra that picks the
     * group, as the group passed with each read command and read back as msg.what in the handler,
     * and as the switch keys that choose which array to fill and draw. Changing one value breaks
     * the match between a request and its reply.
     */
    private static final int FLOOR_PARAMETER = 1; // F0-XX 楼层参数
    private static final int OPERATING_PARAMETERS = 2; // 运行参数群
    private static final int TIME_PARAMETERS = 3; // 时间参数
    private static final int INPUT_TYPE = 4; // 输入类型
    private static final int SERVICE_SETTINGS = 5; // 服务设定
    private static final int MOTOR_PARAMETERS_1 = 6; // 电机参数 1
    private static final int MOTOR_PARAMETERS_2 = 7; // 电机参数 2
    private static final int SEGMENT_PI_PARAMETERS = 8; // 分段PI参数
    private static final int ENCODER_PARAMETERS = 9; // 编码器参数
    public static final int CONTROL_PARAMETERS = 10; // 控制参数
    private static final int NO_COMPENSATION_PARAMETERS = 11; // 无补偿参数
    private static final int FB = 12; // FB-XX
    private static final int FC = 13; // FC-XX
    private static final int FD = 14; // FD-XX
    private static final int FX = 15; // FX-XX
    private static final int INPUTSTATE = 16; // 输入信号监视
    private static final int OUTPUTSTATE = 17; // 输出信号监视
    private static final int CARSIGNALS = 18; // 轿厢信号监视
    private static final int OPERATIONEVALUATION = 19; // 运行评估
    private static final int SOFTWARENUMBER = 20; // 软件编号
    public static final int DRIVEPARAMETERS = 21; // U6-xx
    private static final int LOCATIONOFWELLS = 22;// 井道位置
    public static final int FACTORYPARAMETERS = 25; // 出厂参数
    private static final int FE = 27; // FE-XX

    private ListView mParametersListView; // parameter list view
    /**
     * Index of the group on screen, read from the intent in setupData. It is -1 when the extra is
     * missing, which matches no case, so nothing is built.
     */
    private int mGroupPosition;
    /**
     * Set when row 0 of a group is sent with its waiting dialog, and cleared when the reply for
     * the group's last row arrives. While it is set, tapping a row shows a wait message instead of
     * opening the editor.
     */
    private boolean mIsReadingParameter;
    /**
     * Waiting dialog made fresh for each group load. It is dismissed on any failed reply and when
     * the last row's reply arrives, and the user can also cancel it.
     */
    private ESDialog dialogWaiting;
    /**
     * Fetched lazily from the activity group in sendReadParameterCommand and kept afterwards. It
     * stays null until the first read is attempted.
     */
    private BluetoothService mBluetoothService;
    /**
     * Editing mode handed to the editor: 3 for rows whose view tag is "1", otherwise the parameter
     * type taken from the intent.
     */
    private int mSettingParamType;
    /**
     * Largest number of floor-group rows shown. It starts at 69 and is replaced by the first floor
     * reply plus 5, so a reply of 12 limits the list to 17 rows.
     */
    private int mTotalFloorLength = 69;

    /* Array of parameters in each group */
    private Parameter[] mCommonParameters; // 常用参数群
    /**
     * Each array is filled from the parameter table when its group is opened, and read replies
     * land in it by row index. The setting-group arrays are reallocated on every setup. The
     * factory and monitor arrays are created only when null and are then kept.
     */
    private Parameter[] mFactoryParameters;// 出厂参数群 25
    private Parameter[] mFloorParameter; // F0-XX 楼层参数
    private Parameter[] mOperatingParameters; // 运行参数群
    private Parameter[] mTimeParameters; // 时间参数 3
    private Parameter[] mInputType; // 输入类型
    private Parameter[] mServiceSettings; // 服务设定
    private Parameter[] mMotorParameters1; // 电机参数 1
    private Parameter[] mMotorParameters2; // 电机参数 2
    private Parameter[] mSegmentPiParameters; // 分段PI参数
    private Parameter[] mFE; // FE-XX
    private Parameter[] mEncoderParameters; // 编码器参数
    private Parameter[] mControlParameters; // 控制参数
    private Parameter[] mNoCompensationParameters; // 无补偿参数
    private Parameter[] mFB; // FB-XX
    private Parameter[] mFC; // FC-XX
    private Parameter[] mFD; // FD-XX
    private Parameter[] mFX; // FX-XX
    private Parameter[] mInputState; // 输入信号监视
    private Parameter[] mOutputState; // 输出信号监视
    private Parameter[] mCarSignals; // 轿厢信号监视
    private Parameter[] mOperationEvaluation; // 运行评估
    private Parameter[] mSoftwareNumber; // 软件编号
    private Parameter[] mDriveParameters; // U6-XX
    private Parameter[] mLocationOfWells; // 井道位置
   
    /**
     * 长按监听事件，从常用参数组移除参数
     */
    private AdapterView.OnItemLongClickListener OnCommonUseParmeterLongClick = new AdapterView.OnItemLongClickListener() {

        // Confirms and then removes the pressed row from the stored common set. It is only
        // attached while the common group is shown.
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // The unchecked cast expects the adapter's items to be HashMap rows that carry the
            // parameter code under "code".
            @SuppressWarnings("unchecked")
			HashMap<String, Object> map = (HashMap<String, Object>)parent.getAdapter().getItem(position);
            
            final String parCode = (String) map.get("code");
            String confromMsg = String.format(getString(R.string.remove_parmeter_from_common_msg), parCode);
            
            ESDialog dels = new ESDialog(ParameterListActivity.this);
            dels.setTitle(R.string.es_dlg_prompt);
            dels.setMessage(confromMsg);
            dels.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener(){

                // Rebuilds the exact string the add handler stored: the parameter's row from
                // mAllParamsList joined with commas. For example, a row {"12","Speed","1"} becomes
                // "12,Speed,1". Removal matches on this whole string, so the stored entry must
                // still equal the current table row.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    
                    //get data from parameter default list.
                    String[] parData = ParamsDataUtil.getParDataByCode(parCode, mAllParamsList);
                    
                    // combine data into string by using comma.
                    String savePar = "";
                    // A comma goes only between fields and never after the last one, so the result
                    // has the same form the add handler saved.
                    for (int i = 0 ; i < parData.length ; i++) {
                        savePar += parData[i];
                        if (i != parData.length - 1) {
                            savePar += ",";
                        }
                    }
                    
                    // get common used parameter set from shared preference.
                    final SharedPreferences prefs = ParameterListActivity.this.getSharedPreferences("common_params",Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    
                    // The common set is stored as a list of these joined strings under
                    // "commonParamSet" in the private "common_params" preferences.
                    List<String> commonParamStrings = SharedPreferencesHandler.getStringList(prefs, "commonParamSet", null);

                    // remove the parameter from the set.
                    commonParamStrings.remove(savePar);

                    // commit writes synchronously, so setupData, called right after, reads the
                    // reduced list. It rebuilds the common group in a new array and reads every
                    // remaining row from the device again.
                    SharedPreferencesHandler.putStringList(editor, "commonParamSet", commonParamStrings).commit();
                    ParameterListActivity.this.setupData();
                    ParameterListActivity.this.displayToast(getString(R.string.parmeter_remove_success));
                
                }

            });
            
            dels.setNegativeButton(R.string.setting_btn_cancel, new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
                
                
            });
            
            dels.show();
            
            // Returning true consumes the long press, so the item click handler does not also run
            // for it.
            return true;
        }
        
    };
    
    /**
     * 单击参数事件，进入修改参数activity
     * 
     */
    private AdapterView.OnItemClickListener OnParametersItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {

            // The intent gets a target class only when the row has a tag. The editor then receives
            // the row position, the editing mode and the Parameter object itself.
            Intent intent = new Intent();
           
            // With a Bluetooth service present, a row is not opened while a group read is still in
            // progress. This keeps the editor from starting before the group's reads have
            // finished.
            if (CommonUtil.isBluetoothService(ParameterListActivity.this.mBluetoothService)) {
                
                if (!mIsReadingParameter) {
                    
                    if (view.getTag() != null) { 
                        if ("1".equals(view.getTag().toString())) {
                            
                            mSettingParamType = 3;
                            
                        } else {
                            
                            mSettingParamType = mParamType;
                            
                        }
                        
                        intent.putExtra("position", position);
                        intent.putExtra("setting_paramater_type", mSettingParamType);
                        // a signed parameter read as unsigned 16-bit value is shown as negative
                        if (Float.parseFloat(mParameters[position].min) < 0.0F
                                && mParameters[position].currentValue >= 32768L) {
                            // This changes the stored value itself, so the fold happens only once.
                            // For example, 65436 becomes 65436 - 65536 = -100; a second tap sees
                            // -100, which is below 32768 and is left alone. Only parameters whose
                            // min is negative are folded.
                            mParameters[position].currentValue = mParameters[position].currentValue - 65536L;
                        }
                        intent.putExtra("prmt_list", mParameters[position]);
                        
                        intent.setClass(ParameterListActivity.this, ParameterSettingActivity.class);
                    }
                    ParameterListActivity.this.startActivity(intent);
                } else {
                    
                    ParameterListActivity.this.displayToast(getString(R.string.parmeter_setting_isreading_waiting));
                }
                
            } else {

                // Without a Bluetooth service the row opens at once. There is no reading check and
                // no sign fold, and the editor gets whatever value the array holds.
                if (view.getTag() != null) {    
                    if ("1".equals(view.getTag().toString())) {
                        
                        mSettingParamType = 3;
                        
                    } else {
                        
                        mSettingParamType = mParamType;
                    }
                    
                    intent.putExtra("position", position);
                    intent.putExtra("setting_paramater_type", mSettingParamType);
                    intent.putExtra("prmt_list", mParameters[position]);
                    
                    intent.setClass(ParameterListActivity.this, ParameterSettingActivity.class);
                }
                ParameterListActivity.this.startActivity(intent);
            }
        }
    };
    
    
    /**
     * 长按监听事件，添加参数到常用参数组
     */
     
	private AdapterView.OnItemLongClickListener OnParmeterLongClick = new AdapterView.OnItemLongClickListener() {

        // Offers to add the pressed row to the common set. It is attached to every setting group
        // except the common group and group 15.
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                long id) {
        @SuppressWarnings("unchecked")
		HashMap<String, Object> map = (HashMap<String, Object>)parent.getAdapter().getItem(position);
            
            final String parCode = (String) map.get("code");
            String confromMsg = String.format(getString(R.string.add_parmeter_to_common_msg), parCode);
            
            ESDialog dial = new ESDialog(ParameterListActivity.this);
            dial.setTitle(R.string.es_dlg_prompt);
            dial.setMessage(confromMsg);
            dial.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener(){

                // Builds the same comma-joined table row as the remove handler, so an entry added
                // here can be matched and removed there later.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    
                    //get data from parameter default list.
                    String[] parData = ParamsDataUtil.getParDataByCode(parCode, mAllParamsList);
                    
                    // combine data into string by using comma.
                    String savePar = "";
                    for (int i = 0 ; i < parData.length ; i++) {
                        savePar += parData[i];
                        if (i != parData.length - 1) {
                            savePar += ",";
                        }
                    }
                    
                    // get common used parameter set from shared preference.
                    final SharedPreferences prefs = ParameterListActivity.this.getSharedPreferences("common_params",Context.MODE_PRIVATE);
                    List<String> commonParamStrings = SharedPreferencesHandler.getStringList(prefs, "commonParamSet", null);
                    
                    // The match is on the full joined string. A second long press on the same
                    // parameter only shows the already-present message and stores nothing.
                    if (commonParamStrings.contains(savePar)) {
                        // if the parameter is in set.
                        ParameterListActivity.this.displayToast(getString(R.string.parmeter_has_exist));
                    } else {
                        // if the parameter wasn't in set.
                        commonParamStrings.add(savePar);
                        // An editor is opened only when something is actually added. commit writes
                        // the enlarged list back under the same key.
                        SharedPreferences.Editor editor = prefs.edit();
                        SharedPreferencesHandler.putStringList(editor, "commonParamSet", commonParamStrings).commit();
                        ParameterListActivity.this.displayToast(getString(R.string.parmeter_add_success));
                    }
                
                }

            });
            
            dial.setNegativeButton(R.string.setting_btn_cancel, new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            
            dial.show();
            
            // Consumes the long press so the tap handler does not open the editor as well.
            return true;
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // Only the layout, the list view and the receiver are set up here. The data is loaded in
        // onStart, so the group is rebuilt each time the activity becomes visible, including on
        // return from the editor.
        setContentView(R.layout.activity_parameteritems);

        mParametersListView = (ListView)this.findViewById(R.id.parameter_list);
        
        // Registered once per activity instance and released in onDestroy.
        registerBroadCastReceiver();
        
    }
    
    
    @Override
    public void onStart() {
        
        super.onStart();
        // Each start rebuilds the current group. Groups whose arrays are newly allocated send
        // fresh read commands, so values changed in the editor are read back from the device.
        setupData(); 
        
    }

    /**
     * set up parameter list view.
     * @param parameters 参数
     */
    private void setupParametersListView(Parameter[] parameters) {
        
        // The array is passed to the base-class setup before the adapter is attached. The same tap
        // handler serves every setting group.
        setupParametersData(parameters);
        
        mParametersListView.setAdapter(mSetParametersAdapter);
        
        mParametersListView.setOnItemClickListener(OnParametersItemClickListener);
        
        // The common group gets the remove handler. Every other setting group except position 15
        // (FX) gets the add handler; no long-click handler is set here for FX.
        if (mGroupPosition == 0) {
            
            mParametersListView.setOnItemLongClickListener(OnCommonUseParmeterLongClick);
            
        } else if (15 != mGroupPosition) { 
            
            mParametersListView.setOnItemLongClickListener(OnParmeterLongClick);
            
        }

    }
    
    /**
     * set up monitor parameter list view.
     * @param parameters 参数
     */
    private void setupMonitorParametersListView(Parameter[] parameters) {

        // Monitor lists get only the tap handler. With no long-click handler, monitor rows cannot
        // be added to the common set from this screen.
        setupMonitorParametersData(parameters);
        mParametersListView.setAdapter(mMonitorParametersAdapter);
        mParametersListView.setOnItemClickListener(OnParametersItemClickListener);
    }
    
    /**
     * update set parameter list data.
     * 更新参数数据。
     */
    private void upDateParameters(int mGroupPosition) {

        // Cleared first so that the floor row cap, and the receiver's F0-00 check, apply only
        // while the floor group is drawn. The floor case sets it again.
        isFloorPar = false;
        
        // Groups 0 to 15 and FE use the setting-list formatter. Groups 16 to 22 and the factory
        // group use the monitor formatter. A position that matches no case changes nothing on
        // screen.
        switch(mGroupPosition){
        case ParameterListActivity.COMMON_PARAMETERS:
            upDateSetParametersListItems(mCommonParameters);
            break;
        case ParameterListActivity.FLOOR_PARAMETER:
            isFloorPar = true;
            upDateSetParametersListItems(mFloorParameter);
            break;
        case ParameterListActivity.OPERATING_PARAMETERS:
            upDateSetParametersListItems(mOperatingParameters);
            break;
        case ParameterListActivity.TIME_PARAMETERS:
            upDateSetParametersListItems(mTimeParameters);
            break;
        case ParameterListActivity.INPUT_TYPE:
            upDateSetParametersListItems(mInputType);
            break;
        case ParameterListActivity.SERVICE_SETTINGS:
            upDateSetParametersListItems(mServiceSettings);
            break;
        case ParameterListActivity.MOTOR_PARAMETERS_1:
            upDateSetParametersListItems(mMotorParameters1);
            break;
        case ParameterListActivity.MOTOR_PARAMETERS_2:
            upDateSetParametersListItems(mMotorParameters2);
            break;
        case ParameterListActivity.SEGMENT_PI_PARAMETERS:
            upDateSetParametersListItems(mSegmentPiParameters);
            break;  
        case ParameterListActivity.ENCODER_PARAMETERS:
            upDateSetParametersListItems(mEncoderParameters);
            break;  
        case ParameterListActivity.CONTROL_PARAMETERS:
            upDateSetParametersListItems(mControlParameters);
            break;  
        case ParameterListActivity.NO_COMPENSATION_PARAMETERS:
            upDateSetParametersListItems(mNoCompensationParameters);
            break;   
        case ParameterListActivity.FB:
            upDateSetParametersListItems(mFB);
            break;   
        case ParameterListActivity.FC:
            upDateSetParametersListItems(mFC);
            break;   
        case ParameterListActivity.FD:
            upDateSetParametersListItems(mFD);
            break;   
        case ParameterListActivity.FX:
            upDateSetParametersListItems(mFX);
            break;   
        case ParameterListActivity.INPUTSTATE:
            upDateMonitorParametersListItems(mInputState);
            break;
        case ParameterListActivity.OUTPUTSTATE:
            upDateMonitorParametersListItems(mOutputState);
            break;
            
        case ParameterListActivity.CARSIGNALS:
            upDateMonitorParametersListItems(mCarSignals);
            break;
        case ParameterListActivity.OPERATIONEVALUATION:
            upDateMonitorParametersListItems(mOperationEvaluation);
            break;
        case ParameterListActivity.SOFTWARENUMBER:
            upDateMonitorParametersListItems(mSoftwareNumber);
            break;
        case ParameterListActivity.DRIVEPARAMETERS:
            upDateMonitorParametersListItems(mDriveParameters);
            break;
        case ParameterListActivity.LOCATIONOFWELLS:
            upDateMonitorParametersListItems(mLocationOfWells);
            break;
        case ParameterListActivity.FACTORYPARAMETERS:
            upDateMonitorParametersListItems(mFactoryParameters);
            break;
        case ParameterListActivity.FE:
            upDateSetParametersListItems(mFE);
            break;   

        }
    }
    
    /**
     * update set parameter list items
     * 
     * @param values an array to update data to all group items
     */
    private void upDateSetParametersListItems(Parameter[] values){

        // The list is rebuilt from scratch on every call, so each single reply redraws the whole
        // group rather than one row.
        mSetParametersListItems.clear();
        
        int length = values.length;
        // The row count is cut to mTotalFloorLength only in the floor group. For example, 90 floor
        // rows with a cap of 17 show rows 0 to 16, while the rows left out still hold their read
        // values in the array.
        if(isFloorPar && mTotalFloorLength < length){
            length = mTotalFloorLength;
        }        

        for (int i = 0; i < length ; i++) {
            
            HashMap<String, Object> map = new HashMap<String, Object>();
            
            map.put("code", values[i].code); // 编码
            
            // Rows take one of three display forms. Bit-mode rows go through getIntFromNum with
            // the row's several value. 7-segment rows are decoded from the value's bytes. All
            // other rows are scaled by decDegit decimal places.
            if(values[i].bitVariable == 1){ // bit mode.
                map.put("currentvalue", getIntFromNum(values[i].currentValue, values[i].several));
            }else{
                int decDegit = values[i].decDegit;
                String tmpAccurateValue = DataUtil.accuracyData(values[i].currentValue, decDegit); // accurate value.
                if(values[i].isLed == 1){ // 7 segments.
                    map.put("currentvalue", DataUtil.getFloorParameter(DataUtil.longToByte(values[i].currentValue)));
                }else{
                    /**如果数字为负值，16进制转换过来的需要显示为负数**/
                    if(Float.parseFloat(values[i].min)<0){ //如果为负数 16进制转换过来的数
                        // The same 16-bit sign fold is done here for display only, on the raw
                        // value before it is formatted. The stored currentValue is left unchanged.
                        if(values[i].currentValue>=32768){
                            // A raw 16-bit value of 65535 is shown as 65535 - 65536 = -1 before it
                            // is scaled by decDegit. Values below 32768 are shown as read.
                            String value = DataUtil.accuracyData(values[i].currentValue - 65536, decDegit);
                            map.put("currentvalue", value);
                        }else{
                            map.put("currentvalue", tmpAccurateValue);
                        }
                    }else{
                        map.put("currentvalue", tmpAccurateValue);
                    }
                }
            }
            
            // The remaining keys are copied unchanged. "range" holds the min ~ max text built in
            // setupParameterGroup, and "extending" carries the row's order.
            map.put("unit", values[i].unit); // 单位
            map.put("name", values[i].name); // 参数名
            map.put("range", values[i].range); // min-max range.
            map.put("defaultValue", values[i].defaultValue); //默认值
            map.put("runchange",values[i].runChange);
            map.put("extending", values[i].order); // 顺序
            
            mSetParametersListItems.add(map);
        }
        
        mSetParametersAdapter.notifyDataSetChanged();
    }
    
    /**
     * update monitor parameter list items
     * 
     * @param values 更新数据到各个项目
     */
    private void upDateMonitorParametersListItems(Parameter[] values){

        mMonitorParametersListItems.clear();

        // Monitor rows are always shown as a scaled decimal. No bit, 7-segment or sign handling is
        // applied, and the note column is added.
        for (int i = 0; i < values.length ; i++) {
            
            HashMap<String, Object> map = new HashMap<String, Object>();
            
            map.put("code", values[i].code); // 编码
            
            int decDegit = values[i].decDegit;

            map.put("currentvalue", DataUtil.accuracyData(values[i].currentValue, decDegit));
            
            map.put("name", values[i].name); // 参数名
            map.put("unit", values[i].unit);
            map.put("note", values[i].note);
            map.put("extending", values[i].order); // 顺序
            mMonitorParametersListItems.add(map);
        }
        
        mMonitorParametersAdapter.notifyDataSetChanged();
    }


	/**
     * send read parameter command.
     * 
     * @param commandcode 读取参数的命令代码
     * @param groupPos 当前参数组成员
     * @param itemPos 此组中项目位置
     * @param isShow whether to show the waiting dialog for the first item
     */
    private void sendReadParameterCommand(byte[] commandcode, int groupPos, int itemPos, boolean isShow){
   
        // If the service is still null or not connected, the command is dropped without any
        // message. No waiting dialog appears in that case, so mIsReadingParameter stays false and
        // rows can be opened at once.
        if ( this.mBluetoothService == null) {
            this.mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        }
        
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
           
            // The handler, group and row index travel with the command. The reply can then be
            // routed back to the right slot through msg.what and msg.arg1.
            ReadParameterValueCommand readparams = new ReadParameterValueCommand(commandcode, mReadParameterHandler, groupPos, itemPos );
            this.mBluetoothService.sendCommand(readparams);
            
            // Only row 0 opens the dialog and sets the reading flag; later rows of the same group
            // add no dialog. Every call from setupParameterGroup passes true, so each group load
            // shows the dialog once, as long as row 0 produced a command.
            if (itemPos == 0 && isShow) {
                mIsReadingParameter = true;
                dialogWaiting = new ESDialog(this);
                dialogWaiting.setIcon(R.drawable.es_dialog_icon);
                dialogWaiting.setTitle(R.string.msg_waiting);
                dialogWaiting.setMessage(R.string.loading_data);
                dialogWaiting.setImage(R.drawable.es_dialog_loading);
                dialogWaiting.setIsAnimation(true);
                dialogWaiting.setCancelable(true);
              
                dialogWaiting.show();
            }
        }
    }
    
    /**
     *  read parameter value handler.
     */
    private final Handler mReadParameterHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            
            // A null obj marks a failed read: a failure message is shown and the dialog is closed.
            // The reading flag is cleared here only when the failed row is the last row of the
            // drive group; for any other group it is left as it is.
            if (msg.obj == null) {
                
                String prompt = ParameterListActivity.this.getResources().getString(
                        R.string.setupwizard_dialog_reddelay_failure);
                ParameterListActivity.this.displayToast(prompt);
                
                if (msg.what == ParameterListActivity.DRIVEPARAMETERS) { 
                    if (msg.arg1 == ParameterListActivity.this.mDriveParameters.length - 1) {
                        mIsReadingParameter = false;
                    }
                } 
                
                if (ParameterListActivity.this.dialogWaiting != null) {
                    ParameterListActivity.this.dialogWaiting.dismiss();
                }
            } else {
            // Ends up as the size of the group that sent the reply. It stays 0 for an unknown
            // group, and since row indices start at 0, no last-row handling happens for that
            // group.
            int arraylength = 0;    
            switch (msg.what) {
            case ParameterListActivity.COMMON_PARAMETERS:
                arraylength = ParameterListActivity.this.mCommonParameters.length;
                // A late reply for a row that a removal took away finds no row.
                if (msg.arg1 < arraylength) {
                    ParameterListActivity.this.mCommonParameters[msg.arg1].currentValue = (Long)msg.obj;
                }
                break;
            case ParameterListActivity.FACTORYPARAMETERS:
                arraylength = ParameterListActivity.this.mFactoryParameters.length;
                ParameterListActivity.this.mFactoryParameters[msg.arg1].currentValue = (Long)msg.obj;
                break;
            case ParameterListActivity.FLOOR_PARAMETER:
                arraylength = ParameterListActivity.this.mFloorParameter.length;
                Logger.d(TAG, "floor parameter: " + (Long)msg.obj);
                ParameterListActivity.this.mFloorParameter[msg.arg1].currentValue = (Long)msg.obj;
                
                // Only the first floor reply after isFirstIn is set fixes the cap, as its value
                // plus 5. With a first reply of 10, at most 15 floor rows are listed until an
                // F0-00 change resets isFirstIn.
                if (isFirstIn) {
                    isFirstIn = false;
                    mTotalFloorLength = (int)(ParameterListActivity.this.mFloorParameter[msg.arg1].currentValue + 5);
                }
                
                break;
            case ParameterListActivity.OPERATING_PARAMETERS:
                arraylength = ParameterListActivity.this.mOperatingParameters.length;
                ParameterListActivity.this.mOperatingParameters[msg.arg1].currentValue = (Long)msg.obj;
                break;
            case ParameterListActivity.TIME_PARAMETERS:
                arraylength = ParameterListActivity.this.mTimeParameters.length;
                ParameterListActivity.this.mTimeParameters[msg.arg1].currentValue = (Long)msg.obj;
                break;
            case ParameterListActivity.INPUT_TYPE:
                arraylength = ParameterListActivity.this.mInputType.length;
                ParameterListActivity.this.mInputType[msg.arg1].currentValue = (Long)msg.obj;
                break;
            case ParameterListActivity.SERVICE_SETTINGS:
                arraylength = ParameterListActivity.this.mServiceSettings.length;
                ParameterListActivity.this.mServiceSettings[msg.arg1].currentValue = (Long)msg.obj;
                break;
            case ParameterListActivity.MOTOR_PARAMETERS_1:
                arraylength = ParameterListActivity.this.mMotorParameters1.length;
                ParameterListActivity.this.mMotorParameters1[msg.arg1].currentValue = (Long)msg.obj;
                break;
            case ParameterListActivity.MOTOR_PARAMETERS_2:
                arraylength = ParameterListActivity.this.mMotorParameters2.length;
                ParameterListActivity.this.mMotorParameters2[msg.arg1].currentValue = (Long)msg.obj;
                break;
            case ParameterListActivity.SEGMENT_PI_PARAMETERS:
                arraylength = ParameterListActivity.this.mSegmentPiParameters.length;
                ParameterListActivity.this.mSegmentPiParameters[msg.arg1].currentValue = (Long)msg.obj;
                break;  
            case ParameterListActivity.ENCODER_PARAMETERS:
                arraylength = ParameterListActivity.this.mEncoderParameters.length;
                ParameterListActivity.this.mEncoderParameters[msg.arg1].currentValue = (Long)msg.obj;
                break;  
            case ParameterListActivity.CONTROL_PARAMETERS:
                arraylength = ParameterListActivity.this.mControlParameters.length;
                ParameterListActivity.this.mControlParameters[msg.arg1].currentValue = (Long)msg.obj;
                break;  
            case ParameterListActivity.NO_COMPENSATION_PARAMETERS:
                arraylength = ParameterListActivity.this.mNoCompensationParameters.length;
                ParameterListActivity.this.mNoCompensationParameters[msg.arg1].currentValue = (Long)msg.obj;
                break;   
            case ParameterListActivity.FB:
                arraylength = ParameterListActivity.this.mFB.length;
                ParameterListActivity.this.mFB[msg.arg1].currentValue = (Long)msg.obj;
                break;   
            case ParameterListActivity.FC:
                arraylength = ParameterListActivity.this.mFC.length;
                ParameterListActivity.this.mFC[msg.arg1].currentValue = (Long)msg.obj;
                break;   
            case ParameterListActivity.FD:
                arraylength = ParameterListActivity.this.mFD.length;
                ParameterListActivity.this.mFD[msg.arg1].currentValue = (Long)msg.obj;
                break;   
            case ParameterListActivity.FX:
                arraylength = ParameterListActivity.this.mFX.length;
                ParameterListActivity.this.mFX[msg.arg1].currentValue = (Long)msg.obj;
                break;
            case ParameterListActivity.FE:
                arraylength = ParameterListActivity.this.mFE.length;
                ParameterListActivity.this.mFE[msg.arg1].currentValue = (Long)msg.obj;
                break;       
            case ParameterListActivity.INPUTSTATE:
                arraylength = ParameterListActivity.this.mInputState.length;
                ParameterListActivity.this.mInputState[msg.arg1].currentValue = (Long)msg.obj;
                break;  
            case ParameterListActivity.OUTPUTSTATE:
                arraylength = ParameterListActivity.this.mOutputState.length;
                ParameterListActivity.this.mOutputState[msg.arg1].currentValue = (Long)msg.obj;
                break; 
            case ParameterListActivity.CARSIGNALS:
                arraylength = ParameterListActivity.this.mCarSignals.length;
                ParameterListActivity.this.mCarSignals[msg.arg1].currentValue = (Long)msg.obj;
                break; 
            case ParameterListActivity.OPERATIONEVALUATION:
                arraylength = ParameterListActivity.this.mOperationEvaluation.length;
                ParameterListActivity.this.mOperationEvaluation[msg.arg1].currentValue = (Long)msg.obj;
                break; 
            case ParameterListActivity.SOFTWARENUMBER:
                arraylength = ParameterListActivity.this.mSoftwareNumber.length;
                ParameterListActivity.this.mSoftwareNumber[msg.arg1].currentValue = (Long)msg.obj;
                break; 
            case ParameterListActivity.DRIVEPARAMETERS:
                arraylength = ParameterListActivity.this.mDriveParameters.length;
                // For the six listed U6 codes, the reply carries raw bytes. translateSignParameter
                // turns them into a signed value using the row's byte length. Every other row, in
                // this group and in the others, arrives as a Long.
                if ("U6-01".equals(ParameterListActivity.this.mDriveParameters[msg.arg1].code)
                		|| "U6-02".equals(ParameterListActivity.this.mDriveParameters[msg.arg1].code)
                		|| "U6-04".equals(ParameterListActivity.this.mDriveParameters[msg.arg1].code)
                		|| "U6-05".equals(ParameterListActivity.this.mDriveParameters[msg.arg1].code)
                		|| "U6-06".equals(ParameterListActivity.this.mDriveParameters[msg.arg1].code)
                		|| "U6-07".equals(ParameterListActivity.this.mDriveParameters[msg.arg1].code)	) {
                	byte[] temp = (byte[]) msg.obj;
                	ParameterListActivity.this.mDriveParameters[msg.arg1].currentValue = translateSignParameter(
                			temp,ParameterListActivity.this.mDriveParameters[msg.arg1].length);
                } else {
                	ParameterListActivity.this.mDriveParameters[msg.arg1].currentValue = (Long)msg.obj;
                }                
                break;
            case ParameterListActivity.LOCATIONOFWELLS:
                arraylength = ParameterListActivity.this.mLocationOfWells.length;
                ParameterListActivity.this.mLocationOfWells[msg.arg1].currentValue = (Long)msg.obj;
                break;
            }
            
            // the last item of the group has been read.
            if (msg.arg1 == (arraylength - 1)) {
                
                // The reply for the group's last row ends the load. The flag is cleared so rows
                // can be opened, and the dialog is closed. The test looks only at the row index.
                mIsReadingParameter = false;
                if (ParameterListActivity.this.dialogWaiting != null) {
                    ParameterListActivity.this.dialogWaiting.dismiss();
                }
            }
            // Every successful reply redraws the group shown now, chosen by mGroupPosition, after
            // its value has been stored in the array named by msg.what.
            ParameterListActivity.this.upDateParameters(ParameterListActivity.this.mGroupPosition);
            }
        }
    };
    
    /**
     * setup parameter data.
     */
    private void setupData() {
        
        Intent intent = getIntent();
        // The parameter type decides which extra holds the group: "UX" for type 0 and "FX" for
        // type 1. Any other type, including a missing extra (-1), builds nothing and leaves the
        // list as it was.
        mParamType = intent.getIntExtra("paramater_type", -1); // get parameter type.
        
        if ( mParamType == 0) {
            
                mGroupPosition = intent.getIntExtra("UX", -1);
                // setupOneGroupParameters builds the list and also starts the device reads for it.
                setupOneGroupParameters(mGroupPosition);
        
        } else if ( 1 == mParamType ) {

                mGroupPosition = intent.getIntExtra("FX", -1);
                setupOneGroupParameters(mGroupPosition);
           
        } 
    }


    /**
     * set common parameter.
     * @param commonParams
     */
    private void setCommonParam(String[] commonParams) {
        
        String[] data = ParamsDataUtil.getParDataById(commonParams[0], mAllParamsList);
        
        if(data != null){
            PrefUtil.getInstance(this).get("pattern");
            commonParams[1] = data[1];
            commonParams[15] = data[15];
        }
        
    }
    
    /**
     * setup data of each parameter group.
     * 
     * @param paramGroup 
     */
    private void setupOneGroupParameters(int paramGroup){
        
        // Each case loads the group's table rows and fills the group's array. It then makes that
        // array the current mParameters used by the tap and broadcast handling, and attaches the
        // matching list view.
        switch (paramGroup){
        case ParameterListActivity.COMMON_PARAMETERS:
            // The common group's rows come from the stored common set, not from the table filtered
            // by group. A fresh array is made every time so that additions and removals take
            // effect.
            List<String[]> list = ParamsDataUtil.getCommonParametersList(this);
            mCommonParameters = new Parameter[list.size()];
            setupParameterGroup(list, mCommonParameters, ParameterListActivity.COMMON_PARAMETERS);
            
            mParameters = mCommonParameters;
            setupParametersListView(mCommonParameters);
            break;
        case ParameterListActivity.FACTORYPARAMETERS: 
            List<String[]> fList = ParamsDataUtil.getParametersList(ParameterListActivity.FACTORYPARAMETERS, mParamType, mAllParamsList);
            // Factory and monitor arrays are created once and then reused. Because
            // setupParameterGroup stops at the first filled slot, reopening these groups in the
            // same activity sends no new reads and shows the stored values.
            if (mFactoryParameters == null) {
                
                mFactoryParameters = new Parameter[fList.size()];
            }
            setupParameterGroup(fList, mFactoryParameters, ParameterListActivity.FACTORYPARAMETERS);
            mParameters = mFactoryParameters;
            setupMonitorParametersListView(mFactoryParameters);
            break;
        case ParameterListActivity.FLOOR_PARAMETER:
            List<String[]> mFloors = ParamsDataUtil.getParametersList(ParameterListActivity.FLOOR_PARAMETER, mParamType, mAllParamsList);
            // Floor rows are reallocated each time. This lets an F0-00 broadcast read every floor
            // row again and recompute the cap.
            mFloorParameter = new Parameter[mFloors.size()];
            setupParameterGroup(mFloors, mFloorParameter, ParameterListActivity.FLOOR_PARAMETER);
            
            mParameters = mFloorParameter;
            setupParametersListView(mFloorParameter);
            
            break;
        case ParameterListActivity.OPERATING_PARAMETERS:
            List<String[]> mOperates = ParamsDataUtil.getParametersList(ParameterListActivity.OPERATING_PARAMETERS, mParamType, mAllParamsList);
            mOperatingParameters = new Parameter[mOperates.size()];
            setupParameterGroup(mOperates, mOperatingParameters, ParameterListActivity.OPERATING_PARAMETERS);
            mParameters = mOperatingParameters;
            setupParametersListView(mOperatingParameters);
            break;       
        case ParameterListActivity.TIME_PARAMETERS:
            List<String[]> times = ParamsDataUtil.getParametersList(ParameterListActivity.TIME_PARAMETERS, mParamType, mAllParamsList);
            mTimeParameters = new Parameter[times.size()];
            setupParameterGroup(times, mTimeParameters, ParameterListActivity.TIME_PARAMETERS);
            mParameters = mTimeParameters;
            setupParametersListView(mTimeParameters);
            break;
        case ParameterListActivity.INPUT_TYPE: 
            List<String[]> list3 = ParamsDataUtil.getParametersList(ParameterListActivity.INPUT_TYPE, mParamType, mAllParamsList);
            mInputType = new Parameter[list3.size()];
            setupParameterGroup(list3, mInputType, ParameterListActivity.INPUT_TYPE);
            mParameters = mInputType;
            setupParametersListView(mInputType);
            break;     
        case ParameterListActivity.SERVICE_SETTINGS: 
            List<String[]> servs = ParamsDataUtil.getParametersList(ParameterListActivity.SERVICE_SETTINGS, mParamType, mAllParamsList);
            mServiceSettings = new Parameter[servs.size()];
            setupParameterGroup(servs, mServiceSettings, ParameterListActivity.SERVICE_SETTINGS);
            mParameters = mServiceSettings;
            setupParametersListView(mServiceSettings);
            break;     
        case ParameterListActivity.MOTOR_PARAMETERS_1:
            List<String[]> mMotorParams1 = ParamsDataUtil.getParametersList(ParameterListActivity.MOTOR_PARAMETERS_1, mParamType, mAllParamsList);
            mMotorParameters1 = new Parameter[mMotorParams1.size()];
            setupParameterGroup(mMotorParams1, mMotorParameters1, ParameterListActivity.MOTOR_PARAMETERS_1);
            mParameters = mMotorParameters1;
            setupParametersListView(mMotorParameters1);
            break;    
        case ParameterListActivity.MOTOR_PARAMETERS_2:
            List<String[]> mMotorParams2 = ParamsDataUtil.getParametersList(ParameterListActivity.MOTOR_PARAMETERS_2, mParamType, mAllParamsList);
            mMotorParameters2 = new Parameter[mMotorParams2.size()];
            setupParameterGroup(mMotorParams2, mMotorParameters2, ParameterListActivity.MOTOR_PARAMETERS_2);
            mParameters = mMotorParameters2;
            setupParametersListView(mMotorParameters2);
            break;    
        case ParameterListActivity.SEGMENT_PI_PARAMETERS:
            List<String[]> segs = ParamsDataUtil.getParametersList(ParameterListActivity.SEGMENT_PI_PARAMETERS, mParamType, mAllParamsList);
            mSegmentPiParameters = new Parameter[segs.size()];
            setupParameterGroup(segs, mSegmentPiParameters, ParameterListActivity.SEGMENT_PI_PARAMETERS);
            mParameters = mSegmentPiParameters;
            setupParametersListView(mSegmentPiParameters);
            break;  
        case ParameterListActivity.ENCODER_PARAMETERS:
            
            List<String[]> encodes = ParamsDataUtil.getParametersList(ParameterListActivity.ENCODER_PARAMETERS, mParamType, mAllParamsList);
            mEncoderParameters = new Parameter[encodes.size()];
            setupParameterGroup(encodes, mEncoderParameters, ParameterListActivity.ENCODER_PARAMETERS);
            mParameters = mEncoderParameters;
            setupParametersListView(mEncoderParameters);
            break;  
        case ParameterListActivity.CONTROL_PARAMETERS:
            List<String[]> controls = ParamsDataUtil.getParametersList(ParameterListActivity.CONTROL_PARAMETERS, mParamType, mAllParamsList);
            mControlParameters = new Parameter[controls.size()];
            setupParameterGroup(controls, mControlParameters, ParameterListActivity.CONTROL_PARAMETERS);
            mParameters = mControlParameters;
            setupParametersListView(mControlParameters);
            break;  
        case ParameterListActivity.NO_COMPENSATION_PARAMETERS:
            List<String[]> nocoms = ParamsDataUtil.getParametersList(ParameterListActivity.NO_COMPENSATION_PARAMETERS, mParamType, mAllParamsList);
            mNoCompensationParameters = new Parameter[nocoms.size()];
            setupParameterGroup(nocoms, mNoCompensationParameters, ParameterListActivity.NO_COMPENSATION_PARAMETERS);
            mParameters = mNoCompensationParameters;
            setupParametersListView(mNoCompensationParameters);
            break;  
        case ParameterListActivity.FB: 
            List<String[]> fb = ParamsDataUtil.getParametersList(ParameterListActivity.FB, mParamType, mAllParamsList);
            mFB = new Parameter[fb.size()];
            setupParameterGroup(fb, mFB, ParameterListActivity.FB);
            mParameters = mFB;
            setupParametersListView(mFB);
            break;  
        case ParameterListActivity.FC: // FC-XX
            List<String[]> fc = ParamsDataUtil.getParametersList(ParameterListActivity.FC, mParamType, mAllParamsList);
            mFC = new Parameter[fc.size()];
            setupParameterGroup(fc, mFC, ParameterListActivity.FC);
            mParameters = mFC;
            setupParametersListView(mFC);
            break;  
        case ParameterListActivity.FD: // FD-XX
            List<String[]> fd = ParamsDataUtil.getParametersList(ParameterListActivity.FD, mParamType, mAllParamsList);
            mFD = new Parameter[fd.size()];
            setupParameterGroup(fd, mFD, ParameterListActivity.FD);
            mParameters = mFD;
            setupParametersListView(mFD);
            break;
       case ParameterListActivity.FX:// FX-XX
            List<String[]> fx = ParamsDataUtil.getParametersList(ParameterListActivity.FX, mParamType, mAllParamsList);
            mFX = new Parameter[fx.size()];
            setupParameterGroup(fx, mFX, ParameterListActivity.FX);
            mParameters = mFX;
            setupParametersListView(mFX);
            break; 
       case ParameterListActivity.FE: // FE-XX 参数
           List<String[]> fe = ParamsDataUtil.getParametersList(ParameterListActivity.FE, mParamType, mAllParamsList);
           mFE = new Parameter[fe.size()];
           setupParameterGroup(fe, mFE, ParameterListActivity.FE);
           mParameters = mFE;
           setupParametersListView(mFE);
           break;
       case ParameterListActivity.INPUTSTATE: // 输入信号监视
           List<String[]> inputS = ParamsDataUtil.getParametersList(ParameterListActivity.INPUTSTATE, mParamType, mAllParamsList);
           if (mInputState == null) {
               
               mInputState = new Parameter[inputS.size()];
           }
           setupParameterGroup(inputS, mInputState, ParameterListActivity.INPUTSTATE);
           mParameters = mInputState;
           setupMonitorParametersListView(mInputState);
           break;
       case ParameterListActivity.OUTPUTSTATE: // 输出信号监视
           List<String[]> outputS = ParamsDataUtil.getParametersList(ParameterListActivity.OUTPUTSTATE, mParamType, mAllParamsList);
           if (mOutputState == null) {
               
               mOutputState = new Parameter[outputS.size()];
           }
           setupParameterGroup(outputS, mOutputState, ParameterListActivity.OUTPUTSTATE);
           mParameters = mOutputState;
           setupMonitorParametersListView(mOutputState);
           break;
       case ParameterListActivity.CARSIGNALS: // 轿厢信号监视
           List<String[]> carS = ParamsDataUtil.getParametersList(ParameterListActivity.CARSIGNALS, mParamType, mAllParamsList);
           if (mCarSignals == null) {
               
               mCarSignals = new Parameter[carS.size()];
           }
           setupParameterGroup(carS, mCarSignals, ParameterListActivity.CARSIGNALS);
           mParameters = mCarSignals;
           setupMonitorParametersListView(mCarSignals);
           break;
       case ParameterListActivity.OPERATIONEVALUATION:
           List<String[]> opera = ParamsDataUtil.getParametersList(ParameterListActivity.OPERATIONEVALUATION, mParamType, mAllParamsList);
           if (mOperationEvaluation == null) {
               
               mOperationEvaluation = new Parameter[opera.size()];
           }
           setupParameterGroup(opera, mOperationEvaluation, ParameterListActivity.OPERATIONEVALUATION);
           mParameters = mOperationEvaluation;
           setupMonitorParametersListView(mOperationEvaluation);
           break;
       case ParameterListActivity.SOFTWARENUMBER:
           List<String[]> software = ParamsDataUtil.getParametersList(ParameterListActivity.SOFTWARENUMBER, mParamType, mAllParamsList);
           if (mSoftwareNumber == null) {
               
               mSoftwareNumber = new Parameter[software.size()];
           }
           setupParameterGroup(software, mSoftwareNumber, ParameterListActivity.SOFTWARENUMBER);
           mParameters = mSoftwareNumber;
           setupMonitorParametersListView(mSoftwareNumber);
           break;
       case ParameterListActivity.DRIVEPARAMETERS: //U6-xx
           List<String[]> driver = ParamsDataUtil.getParametersList(ParameterListActivity.DRIVEPARAMETERS, mParamType, mAllParamsList);
           if (mDriveParameters == null) {
               
               mDriveParameters = new Parameter[driver.size()];
           }
           setupParameterGroup(driver, mDriveParameters, ParameterListActivity.DRIVEPARAMETERS);
           mParameters = mDriveParameters;
           setupMonitorParametersListView(mDriveParameters);
           break;
       case ParameterListActivity.LOCATIONOFWELLS:
           List<String[]> well = ParamsDataUtil.getParametersList(ParameterListActivity.LOCATIONOFWELLS, mParamType, mAllParamsList);
           if (mLocationOfWells == null) {
               
               mLocationOfWells = new Parameter[well.size()];
           }
           setupParameterGroup(well, mLocationOfWells, ParameterListActivity.LOCATIONOFWELLS);
           mParameters = mLocationOfWells;
           setupMonitorParametersListView(mLocationOfWells);
           break;
       // Group positions with no case, and -1, build nothing.
       default:
           break;
        }
                
    }
    
    /**
     * setup parameter group.
     * 
     * @param list group of parameters.
     * @param parameters the array to store parameter.
     * @param type group position.
     */
    private void setupParameterGroup(List<String[]> list, Parameter[] parameters, int type) {
        
        // Stops at the first slot that already holds a Parameter, which only happens for arrays
        // kept from an earlier call. A fresh array is filled and read row by row, and each read is
        // sent as soon as its row is built.
        for (int i = 0; i < list.size(); i++) {
            
            if (parameters[i] != null) {
                
                return;
            }
            Parameter param = new Parameter();
            
            String[] item = list.get(i);
            
            // Column layout of a table row: 0 id, 1 name, 2 type, 3 default, 4 max, 5 min, 6 and 7
            // integer and decimal digits, 8 unit, 9 code, 10 address, 11 length, 12 commonly-used
            // flag, 13 group id, 14 order, 15 note, 16 7-segment flag, 17 bit flag, 18 several, 21
            // authority. A non-numeric value in a parsed column throws NumberFormatException.
            param.id = Integer.parseInt(item[0]); // item[0] ==>id
            
            PrefUtil.getInstance(this).get("pattern");
            
            param.name = item[1]; // item[1] ==>name
            param.type = Integer.parseInt(item[2]);
            param.defaultValue = item[3]; // item[3] ==>default value
            param.max = item[4]; // item[4] ==>max value
            param.min = item[5]; // item[5] ==>min value
            param.intDegit = Integer.parseInt(item[6]);
            param.decDegit = Integer.parseInt(item[7]);
            param.unit = item[8]; // item[8] ==>unit
            param.code = item[9]; // item[9] ==>code
            param.address = item[10]; // item[10]==>address
            param.length = Integer.parseInt(item[11]); // length
            param.commonlyUsed = Integer.parseInt(item[12]);
            param.groupId = Integer.parseInt(item[13]);
            param.order = Integer.parseInt(item[14]); // item[14]==> order
            // Built with min first. For example, min "-100" and max "100" give "-100 ~ 100", which
            // is the text shown as the row's range.
            param.range = item[5] + " ~ " + item[4]; // min ~ max
            param.note = item[15]; // item[15]==> note
            param.isLed = Integer.parseInt(item[16]);
            param.bitVariable = Integer.parseInt(item[17]);
            param.several = Integer.parseInt(item[18]);
            param.authority = item[21];
            
            parameters[i] = param;
           
            // A row whose address yields no command code is still stored and listed, but no read
            // command is sent for it.
            String sendCode = DataUtil.makeCommandCode(parameters[i].address);
            
            if(sendCode != null){

                // The command is the first two bytes decoded from the hex command code, followed
                // by the row's length as one byte. The group type and row index i let the reply
                // find this slot.
                sendReadParameterCommand(new byte[]{DataUtil.convertHEXString2bytes(sendCode)[0],DataUtil.convertHEXString2bytes(sendCode)[1],(byte)parameters[i].length}, type, i, true);
            }

        }
    }
    
    
    //When the floor range changes, we insert these floor item to view.
    boolean isFirstIn = true;
    /**
     * Set while the floor group is drawn. It turns on the row cap and lets the receiver treat an
     * F0-00 change as a change in the floor count.
     */
    boolean isFloorPar = false; 
    
    /**
     * Tracks registration so the receiver is registered at most once and unregistered only when it
     * was registered.
     */
    private boolean mIsRegister = false;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            // The broadcast names only a row position. The receiver formats the value already held
            // in mParameters at that position.
            int listPos = intent.getIntExtra("position", -1);
            // A position outside either list, or a missing current array, is ignored rather than
            // indexed.
            if (listPos < 0 || listPos >= mSetParametersListItems.size()
                    || mParameters == null || listPos >= mParameters.length) {
                return;
            }
            Map<String, Object> map = mSetParametersListItems.get(listPos);
            
            // deal with special case.
            if (map.get("code").equals("F0-00") && isFloorPar) { // 楼层 order change.
                // Changing F0-00 in the floor group rebuilds that group. isFirstIn is reset so the
                // next floor reply sets a new row cap, and every floor row is read again.
                isFirstIn = true;
                setupOneGroupParameters(ParameterListActivity.FLOOR_PARAMETER);
            } else { // other cases
                // Any other row is reformatted in place with the same bit and 7-segment rules as
                // the full redraw, and then the adapter is told to refresh.
                if(mParameters[listPos].bitVariable == 1){
                    map.put("currentvalue", getIntFromNum(mParameters[listPos].currentValue, mParameters[listPos].several));
                }else{
                    int decDegit = mParameters[listPos].decDegit;
                    String tmpAccurateValue = DataUtil.accuracyData(mParameters[listPos].currentValue, decDegit); // accurate value.
                    if(mParameters[listPos].isLed == 1){
                        map.put("currentvalue", DataUtil.getFloorParameter(DataUtil.longToByte(mParameters[listPos].currentValue)));
                        
                    }else{
                        map.put("currentvalue", tmpAccurateValue);
                    }
                }
                mSetParametersAdapter.notifyDataSetChanged();
            }
        }
    };
 
    /**
     * register broad cast receiver.
     */
    private void registerBroadCastReceiver() {
        
        if (!mIsRegister) {
            IntentFilter filter = new IntentFilter();
            // Only "CHANGE_VALUE" broadcasts reach this receiver.
            filter.addAction("CHANGE_VALUE");
            this.registerReceiver(mReceiver, filter);
            mIsRegister = true;
        }
    }
        
      
    @Override
    protected void onDestroy() {

        super.onDestroy();
        // The receiver is unregistered only if it was registered, because unregistering an unknown
        // receiver throws IllegalArgumentException.
        if (mIsRegister) {
            unregisterReceiver(mReceiver);
            mIsRegister = false;
        }
    }
  
}
