/*
 * Runs a braking-force test on an elevator controller over Bluetooth, as a chain of asynchronous
 * parameter reads and writes whose replies arrive on handlers keyed by request code. At creation
 * it reads the firmware version and, depending on it, asks the user for FD26 and FD27, writes
 * Fx62, or disables Start. Start reads F4-07-27, turns it on if it was off, writes F4-07-30 false
 * then true, and then starts a one-second heartbeat that polls UX11. The UX11 replies decide the
 * verdict: the run waits for the value to reach 0 and then to leave 0, checks error codes and the
 * door lock, records the result, restores F4-07-27 and stops polling. Stop, Back and exit also
 * stop polling and restore F4-07-27.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.test;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ReadParameterCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.WriteParameterValueCommand;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * mBluetoothService, mElevatorStatusData, mTestedResult, tv_info, scrollView and helpers such as
 * readEnabledByName and setEnabledByName are inherited, since this class does not declare them.
 */
public class BrakingForceActivity extends TestBaseActivity implements View.OnClickListener {
    /**
     * Request codes sent with each read or write and returned as msg.what, which is how the
     * handlers tell the steps apart. SET_F40730_ENABLED is the write of false to F4-07-30, and
     * SET_F40730_UNENABLED is the write of true that follows it.
     */
    private static final int GET_F40727_ENABLED = 1;
    private static final int SET_F40727_UNENABLED = 2;
    private static final int RESET_F40727_ENABLED = 15; //强制禁止后再还原F4-07-27的值
    private static final int SET_F40727_ENABLED = 11;
    private static final int SET_F40730_ENABLED = 12;
    private static final int SET_F40730_UNENABLED = 13;
    private static final int GET_UX11_VALUE = 101;

    /**
     * Delay between UX11 polls; each heartbeat message schedules the next one this many
     * milliseconds later.
     */
    private static final int HEART_BEAT_INTERVAL = 1000; // ms

    private Button mBtnStart;
    private Button mBtnStop;
    /**
     * Polling flag: the heartbeat handler keeps rescheduling itself but sends a UX11 read only
     * while this is false.
     */
    private boolean mIsHeartBeatStoped = true;

    /**
     * Value of F4-07-27 read at the latest Start; when it is false the test turned the parameter
     * on, and the finish, Stop, Back and exit paths write this value back.
     */
    private boolean mEnable;
    /**
     * Set after the first successful F4-07-27 read and never cleared, so restore writes are sent
     * only once mEnable holds a value that was actually read.
     */
    private boolean mEnableRead = false;
    /**
     * Whether UX11 has read 0 during the current run; the verdict is taken on the first nonzero
     * reading after that.
     */
    private boolean mValueChange = false;
    /**
     * Last UX11 reading, reset to -1 at each Start.
     */
    private int mBrakingForceValue = -1;
    private int breakForceTestValue = 200;
    
