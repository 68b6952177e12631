/*
 * Shows the host setup screen. It builds the host-type list from a CSV asset and the parameter set
 * from a resource id array, lets the user pick the host kind and the motor type, and reads
 * parameter values through the Bluetooth service. Read replies arrive on mReadHandler, indexed by
 * array position. When the reply for index 6 arrives, the first five values are copied into the
 * first host-type entry and the detail screen opens with the rebuilt list. The motor type is kept
 * in the static mMotorTypeParameter of the base class, so the radio buttons here and the other
 * setting screens share one object.
 */
package com.talnoria.expertsystem.mobile.activities.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.CSVFile;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.data.Parameter;

public class HostSettingActivity extends HostSettingBaseActivity {

    /**
     * The settings button that opens HostSelectorActivity; the host-type radio group shows or
     * hides it.
     */
    private Button mSpinner;

    private RadioButton syncMotorRadioButton;
    private RadioButton asyncMotorRadioButton;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host_setting);

        // Must run before the radio buttons are checked below, because it assigns
        // mMotorTypeParameter, which is read a few lines later.
        initData();

        Button btnLookin = (Button)findViewById(R.id.btn_lookin);
        btnLookin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts one read per parameter; the results come back later through mReadHandler,
                // which ends by opening the detail screen.
                refreshParameterData();
            }
        });
        
        //电机类型
        RadioGroup hostTypeRadioGroup = (RadioGroup)findViewById(R.id.host_type);
        RadioGroup motorTypeRadioGroup = (RadioGroup)findViewById(R.id.motor_type);
        syncMotorRadioButton = (RadioButton)findViewById(R.id.sync_motor);
        asyncMotorRadioButton = (RadioButton)findViewById(R.id.async_motor);

        // Only the two known motor-type values check a button; any other stored value leaves both
        // unchecked.
        if(HostSettingBaseActivity.mMotorTypeParameter.currentValue == MOTOR_TYPE_VALUE_SYNCHRONOUS){
            syncMotorRadioButton.setChecked(true);
        }else if(HostSettingBaseActivity.mMotorTypeParameter.currentValue == MOTOR_TYPE_VALUE_ASYNCHRONOUS){
            asyncMotorRadioButton.setChecked(true);
        }
        
        // Selecting a host kind only sets mUseLanGuangHost and the button's visibility; the flag
        // is sent on when the detail screen is launched.
        hostTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int radioButtonId = group.getCheckedRadioButtonId();
                if (R.id.is_languang == radioButtonId) {
                    mUseLanGuangHost = true;
                    mSpinner.setVisibility(View.VISIBLE);
                } else if (R.id.not_languang == radioButtonId) {
                    mUseLanGuangHost = false;
                    mSpinner.setVisibility(View.GONE);
                }
            }
        });
        
        // Changing the selection only updates the shared in-memory value; nothing is written to
        // the device here. Calls to setChecked made elsewhere also pass through this listener and
        // store the same value back.
        motorTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int radioButtonId = group.getCheckedRadioButtonId();
                if (R.id.sync_motor == radioButtonId) {
                	HostSettingBaseActivity.mMotorTypeParameter.currentValue = MOTOR_TYPE_VALUE_SYNCHRONOUS;
                } else if (R.id.async_motor == radioButtonId) {
                	HostSettingBaseActivity.mMotorTypeParameter.currentValue = MOTOR_TYPE_VALUE_ASYNCHRONOUS;
                }
            }
        });

        //设置按钮
        mSpinner = (Button) findViewById(R.id.btn_hostsettings);
        mSpinner.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {  
                // The activity runs inside ExpertSystemMobileActivityGroup, so new screens are
                // launched through the parent group rather than startActivity.
                final ExpertSystemMobileActivityGroup parent = (ExpertSystemMobileActivityGroup) getParent();

            	 Intent hostselect = new Intent(HostSettingActivity.this,HostSelectorActivity.class);
                 hostselect.putExtra("POSITION", 3);
                 // Without a live connection the selector is opened with
                 // launchNewActivityWithoutPermission; with one, launchNewActivity is used.
                 if (mBluetoothService == null || !mBluetoothService.isConnected()) {
                     parent.launchNewActivityWithoutPermission(hostselect);
                 } else {
                     parent.launchNewActivity(hostselect);
                 }
                 setIntentForReturn(getIntent());
            }
        });

    }

    /**
     * Fills mHostTypeParameter and the parallel name array mHostType from the host_type asset,
     * read with the stored pattern preference. It then builds mParameters in the order of
     * host_setting_parameter_ids, so each array index matches the index that read replies carry as
     * msg.what.
     */
    private void initData() {
        String pattern = PrefUtil.getInstance(HostSettingActivity.this).get("pattern");
        CSVFile mCsvFileSettings = new CSVFile("host_type", HostSettingActivity.this.getAssets(), "host_setting/host_type.txt", pattern);
        mHostTypeParameter = mCsvFileSettings.getHostTypePars();

        mHostType = new String[mHostTypeParameter.length];
        for (int i = 0; i < mHostTypeParameter.length; i++) {
            mHostType[i] = mHostTypeParameter[i].name;
        }

       //添加其他的参数
       String pars[] = this.getResources().getStringArray(R.array.host_setting_parameter_ids);
       mParametersNum = pars.length;
       mParameters = new Parameter[mParametersNum];

       for (int i = 0; i < mParametersNum; i++) {
           // Integer.valueOf throws NumberFormatException if an id string in the resource array is
           // not numeric.
           mParameters[i] = getParameter(Integer.valueOf(pars[i]));
       }
       HostSettingBaseActivity.mMotorTypeParameter = getParameter(MOTOR_TYPE_ID);
    }

    /**
     * mReadHandler treats msg.what as an index into mParameters, so it depends on the index i
     * passed here.
     */
    protected void refreshParameterData(){
        if(mParameters != null){
            for(int i = 0;i<mParametersNum;i++){
                initialParameterCurrentValue(mParameters[i],mReadHandler,0,i);
            }
        }
    }

    protected Handler mReadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A null payload means the read failed; only a toast is shown and the parameter keeps
            // its previous value.
            if(msg.obj == null){
                String strFailiure = getResources().getString(R.string.setupwizard_dialog_reddelay_failure);
                displayToast(strFailiure);
            }else{
                // Each reply rebuilds the whole list from mParameters, so mListItems holds every
                // value received so far.
                mParameters[msg.what].currentValue = (Long) msg.obj;
                updateParametersListItems(mParameters);
                // Index 6 (PGTYPE in the base class) triggers completion. When its reply arrives,
                // indices 0 to 4 are copied as strings into host-type entry 0, so a value of 4 at
                // index 0 becomes poles "4", and the detail screen is launched. If that one read
                // fails, the detail screen does not open.
                if (msg.what == 6) {
                    mHostTypeParameter[0].id = 0;
                    mHostTypeParameter[0].poles = Long.toString(mParameters[0].currentValue);
                    mHostTypeParameter[0].syncFreq = Long.toString(mParameters[1].currentValue);
                    mHostTypeParameter[0].ratedPower = Long.toString(mParameters[2].currentValue);
                    mHostTypeParameter[0].ratedSpeed = Long.toString(mParameters[3].currentValue);
                    mHostTypeParameter[0].ratedFla = Long.toString(mParameters[4].currentValue);

                    startHostDetailActivity();
                }
            }
        }
    };
    
    @Override
    protected void onResume() {
        super.onResume();

        // The service is fetched from the group and cached in the field; if it is still null, the
        // read is skipped.
        if(mBluetoothService == null){
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        }
        if(mBluetoothService != null && mBluetoothService.isConnected()){
            judgetMotorType();
        }
        
    }
    
    /**
     * Reads the motor type into the shared parameter; mReadMoteTypeHandler then checks the
     * matching radio button.
     */
    private void judgetMotorType() {
        /*电机类型*/
    	 initialParameterCurrentValue(mMotorTypeParameter,mReadMoteTypeHandler,2);
    }
    
    private final Handler mReadMoteTypeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == null) {
                String strFailiure = HostSettingActivity.this.getResources().getString(R.string.setupwizard_dialog_reddelay_failure);
                displayToast(strFailiure);
            } else {
                // Replies with any other msg.what are ignored. This handler casts the payload to
                // Integer, while mReadHandler casts to Long.
                if (msg.what == MOTOR_TYPE_ID) {
                	HostSettingBaseActivity.mMotorTypeParameter.currentValue = (Integer) msg.obj;
                    if (HostSettingBaseActivity.mMotorTypeParameter.currentValue == MOTOR_TYPE_VALUE_SYNCHRONOUS) {
                        syncMotorRadioButton.setChecked(true);
                    } else if (HostSettingBaseActivity.mMotorTypeParameter.currentValue == MOTOR_TYPE_VALUE_ASYNCHRONOUS) {
                        asyncMotorRadioButton.setChecked(true);
                    }
                }
            }
        }
    };
    
    /**
     * Passes the list built by updateParametersListItems and the host flag to the detail screen;
     * mListItems is an ArrayList of HashMaps, so it travels as a Serializable extra.
     */
    private void startHostDetailActivity(){
        //向里面传值,mListItems
        final ExpertSystemMobileActivityGroup parent = (ExpertSystemMobileActivityGroup) getParent();
        Intent newintent = new Intent(HostSettingActivity.this,HostSettingDetailActivity.class);
        newintent.putExtra(HostSettingBaseActivity.DATA_ITEMS,mListItems);
        newintent.putExtra(HostSettingBaseActivity.USE_LANGUANGHOST, mUseLanGuangHost);
        parent.launchNewActivity(newintent);
        setIntentForReturn(getIntent().putExtra(HostSettingBaseActivity.SHOW_DIALOG, false));
    }

}