    /**
     * Error code from the latest status check, with an empty status mapped to "OK".
     */
    private String errInfo;
    /**
     * Receives every read reply; a null obj means the read failed, so a toast is shown and that
     * step is dropped, leaving the chain to wait for the next poll or a new Start.
     */
    private final Handler mReadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == null) {
                String title = getResources().getString(
                        R.string.setupwizard_dialog_reddelay_failure);
                displayToast(title);
                return;
            }
            // If F4-07-27 is off it is switched on first and the chain continues from that write's
            // reply; if it is already on, the chain goes straight to writing false to F4-07-30.
            if (msg.what == GET_F40727_ENABLED) {
                mEnable = (Boolean) msg.obj;
                mEnableRead = true;
                if (!mEnable) {
                    setEnabledByName("F4-07-27", mWriteHandler, true,
                            SET_F40727_ENABLED);
                } else {
                    setEnabledByName("F4-07-30", mWriteHandler, false,
                            SET_F40730_ENABLED);
                }
            } else if (msg.what == GET_UX11_VALUE) {
                // read UX11 value
                
                String err = mElevatorStatusData.getErrorStatus(mContext);
                if ("".equals(err)) {
                    errInfo = "OK";
                } else {
                    errInfo = err;
                }
                mBrakingForceValue = (Integer) msg.obj;
                // In repair mode any error code ends the test as failed; without an error, the
                // reading advances the zero-then-nonzero sequence.
                if (isRepair()) {
                    // ER39 gets its own message; like the generic error branch below, it fails the
                    // test, restores F4-07-27 only if the test had switched it on, stops polling
                    // and marks the check finished.
                    if ("ER39".equals(errInfo)) {
                        append(getString(R.string.test_bfa_er39) + "\n");
                        mTestedResult += getString(R.string.test_bfa_er39);
                        mBtnStart.setEnabled(true);
                        setPass(false);
                        if (!mEnable) {
                            setEnabledByName("F4-07-27", mWriteHandler, mEnable,
                                    RESET_F40727_ENABLED);
                        }                              
                        stopHeartBeat();
                        setCheckFinish(true);
                    } else if (!"OK".equals(errInfo)) {
                        append(getString(R.string.test_bfa_errcode_sub) + errInfo
                                + getString(R.string.test_bfa_errcode_sub_2));
                        mTestedResult += (getString(R.string.test_bfa_errcode_sub) + errInfo
                                + getString(R.string.test_bfa_errcode_sub_2));
                        mBtnStart.setEnabled(true);
                        setPass(false);
                        if (!mEnable) {
                            setEnabledByName("F4-07-27", mWriteHandler, mEnable,
                                    RESET_F40727_ENABLED);
                        }                       
                        stopHeartBeat();
                        setCheckFinish(true);
                    } else if(!mValueChange) {
                    	if (mBrakingForceValue == 0) {
                            mValueChange = true;
                        } 
                    	// The status is read again here; an error at this point re-enables Start
                    	// but leaves polling running and the check unfinished.
                    	String err1 = mElevatorStatusData.getErrorStatus(mContext);
                        if ("".equals(err1)) {
                            errInfo = "OK";
                        } else {
                            errInfo = err1;
                        }
                        if (!"OK".equals(errInfo)) {
                            append(getString(R.string.test_bfa_errcode_sub) + errInfo
                                    + getString(R.string.test_bfa_errcode_sub_2));
                            mTestedResult += (getString(R.string.test_bfa_errcode_sub) + errInfo
                                    + getString(R.string.test_bfa_errcode_sub_2));
                            mBtnStart.setEnabled(true);
                        } else {
                            if (!isRepair()) {
                                append(getString(R.string.test_keep_repair) + "\n");
                                if (!mIsHeartBeatStoped) {
                                    stopHeartBeat();
                                }
                                mBtnStart.setEnabled(true);
                            }
                        }
                    } else if(mValueChange) {
                    	// Second phase: once UX11 has read 0, the first nonzero reading ends the
                    	// test, and further zero readings change nothing. For example, readings 5,
                    	// 0, 0, 7 end the test on the 7.
                    	if(mBrakingForceValue != 0) {
                        	mBtnStart.setEnabled(true);
	                        append(getString(R.string.test_bfa_over));
                            String err2 = mElevatorStatusData.getErrorStatus(mContext);
                            if ("".equals(err2)) {
                                errInfo = "OK";
                            } else {
                                errInfo = err2;
                            }        
                            if ("ER39".equals(errInfo)) {
                            	append(getString(R.string.test_bfa_er39) + "\n");
                                mTestedResult += getString(R.string.test_bfa_er39);
                                setPass(false);
                            } else if (!"OK".equals(errInfo)) {
                                append(getString(R.string.test_bfa_errcode_sub) + errInfo
                                        + getString(R.string.test_bfa_errcode_sub_2));
                                mTestedResult += (getString(R.string.test_bfa_errcode_sub) + errInfo
                                        + getString(R.string.test_bfa_errcode_sub_2));
                                setPass(false);
                            } else {
                                // 没有错误代码的前提，检查抱闸问题
                            	try {
                            		// Waits 1500 ms on this handler's thread before checking the
                            		// door lock, so with no error code the verdict rests on the
                            		// door still being locked after the pause: unlocked fails,
                            		// locked passes.
                            		Thread.sleep(1500);
                            	} catch (InterruptedException e) {
                            		e.printStackTrace();
                            	}
                            	if(!mElevatorStatusData.isDoorLocked(mContext)) {
                            		append(getString(R.string.test_bfa_door_err));
                                    // The door message is appended to the accumulated result text.
                                    mTestedResult += getString(R.string.test_bfa_door_err);
                                    setPass(false);
                            	} else {
	                            	append(getString(R.string.test_bfa_nomal) + "\n");
	                                mTestedResult += getString(R.string.test_bfa_nomal);
	                                setPass(true);
                            	}
                            }
                            // Writes false back only when the test had switched F4-07-27 on.
                            if (!mEnable) {
                                setEnabledByName("F4-07-27", mWriteHandler, mEnable,
                                        RESET_F40727_ENABLED);
                            }                          
                            stopHeartBeat();
                            setCheckFinish(true);
                        }								                       	
                    }
                } else {
                    // Outside repair mode the test is abandoned: a message asks to keep repair
                    // mode, polling stops and Start is re-enabled.
                    append(getString(R.string.test_keep_repair) + "\n");
                    if (!mIsHeartBeatStoped) {
                        stopHeartBeat();
                    }
                    mBtnStart.setEnabled(true);
                }
            } else if (msg.what == GET_FD26) {
                // FD26 is only stored; the FD27 reply, requested right after it, opens the dialog,
                // which prefills with whatever fd_26 holds at that moment.
                fd_26 = (Integer)msg.obj;
            } else if (msg.what == GET_FD27) {
                fd_27 = (Integer) msg.obj;
                showInputDialog();
            } else if (msg.what == GET_VERSION) {
            	// Version 10017118 or higher leads to the FD26/FD27 dialog, 10017108 up to
            	// 10017117 writes 100 to Fx62, and anything lower disables Start with a notice;
            	// for example, 10017110 takes the Fx62 branch.
            	if (((Integer) msg.obj) >= 10017118) {
            		readFd26Fd27();
            	} else if (((Integer) msg.obj) < 10017118 && ((Integer) msg.obj) >= 10017108) {
            		writeFx62To100();
            	} else {
                    mBtnStart.setEnabled(false);
                    showDialog(getString(R.string.es_dlg_prompt), 
                    		getString(R.string.no_brake_force_function));                    
                }
        	} 
        }
    };

    /**
     * Receives write replies, where obj is a Long and 1 means success. The branches are separate
     * ifs on msg.what, and a null obj shows a write-failure toast and ends the chain.
     */
    private final Handler mWriteHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == null) {
                String title = getResources().getString(
                        R.string.setupwizard_dialog_writedelay_failure);
                displayToast(title);
                return;
            } else {
                if (msg.what == SET_F40727_ENABLED) {
                    // After F4-07-27 is switched on the chain continues with F4-07-30 false; a
                    // failed write shows a toast and the test goes no further, with Start still
                    // disabled and only Stop available.
                    if ((Long) msg.obj == 1) {
                        append(getString(R.string.test_bfa_enable_success));
                         setEnabledByName("F4-07-30", this, false,
                                 SET_F40730_ENABLED);                                           
                    } else {
                        displayToast(getString(R.string.test_bfa_enable_fail));
                    }
                }
                if (msg.what == RESET_F40727_ENABLED) {
                    if ((Long) msg.obj == 1) {
                        append(getString(R.string.test_bfa_reset_suc));
                    } else {
                        displayToast(getString(R.string.test_bfa_enable_fail));
                    }
                }
                if (msg.what == SET_F40727_UNENABLED) {
                    if ((Long) msg.obj == 1) {
                        displayToast(getString(R.string.test_bfa_forbiden_suc));
                        readEnabledByName("F4-07-27", mReadHandler,
                                GET_F40727_ENABLED);
                    } else {
                        displayToast(getString(R.string.test_bfa_enable_fail));
                    }
                }
                // F4-07-30 is written false and then true, and polling starts only from the reply
                // to the write of true.
                if (msg.what == SET_F40730_ENABLED) {
                    if ((Long) msg.obj == 1) {
                        setEnabledByName("F4-07-30", this, true,
                                SET_F40730_UNENABLED);
                    } else {
                        displayToast(getString(R.string.test_bfa_enable_fail));
                    }
                }
                if (msg.what == SET_F40730_UNENABLED) {
                    if ((Long) msg.obj != 1) {
                        displayToast(getString(R.string.test_bfa_enable_fail));
                    }
                    // Polling starts even when this write failed; only a toast marks the failure.
                    startHeartBeat();
                }
                if (msg.what == SET_FD26) {
                    // A failed FD26 or FD27 write re-reads both, which reopens the dialog with the
                    // controller's current values.
                    if ((Long) msg.obj != 1) {
                        displayToast(getString(R.string.es_txt_import_param_failure)); 
                        readFd26Fd27();
                    } 
                }
                if (msg.what == SET_FD27) {
                    if ((Long) msg.obj != 1) {
                        displayToast(getString(R.string.es_txt_import_param_failure)); 
                        readFd26Fd27();
                    } 
                }
                if (msg.what == SET_FX62) {
                    // A failed Fx62 write is only reported; nothing retries it.
                    if ((Long) msg.obj != 1) {
                        displayToast(getString(R.string.es_txt_import_param_failure));
                    }
                }
            }
        }
    };

    /**
     * Polling loop: each message first schedules the next one HEART_BEAT_INTERVAL later, so the
     * loop runs until stopHeartBeat removes pending messages, and a read goes out only while
     * polling is on and Bluetooth is connected.
     */
    private Handler mHeartBeatHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            sendEmptyMessageDelayed(0, HEART_BEAT_INTERVAL);
            if (!mIsHeartBeatStoped && mBluetoothService != null && mBluetoothService.isConnected()) {
                // 读取UX11
                String hexStr = DataUtil.makeCommandCode("60CE");
                byte[] myJBuffer = null;
                byte[] dataAddress = DataUtil.convertHEXString2bytes(hexStr);
                // A three-byte read request made of the two address bytes followed by 1; the reply
                // reaches mReadHandler as GET_UX11_VALUE.
                myJBuffer = new byte[] { dataAddress[0], dataAddress[1], 1 };
                read(myJBuffer, 2, GET_UX11_VALUE);
            }
        }
    };
        
    /**
     * Builds the log view and buttons, explicitly enables Start when a connected Bluetooth service
     * is already present, and begins the firmware-version check that decides whether the test can
     * run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_braking_force);
        tv_info = (TextView) findViewById(R.id.tv_info); 
        
        scrollView = (ScrollView) findViewById(R.id.scroll);

        append(getString(R.string.test_bfa_title));
        // Appends any text already held in mTestedResult under the title.
        append(mTestedResult);
        mBtnStart = (Button) findViewById(R.id.btn_start); 
        mBtnStart.setOnClickListener(this);
        mBtnStop = (Button) findViewById(R.id.btn_stop);
        mBtnStop.setEnabled(false);
        mBtnStop.setOnClickListener(this);
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            mBtnStart.setEnabled(true);
        } 
        TextView readTitle = (TextView) findViewById(R.id.tv_title);
        readTitle.setText(R.string.test_bfa);
        ImageButton ibHelp = (ImageButton) findViewById(R.id.ib_help);
        ibHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	   showDialog(getString(R.string.test_fun_intr), getString(R.string.test_bfa_intr));
            }
        });
        
        readFirmwareVersion();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_start:
            // Start goes ahead only when the lift status flag equals 2 and the door is locked;
            // otherwise a toast explains and nothing is sent.
            if (2 != mElevatorStatusData.getLiftStatusFlag(mContext)) {
                displayToast(getString(R.string.test_keep_repair));
                return;
            }
            if (!mElevatorStatusData.isDoorLocked(mContext)) {
                displayToast(getString(R.string.test_close_door));
                return;
            }
            // Clears the previous run's UX11 state so the zero-then-nonzero sequence starts over.
            mBrakingForceValue = -1;
            mValueChange = false;
            mBtnStart.setEnabled(false);
            tv_info.setText("");
            // Entry point of the test chain; the reply reaches mReadHandler as GET_F40727_ENABLED.
            readEnabledByName("F4-07-27", mReadHandler,
                    GET_F40727_ENABLED);
            mBtnStop.setEnabled(true);          
            break;
        case R.id.btn_stop:
        	// Code 9999 has no branch in mWriteHandler, so this reply is only null-checked. Stop
        	// restores F4-07-27 to the value read before the test, and it stops the heartbeat.
        	stopHeartBeat();
        	mBtnStart.setEnabled(true);
        	if (mEnableRead) {
        	    setEnabledByName("F4-07-27", mWriteHandler, mEnable,
                    9999);
        	}
            append(getString(R.string.test_bfa_over) + "\n");
            break;           
        default:
            break;
        }
    }
    
    /**
     * Clears any pending heartbeat before sending an immediate one, so a restart leaves a single
     * polling chain.
     */
    private void startHeartBeat() {
        append(getString(R.string.test_bfa_wait) + "\n");
        mIsHeartBeatStoped = false;
        mHeartBeatHandler.removeCallbacksAndMessages(null);
        mHeartBeatHandler.sendEmptyMessage(0);
    }

    /**
     * Both steps are needed: a heartbeat being handled re-posts itself before checking the flag,
     * so removing messages alone would not stop the loop.
     */
    private void stopHeartBeat() {
        mIsHeartBeatStoped = true;
        mHeartBeatHandler.removeCallbacksAndMessages(null);
    }
    
    /**
     * Fetches the shared Bluetooth service if this activity has none yet; when it is missing or
     * disconnected the command is not sent and no reply reaches mReadHandler, so that step stalls.
     */
    private void read(byte[] commandByte, int readlength, int what) {
        if (mBluetoothService == null) {
            mBluetoothService = ExpertSystemMobileActivityGroup
                    .getBluetoothService();
        }
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            ReadParameterCommand rpc = new ReadParameterCommand(commandByte,
                    mReadHandler, readlength, what);
            mBluetoothService.sendCommand(rpc);
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back stops polling and returns the accumulated result text before the restore write
        // below.
        if (!mIsHeartBeatStoped) {
            stopHeartBeat();
        }
        exitWithResult(mTestedResult);
        // Restores F4-07-27 to the value read at Start, and writes nothing if that read never ran.
        // Code 9999 means the reply is not acted on.
        if (mEnableRead) {
            setEnabledByName("F4-07-27", mWriteHandler, mEnable,
                    9999);
        }
    }
    
    @Override 
    public void onExit(Runnable runnable) {
    	// Same teardown as Back, run after the base class's exit handling.
    	super.onExit(runnable);
    	if (!mIsHeartBeatStoped) {
            stopHeartBeat();
        }
    	exitWithResult(mTestedResult);
        if (mEnableRead) {
            setEnabledByName("F4-07-27", mWriteHandler, mEnable,
                    9999);
        }
    }
    
    /**
     * Same service lookup as read(); every write reply goes to mWriteHandler with the given code.
     */
    private void write(byte[] commandByte, int what) {
        if (mBluetoothService == null) {
            mBluetoothService = ExpertSystemMobileActivityGroup
                    .getBluetoothService();
        }
        if (mBluetoothService != null && mBluetoothService.isConnected()) {
            WriteParameterValueCommand rpc = new WriteParameterValueCommand(
                    commandByte, mWriteHandler, what);
            mBluetoothService.sendCommand(rpc);
        }
    }
    
    /**
     * Sends two reads, FD26 then FD27; their replies fill fd_26 and fd_27 and open the input
     * dialog.
     */
    private void readFd26Fd27() {
        String hexStr = DataUtil.makeCommandCode("81CC");
        byte[] myJBuffer = null;
        byte[] dataAddress = DataUtil.convertHEXString2bytes(hexStr);
        myJBuffer = new byte[] { dataAddress[0], dataAddress[1], 2 };
        read(myJBuffer, 2, GET_FD26);
        
        hexStr = DataUtil.makeCommandCode("81CE");
        myJBuffer = null;
        dataAddress = DataUtil.convertHEXString2bytes(hexStr);
        myJBuffer = new byte[] { dataAddress[0], dataAddress[1], 2 };
        read(myJBuffer, 2, GET_FD27);
    }
    
    /**
     * Each write is four bytes: the two address bytes followed by the value as two bytes from
     * converInt2Btyes. Both writes are sent one after the other without waiting for the first
     * reply.
     */
    private void writeFd26Fd27(int d26, int d27) {
        byte[] buffer = null;

        buffer = new byte[4];
        String hexStr = DataUtil.makeCommandCode("81CC");
        buffer[0] = DataUtil.convertHEXString2bytes(hexStr)[0];
        buffer[1] = DataUtil.convertHEXString2bytes(hexStr)[1];
        // set value
        byte[] convertBuffer = DataUtil.converInt2Btyes(d26, 2);
        System.arraycopy(convertBuffer, 0, buffer, 2, 2);
        write(buffer, SET_FD26);

        buffer = new byte[4];
        hexStr = DataUtil.makeCommandCode("81CE");
        buffer[0] = DataUtil.convertHEXString2bytes(hexStr)[0];
        buffer[1] = DataUtil.convertHEXString2bytes(hexStr)[1];
        // set value
        convertBuffer = DataUtil.converInt2Btyes(d27, 2);
        System.arraycopy(convertBuffer, 0, buffer, 2, 2);
        write(buffer, SET_FD27);
    }
    
    /**
     * inputDialog holds the latest dialog; fd_26 and fd_27 hold the last values read and prefill
     * its fields.
     */
    private ESDialog inputDialog;
    private int fd_26;
    private int fd_27;
    /**
     * Builds a dialog with a red confirmation hint and two numeric fields prefilled from fd_26 and
     * fd_27; the length filters of 2 and 3 digits match the accepted ranges 40 to 50 and 30 to
     * 130.
     */
    private void showInputDialog() {
    	  inputDialog = new ESDialog(this);
          inputDialog.setTitle(getString(R.string.es_dlg_prompt));
          LinearLayout dialog_content = new LinearLayout(this);
          dialog_content.setOrientation(LinearLayout.VERTICAL);
          TextView tv_hint = new TextView(this);
          tv_hint.setTextColor(getResources().getColor(R.color.red));
          tv_hint.setText(this.getString(R.string.es_dlg_brake_force_confirm));
          tv_hint.setGravity(Gravity.LEFT);
          
          TextView tv_fd26 = new TextView(this);
          tv_fd26.setTextColor(getResources().getColor(R.color.black));
          tv_fd26.setText(this.getString(R.string.es_dlg_brake_force_d26));
          tv_fd26.setGravity(Gravity.LEFT);
        	final EditText et_fd26 = new EditText(this);
        	et_fd26.setTextColor(Color.BLACK);
    		et_fd26.setInputType(InputType.TYPE_CLASS_NUMBER);
    		InputFilter[] filters = new InputFilter[1];
    		filters[0] = new InputFilter.LengthFilter(2);
    		et_fd26.setFilters(filters);
    		et_fd26.setHint(this.getString(R.string.es_dlg_brake_force_range) + "40 ~ 50");
    		et_fd26.setText(String.valueOf(fd_26));		  
    		et_fd26.setFocusable(true);
    		et_fd26.setFocusableInTouchMode(true);
    		et_fd26.requestFocus();  
    		// Opens the soft keyboard for the FD26 field after a 300 ms delay, using a one-shot
    		// Timer that cancels itself.
    		final Timer timer = new Timer();
    		timer.schedule(new TimerTask() {
    			@Override
    			public void run() {
    				InputMethodManager inputManager = (InputMethodManager) et_fd26.getContext().getSystemService(
    						Context.INPUT_METHOD_SERVICE);
    				inputManager.showSoftInput(et_fd26, 0);
    				timer.cancel();
    			}
    		}, 300); 
    		
    		TextView et_fd27_hint = new TextView(this);
            et_fd27_hint.setTextColor(getResources().getColor(R.color.black));
            et_fd27_hint.setText(this.getString(R.string.es_dlg_brake_force_d27));
            et_fd27_hint.setGravity(Gravity.LEFT);
        	final EditText et_fd27 = new EditText(this);
        	et_fd27.setTextColor(Color.BLACK);
        	et_fd27.setInputType(InputType.TYPE_CLASS_NUMBER);
        	et_fd27.setHint(this.getString(R.string.es_dlg_brake_force_range) + "30 ~ 130");
        	et_fd27.setText(String.valueOf(fd_27));
        	InputFilter[] filterOne = new InputFilter[1];
        	filterOne[0] = new InputFilter.LengthFilter(3);
        	et_fd27.setFilters(filterOne);
            
            dialog_content.addView(tv_hint);
            dialog_content.addView(tv_fd26);
            dialog_content.addView(et_fd26);
            dialog_content.addView(et_fd27_hint);
            dialog_content.addView(et_fd27);
                   
            inputDialog.setView(dialog_content); 
            inputDialog.setAutoCancel(false);
            inputDialog.setPositiveButton(R.string.setting_btn_ok, 
            		new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int which) {   
            				// OK writes both values and dismisses the dialog only when both fields
            				// are filled and in range; for example, 45 and 80 are written, while
            				// 39 and 80 show the range toast.
            				if(!et_fd26.getText().toString().equals("") 
            						&& !et_fd27.getText().toString().equals("")) {
            					if(Integer.parseInt(et_fd26.getText().toString()) >= 40 
            							&& Integer.parseInt(et_fd26.getText().toString()) <= 50 
            							&& Integer.parseInt(et_fd27.getText().toString()) >= 30
            							&& Integer.parseInt(et_fd27.getText().toString()) <= 130) {
            						writeFd26Fd27(Integer.parseInt(et_fd26.getText().toString()), 
                                    	Integer.parseInt(et_fd27.getText().toString()));
	                                dialog.dismiss();
            					} else {
            						displayToast(getString(R.string.es_dlg_brake_force_range_exceed));
            					}	                                
            				} else {
            					displayToast(getString(R.string.es_dlg_brake_force_setting_cannot_null));
            				}
	                            }
        			});
            inputDialog.setNegativeButton(R.string.setting_btn_cancel,new DialogInterface.OnClickListener() {
      						public void onClick(DialogInterface dialog, int which) {
      							dialog.dismiss();
      						}
      					});
            inputDialog.show();
    }
    
    /**
     * Reads the firmware version; the reply reaches mReadHandler as GET_VERSION.
     */
    private void readFirmwareVersion() {
        String hexStr = DataUtil.makeCommandCode("6030");
        byte[] myJBuffer = null;
        byte[] dataAddress = DataUtil.convertHEXString2bytes(hexStr);
        myJBuffer = new byte[] { dataAddress[0], dataAddress[1], 4 };
        read(myJBuffer, 2, GET_VERSION);  
    }
		
    /**
     * Request codes for the version, FD26/FD27 and Fx62 steps, matched against msg.what in the
     * handlers.
     */
    private final int GET_FD26 = 26;
	private final int GET_FD27 = 27;
	private final int SET_FD26 = 260;
	private final int SET_FD27 = 270;
	private final int GET_VERSION = 28;
	private final int SET_FX62 = 280;
	
	/**
	 * Writes 100 to Fx62 in the same four-byte format of address and value as writeFd26Fd27; only
	 * a failed reply is acted on, with a toast.
	 */
	private void writeFx62To100() {
        byte[] commandByte = new byte[4];
        String hexStr = DataUtil.makeCommandCode("82E6");
        commandByte[0] = DataUtil.convertHEXString2bytes(hexStr)[0];
        commandByte[1] = DataUtil.convertHEXString2bytes(hexStr)[1];
        // set value
        byte[] convertBuffer = DataUtil.converInt2Btyes(100, 2);
        System.arraycopy(convertBuffer, 0, commandByte, 2, 2);
        write(commandByte, SET_FX62);
	}
}
