/*
 * Shows a car-call panel for an elevator controller reached over Bluetooth, either as a floating
 * window added through the Activity's WindowManager or embedded in a given layout. After onResume,
 * restart reads the floor count and the door mode. A Handler loop then repeatedly reads the up,
 * down and inner call bits, asks for one status broadcast and optionally runs a chain of
 * caller-supplied widget reads. Replies arrive on callback and onReceive, which infer their
 * meaning from which fields are still unset and which addresses are queued, then post Messages to
 * mCallBackHandler, which rebuilds or repaints the buttons. Floor and door taps send write
 * commands only when the last broadcast's status allows them; otherwise they show a toast.
 */
package com.talnoria.expertsystem.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.communication.bluetooth.command.OperationCommandCodeCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.command.ReadBroadcastCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.command.ReadParametersCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.command.WriteInnerCommand;
import com.talnoria.expertsystem.mobile.data.ElevatorStatusData;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implements both reply listeners so the commands built here report back to callback and
 * onReceive; neither touches views directly, both hand UI work to mCallBackHandler.
 */
public class Selector implements ReadParametersCommand.OnCallBackListener,
	ReadBroadcastCommand.OnBroadcastReceivedListener {
	private static final String TAG = "Selector";
	private Context mContext;
	private RelativeLayout mSelectorView;
	private LinearLayout mMiniSelectorView;
	private WindowManager.LayoutParams mLayoutParams;
	private WindowManager.LayoutParams mMiniLayoutParams;
	private ImageButton mImgBtnSelector;
	private TextView mLiftStatusText;
	private LinearLayout mSelectorContainer;
	private LinearLayout mStoreyContainer;
	private TextView mTxtFloorNum;

	private Button[] mBtnFloor;
	private ImageView[] mImgFloorUp;
	private ImageView[] mImgFloorDown;

	private BluetoothService mBluetoothService;
	
	/**
	 * Milliseconds between the end of one poll cycle and the start of the next; the next cycle is
	 * scheduled from the storey reply or from the last widget reply.
	 */
	private static final int DATA_REQUEST_INTERVAL = 500;
	
	/**
	 * Message.what codes for mCallBackHandler: callback uses 0x00 to 0x02 and the widget code, and
	 * onReceive always uses the storey code.
	 */
	private static final int CALL_BACK_TYPE_TOTAL_FLOOR = 0x00;
	private static final int CALL_BACK_TYPE_TWO_DOOR_MODE = 0x01;
	private static final int CALL_BACK_TYPE_FLOOR_CALL = 0x02;
	
	// for onReceive
	private static final int CALL_BACK_TYPE_STOREY = 0x03;
	private static final int CALL_BACK_TYPE_WIDGET = 0x04;
	private BroadcastForwardListener mBroadcastForwardListener;
	private ArrayList<ReadParametersCommand> mWidgetCommands;
	/**
	 * Position in mWidgetCommands of the read whose reply is expected next; Integer.MAX_VALUE, set
	 * by stopGetWidget, matches no command, so callback stops treating replies as widget data.
	 */
	private int mWidgetCommandSendIndex = 0;
	
	/**
	 * Bundle keys for values carried from callback to mCallBackHandler.
	 */
	private static final String CALL_BACK_HANDLER_PARAMATER_KEY = "DATA";
	private static final String CALL_BACK_HANDLER_WIDGET_PARAMATER_KEY = "WIDGET_DATA";
	private static final String CALL_BACK_HANDLER_WIDGET_INDEX_KEY = "WIDGET_INDEX";
	private static final String CALL_BACK_FLOOR_COMMAND_INDEX_KEY = "COMMAND_INDEX_KEY";
	
	private boolean mStayInScreen;
	/**
	 * When true, an outside tap calls hideSelectorClearAll, which also pauses and forgets the
	 * floor count, instead of hideSelector.
	 */
	private boolean mRefreshWhenShow;

	/**
	 * -1 means the floor count is not yet known, and callback reads the next reply as the count
	 * while it stays -1; clearStatus resets it to force a fresh read. mTwoDoorMode follows the
	 * same rule for the door mode.
	 */
	private int mTotalFloor = -1;
	private int mTwoDoorMode = -1;
	private static final int MAX_FLOOR_COUNT = 64;
	/**
	 * Addresses of floor-call reads still awaiting replies, in send order; callback takes the head
	 * to label each 8-byte reply, so replies must come back in the order they were sent.
	 */
	private ConcurrentLinkedQueue<Integer> mFloorCallCommandAddress = new ConcurrentLinkedQueue<Integer>();
	/**
	 * Created anew by each startGetFloorState; each message it handles starts one poll cycle.
	 */
	private Handler mTimerTask;
	private boolean mIsSelectorShown = false;
	
	/**
	 * Starts true, so no poll cycle runs and no callback message is handled until onResume.
	 */
	private boolean mPaused = true;
	private Handler mDelayHandler = new Handler();
	
	private boolean mIsERing = false;		//维修状态
	private boolean mIsEmergencyRunning = false; //运行方式状态
	private boolean mIsFireControling = false; //消防状态
	private boolean mIsStopLift = false; //停梯状态
	private boolean mRestarting = false;
	/**
	 * Status code set in onReceive: 1 to 7 after any broadcast, 0 before the first. It is also the
	 * index into the status name arrays used in toasts. Floor taps need 1, 5 or 6; door taps also
	 * accept 2 and 3.
	 */
	private int mLiftStatus = 0;
	
	/**
	 * A single toast is reused, so repeated taps replace its text instead of queueing new toasts.
	 */
	private Toast mToast;
	
	public Selector(Context context) {
		this(context, null, false);
	}
	
	/**
	 * Passes false for stayInScreen, so this form always gives the floating panel.
	 */
	public Selector(Context context, boolean refreshWhenShow) {
		
		this(context, null, false);
		mRefreshWhenShow = refreshWhenShow;
	}
	
	/**
	 * Inflates R.layout.selector when no view is given; a given view must be a RelativeLayout
	 * holding the same ids. Window parameters are built here, but the view is added only in
	 * showSelector.
	 */
	public Selector(Context context, ViewGroup selectorView, boolean stayInScreen) {
		mContext = context;
		
		if (selectorView == null) {
			LayoutInflater inflater = 
				(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mSelectorView = 
				(RelativeLayout) inflater.inflate(R.layout.selector, null);
		} else {
			mSelectorView = (RelativeLayout) selectorView;
		}
		
		mLiftStatusText = (TextView) mSelectorView.findViewById(R.id.lift_status);
		mSelectorContainer = 
			(LinearLayout) mSelectorView.findViewById(R.id.ll_selector_container);
		
		// when staying on screen, center the selector container instead of aligning it right
		if (stayInScreen) {
			((RelativeLayout.LayoutParams) mSelectorContainer.getLayoutParams()).addRule(
					RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			((RelativeLayout.LayoutParams) mSelectorContainer.getLayoutParams()).addRule(
					RelativeLayout.CENTER_IN_PARENT);
		}
		
		mStoreyContainer = (LinearLayout) mSelectorView.findViewById(R.id.ll_storey_container);
		mTxtFloorNum = (TextView) mSelectorView.findViewById(R.id.txt_floor_number);
		
		// Full screen and not focusable, so the area around the panel belongs to this window and
		// receives the outside taps that close it.
		mLayoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
				0, 0,
				WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
				 WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE 
				| WindowManager.LayoutParams.FLAG_DITHER
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, 
				PixelFormat.TRANSLUCENT);
		
		// Small wrap-content window anchored to the right edge and centred vertically.
		mMiniLayoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				0, 0,
				WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
				 WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE 
				| WindowManager.LayoutParams.FLAG_DITHER
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, 
				PixelFormat.TRANSPARENT);
		mMiniLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		
		// Door buttons stay disabled until the door-mode reply reaches setDoorButton.
		disableDoorButton();
		// A tap on the outer area closes a floating panel; an embedded panel ignores it.
		mSelectorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v != mSelectorContainer) {
					if (!mStayInScreen) {
						if (mRefreshWhenShow) {		// 如果需要关闭selector所有功能
							hideSelectorClearAll();
						} else {
							hideSelector();
						}
					}
				}
			}
		});
		// Consumes every touch inside the panel, so none reaches the outer view's click listener
		// and closes the panel.
		mSelectorContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		mMiniSelectorView = new LinearLayout(mContext);
		mImgBtnSelector = new ImageButton(mContext);
		mMiniSelectorView.addView(mImgBtnSelector,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mImgBtnSelector.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
		mImgBtnSelector.setPadding(0, 0, 0, 0);
		mImgBtnSelector.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
			}
		});
		
		// If the activity group returns null, every request method and tap handler returns early.
		if (mBluetoothService == null) {
			mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
		}
		
		// An embedded panel counts as shown from the start, so restart begins polling for it
		// without a call to showSelector.
		mStayInScreen = stayInScreen;
		if (mStayInScreen) {
			mIsSelectorShown = true;
		}
	}
	
	/**
	 * setDoorButton later enables these four buttons according to mTwoDoorMode.
	 */
	private void disableDoorButton() {
		ImageButton frontOpenButton = (ImageButton) 
		mSelectorView.findViewById(R.id.img_btn_open_front_door);
		frontOpenButton.setEnabled(false);
		
		ImageButton frontCloseButton = (ImageButton) 
		mSelectorView.findViewById(R.id.img_btn_close_front_door);
		frontCloseButton.setEnabled(false);
		
		ImageButton backOpenButton = (ImageButton) 
				mSelectorView.findViewById(R.id.img_btn_open_back_door);
		backOpenButton.setEnabled(false);
				
		ImageButton backCloseButton = (ImageButton) 
		mSelectorView.findViewById(R.id.img_btn_close_back_door);
		backCloseButton.setEnabled(false);
	}
	
	/**
	 * Requests a 1-length read at 40960. callback takes the reply as the floor count because
	 * mTotalFloor is still -1, and requires it to be exactly one byte.
	 */
	private void getTotalFloor() {
		if (mBluetoothService == null || !mBluetoothService.isConnected()) {
			return;
		}
		
		ReadParametersCommand command = new ReadParametersCommand(40960, 
				(byte) 1, this);
		mBluetoothService.sendCommand(command);
	}
	
	/**
	 * Requests a 1-length read at 41067, which callback reads as the door mode once the floor
	 * count is set; setDoorButton treats 0 as a single door.
	 */
	private void getTwoDoorMode() {
		if (mBluetoothService == null || !mBluetoothService.isConnected()) {
			return;
		}
		
		ReadParametersCommand command = new ReadParametersCommand(41067, 
				(byte) 1, this);
		mBluetoothService.sendCommand(command);
	}
	
	/**
	 * Sends three 8-byte reads and queues each address after sending it, so callback can tell the
	 * replies apart: 0xC050 feeds the up arrows, 0xC058 the down arrows and 0xC048 the button text
	 * colour.
	 */
	private void getFloorInnerUpDown() {
		if (mBluetoothService == null || !mBluetoothService.isConnected()) {
			return;
		}
		
		ReadParametersCommand command = new ReadParametersCommand(0xC050, 
				(byte) 8, this);
		mBluetoothService.sendCommand(command);
		mFloorCallCommandAddress.add(0xC050);
		
		command = new ReadParametersCommand(0xC058, (byte) 8, this);
		mBluetoothService.sendCommand(command);
		mFloorCallCommandAddress.add(0xC058);
		
		command = new ReadParametersCommand(0xC048, (byte) 8, this);
		mBluetoothService.sendCommand(command);
		mFloorCallCommandAddress.add(0xC048);
	}

	/**
	 * Asks for one broadcast reply, delivered to onReceive, carrying the car's floor and its
	 * status bits.
	 */
	private void getFloorNumber() {
		Logger.d(TAG, "getFloorNumber");
		if (mBluetoothService == null || !mBluetoothService.isConnected()) {
			return;
		}
			
		ReadBroadcastCommand command = new ReadBroadcastCommand(this, 
				ReadBroadcastCommand.READ_BROADCAST_COMMAND_REPLY_ONCE);
		mBluetoothService.sendCommand(command);
	}
	
	// start get floor calling state and floor number
	private void startGetFloorState() {
		startGetFloorState(0);
	}
	
	/**
	 * Cancels any running cycle and empties the address queue first, so stale addresses never
	 * label new replies, then posts the first cycle after the given delay.
	 */
	private void startGetFloorState(long firstRequestDelayTime) {
		Logger.d(TAG, "startGetFloorState");
		
		stopGetFloorState();
		mWidgetCommandSendIndex = 0;
		mTimerTask = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // A cycle is skipped while paused or disconnected, and since later cycles are
                // scheduled only from replies, the loop then ends until the next
                // startGetFloorState.
                if (mBluetoothService != null && mBluetoothService.isConnected()
                        && !mPaused) {
                    Logger.d(TAG, "continue get floor info!");
                    getFloorInnerUpDown();
                    getFloorNumber();
                    getLiftStatus();
                    sendFirstWidgetCommand();
                }
            }

		};
		 mTimerTask.sendEmptyMessageDelayed(0, firstRequestDelayTime);
	}
	
	/**
	 * Sends nothing: it copies the status text from the shared BaseActivity.mElevatorStatusData
	 * and enables the floor buttons from mLiftStatus, which the latest broadcast set. It is
	 * skipped until the floor count is known.
	 */
	private void getLiftStatus() {
		if (mTotalFloor <= 0) {
			return;
		}
		
		ElevatorStatusData elevatorData = BaseActivity.mElevatorStatusData;
		
		mLiftStatusText.setText(elevatorData.getLiftStatus(mContext));
		
		if (mBtnFloor != null) {
			for (int i = 0; i < mBtnFloor.length; i ++) {
				if (mLiftStatus == 1 
						|| mLiftStatus == 5
						|| mLiftStatus == 6) {
					mBtnFloor[i].setEnabled(true);
				} else {
					mBtnFloor[i].setEnabled(false);
				}
			}
		}
	}
	
	/**
	 * Starts the widget chain at index 0; each widget reply then sends the next command from
	 * mCallBackHandler.
	 */
	private void sendFirstWidgetCommand() {
		if (mWidgetCommands == null || mBluetoothService == null 
				|| !mBluetoothService.isConnected()) {
			return;
		}
		mWidgetCommandSendIndex = 0;
		mBluetoothService.sendCommand(mWidgetCommands.get(mWidgetCommandSendIndex));
	}
	
	/**
	 * Removing all messages halts the cycle, and clearing the queue makes callback stop expecting
	 * floor-call replies.
	 */
	private void stopGetFloorState() {
		if (mTimerTask != null) {
			mTimerTask.removeCallbacksAndMessages(null);
		}
		
		mFloorCallCommandAddress.clear();
	}

	/**
	 * The checks run in order: connection, mLiftStatus (which must be 1, 5 or 6), then the four
	 * broadcast flags. Only when all pass is the button's tag, its zero-based floor index,
	 * written. The eight names below match status codes 0 to 7.
	 */
	private View.OnClickListener mFloorClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mBluetoothService == null || !mBluetoothService.isConnected()) {
				return;
			}
			if (mLiftStatus != 1
					&& mLiftStatus != 5
					&& mLiftStatus != 6) {
				String[] liftStatusStringArray = {
						mContext.getString(R.string.selector_disable_bt_disconnected),
						mContext.getString(R.string.debugtool_auto),
						mContext.getString(R.string.debugtool_lift_status_checking),
						mContext.getString(R.string.debugtool_lift_locked),
						mContext.getString(R.string.debugtool_fire_control),
						mContext.getString(R.string.debugtool_driver),
						mContext.getString(R.string.debugtool_private),
						mContext.getString(R.string.debugtool_self_rescue)};
				
				String disableTip = mContext.getString(R.string.selector_disable_tip_1)
						+ liftStatusStringArray[mLiftStatus]
						+ mContext.getString(R.string.selector_disable_tip_2);
				displayToast(disableTip);
			}  else if (mIsERing) {
				displayToast(mContext.getString(R.string.selector_disable_reason_repairing));
			}  else if (mIsEmergencyRunning) {
				displayToast(mContext.getString(R.string.selector_disable_reason_emergency_running));
			}  else if (mIsFireControling) {
				displayToast(mContext.getString(R.string.selector_disable_reason_fire_controling));
			}  else if (mIsStopLift) {
				displayToast(mContext.getString(R.string.selector_disable_reason_stop));
			} else {
				WriteInnerCommand command = new WriteInnerCommand(
						(Integer) v.getTag(), null);
				mBluetoothService.sendCommand(command);
			}
		}
	};
	
	/**
	 * Runs on the thread that built the Selector. Messages arriving while paused are dropped, and
	 * what = -1 matches no case.
	 */
	public Handler mCallBackHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			
			if (mPaused) {		// for pause this view
				return;
			}
			
			switch (msg.what) {
			case CALL_BACK_TYPE_TOTAL_FLOOR:
				setFloorButton();
				break;
			case CALL_BACK_TYPE_TWO_DOOR_MODE:
				setDoorButton();
				break;
			case CALL_BACK_TYPE_FLOOR_CALL:
				// Bundle.getInt returns 0 for a missing key, so a message without an address is
				// dropped.
				if (mFloorCallCommandAddress == null
						|| msg.getData().getInt(CALL_BACK_FLOOR_COMMAND_INDEX_KEY) 
							== 0) {
					return;
				}
				
				refreshFloorUpDownState(
						msg.getData().getInt(CALL_BACK_FLOOR_COMMAND_INDEX_KEY), 
						msg.getData().getBooleanArray(
								CALL_BACK_HANDLER_PARAMATER_KEY));
				break;
			case CALL_BACK_TYPE_STOREY:
				refreshFloorNumber(msg.arg1);
				// With no widget chain, the storey reply ends the cycle and schedules the next
				// one; otherwise the last widget reply does.
				if (mWidgetCommands == null) {
					mTimerTask.sendEmptyMessageDelayed(0, DATA_REQUEST_INTERVAL);
				}
				
				break;
			case CALL_BACK_TYPE_WIDGET:
				if (mBroadcastForwardListener != null) {
					// Widget replies advance the chain one command at a time. After the last one,
					// for example index 2 of 3 commands, the next cycle is scheduled. The chain
					// moves only while a forward listener is set.
					int value = msg.getData().getInt(CALL_BACK_HANDLER_WIDGET_INDEX_KEY); 
					mBroadcastForwardListener
							.onParameterForward(
									msg.getData().getByteArray(CALL_BACK_HANDLER_WIDGET_PARAMATER_KEY), 
									msg.getData().getInt(CALL_BACK_HANDLER_WIDGET_INDEX_KEY));
					
					if (value < mWidgetCommands.size() - 1) {
						mWidgetCommandSendIndex++;
						sendNextWidgetCommand();
					} else {
						mTimerTask.sendEmptyMessageDelayed(0, DATA_REQUEST_INTERVAL);
					}
				}
				break;
			}
		}
	};
	
	/**
	 * Floors are laid out two per row, so an odd count is rounded up to fill the last row: 7
	 * floors give 8 slots in 4 rows.
	 */
	private void setFloorButton() {
		if (mTotalFloor <= 0) {
			return;
		}
		
		int displayCount;
		if (mTotalFloor % 2 == 1) {
			displayCount = mTotalFloor + 1;
		} else {
			displayCount = mTotalFloor;
		}
		
		mBtnFloor = new Button[displayCount];
		mImgFloorUp = new ImageView[displayCount];
		mImgFloorDown = new ImageView[displayCount];
		
		mStoreyContainer.removeAllViews();
		
		LayoutInflater inflater = (LayoutInflater)
			mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int leftFloor = 0;
		int rightFloor = 0;
		// Row i holds the left floor at index i with label i+1 and the right floor at index i+1
		// with label i+2; leftFloor serves as the right index. For 7 floors the last row holds
		// floor 7 at index 6 and a hidden slot at index 7.
		for (int i = 0; i < mTotalFloor; i += 2) {
			leftFloor = i + 1;
			rightFloor = i + 2;
			
			LinearLayout floorView = (LinearLayout) 
			inflater.inflate(R.layout.selector_floor, null);
			
			mBtnFloor[i] = (Button) floorView.findViewById(R.id.btn_floor_left);
			mBtnFloor[i].setText("" + leftFloor);
			mBtnFloor[i].setTag(i);
			mImgFloorUp[i] = (ImageView) floorView.findViewById(R.id.img_floor_up_left);
			mImgFloorDown[i] = (ImageView) floorView.findViewById(R.id.img_floor_down_left);
			
			mBtnFloor[leftFloor] = (Button) floorView.findViewById(R.id.btn_floor_right);
			mBtnFloor[leftFloor].setText("" + rightFloor);
			mBtnFloor[leftFloor].setTag(leftFloor);
			mImgFloorUp[leftFloor] = (ImageView) floorView.findViewById(R.id.img_floor_up_right);
			mImgFloorDown[leftFloor] = (ImageView) floorView.findViewById(R.id.img_floor_down_right);
			
			//set initial enables
			ElevatorStatusData elevatorData = BaseActivity.mElevatorStatusData;
			int status = elevatorData.getLiftStatusFlag(mContext);
			if (status == 1
					|| status == 5
					|| status == 6) {
				mBtnFloor[i].setEnabled(true);
				mBtnFloor[leftFloor].setEnabled(true);
			} else {
				mBtnFloor[i].setEnabled(false);
				mBtnFloor[leftFloor].setEnabled(false);
			}
			
			// The lowest floor gets no down arrow and the top floor no up arrow, whichever column
			// it falls in.
			if (i == 0) {
				mImgFloorDown[i].setVisibility(View.INVISIBLE);
			}
			
			if (leftFloor == mTotalFloor) {
				mImgFloorUp[i].setVisibility(View.INVISIBLE);
			}
			
			if (rightFloor == mTotalFloor) {
				mImgFloorUp[leftFloor].setVisibility(View.INVISIBLE);
			}
			
			if (rightFloor > mTotalFloor) {		// for odd number of total floor
				mBtnFloor[leftFloor].setVisibility(View.INVISIBLE);
				mImgFloorUp[leftFloor].setVisibility(View.INVISIBLE);
				mImgFloorDown[leftFloor].setVisibility(View.INVISIBLE);
			}
			
			mBtnFloor[i].setOnClickListener(mFloorClickListener);
			mBtnFloor[leftFloor].setOnClickListener(mFloorClickListener);
			mStoreyContainer.addView(floorView);
		}
	}
	
	/**
	 * Door taps accept statuses 1, 2, 3, 5 and 6, and each button sends its own operation code: 2
	 * front open, 3 front close, 9 back open, 10 back close.
	 */
	private void setDoorButton() {
		ImageButton frontOpenButton = (ImageButton) 
			mSelectorView.findViewById(R.id.img_btn_open_front_door);
		
		ImageButton frontCloseButton = (ImageButton) 
			mSelectorView.findViewById(R.id.img_btn_close_front_door);
		
		ImageButton backOpenButton = (ImageButton) 
			mSelectorView.findViewById(R.id.img_btn_open_back_door);
		
		ImageButton backCloseButton = (ImageButton) 
			mSelectorView.findViewById(R.id.img_btn_close_back_door);
		
		// The front-open handler checks the connection before the status; the other three check
		// the status first, so they show the tip even while disconnected.
		frontOpenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBluetoothService == null || !mBluetoothService.isConnected()) {
					return;
				}
				
				if (mLiftStatus != 1
						&& mLiftStatus != 5
						&& mLiftStatus != 6
						&& mLiftStatus != 3
						&& mLiftStatus != 2) {
					String[] liftStatusStringArray = mContext.getResources()
							.getStringArray(R.array.lift_status_array);
					String disableTip = mContext.getString(R.string.parmeter_setting_can_not_open_close_floor, 
							liftStatusStringArray[mLiftStatus]);
					displayToast(disableTip);
					return;
				}
				OperationCommandCodeCommand command = new OperationCommandCodeCommand(
						2, null);
				mBluetoothService.sendCommand(command);
			}
		});
		
		frontCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLiftStatus != 1
						&& mLiftStatus != 5
						&& mLiftStatus != 6
						&& mLiftStatus != 3
						&& mLiftStatus != 2) {
					String[] liftStatusStringArray = mContext.getResources()
							.getStringArray(R.array.lift_status_array);
					String disableTip = mContext.getString(R.string.parmeter_setting_can_not_open_close_floor, 
							liftStatusStringArray[mLiftStatus]);
					displayToast(disableTip);
					return;
				}
				
				if (mBluetoothService == null || !mBluetoothService.isConnected()) {
					return;
				}
				
				OperationCommandCodeCommand command = new OperationCommandCodeCommand(
						3, null);
				mBluetoothService.sendCommand(command);
			}
		});
		
		backOpenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLiftStatus != 1
						&& mLiftStatus != 5
						&& mLiftStatus != 6
						&& mLiftStatus != 3
						&& mLiftStatus != 2) {
					String[] liftStatusStringArray = mContext.getResources()
							.getStringArray(R.array.lift_status_array);
					String disableTip = mContext.getString(R.string.parmeter_setting_can_not_open_close_floor, 
							liftStatusStringArray[mLiftStatus]);
					displayToast(disableTip);
					return;
				}
				
				if (mBluetoothService == null || !mBluetoothService.isConnected()) {
					return;
				}
				
				OperationCommandCodeCommand command = new OperationCommandCodeCommand(
						9, null);
				mBluetoothService.sendCommand(command);
			}
		});
		
		backCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLiftStatus != 1
						&& mLiftStatus != 5
						&& mLiftStatus != 6
						&& mLiftStatus != 3
						&& mLiftStatus != 2) {
					String[] liftStatusStringArray = mContext.getResources()
							.getStringArray(R.array.lift_status_array);
					String disableTip = mContext.getString(R.string.parmeter_setting_can_not_open_close_floor, 
							liftStatusStringArray[mLiftStatus]);
					displayToast(disableTip);
					return;
				}
				
				if (mBluetoothService == null || !mBluetoothService.isConnected()) {
					return;
				}
				
				OperationCommandCodeCommand command = new OperationCommandCodeCommand(
						10, null);
				mBluetoothService.sendCommand(command);
			}
		});
		
		// Door mode 0 leaves only the front pair usable; any other value enables all four buttons.
		if (mTwoDoorMode == 0) {
			frontOpenButton.setEnabled(true);
			frontCloseButton.setEnabled(true);
			backOpenButton.setEnabled(false);
			backCloseButton.setEnabled(false);
		} else {
			frontOpenButton.setEnabled(true);
			frontCloseButton.setEnabled(true);
			backOpenButton.setEnabled(true);
			backCloseButton.setEnabled(true);
		}
		// 双开门显示两个按钮，单开门显示一个按钮
		LinearLayout two_door_mode_layout = (LinearLayout)mSelectorView.findViewById(R.id.two_door_mode_layout);
		// In single-door mode the back-door row is hidden and the floor grid takes weight 2
		// instead of 1, filling the freed space.
		if (mTwoDoorMode == 0) {
			two_door_mode_layout.setVisibility(View.GONE);
			mSelectorView.findViewById(R.id.floor_button_layout).setLayoutParams(
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
		} else {
			two_door_mode_layout.setVisibility(View.VISIBLE);
			mSelectorView.findViewById(R.id.floor_button_layout).setLayoutParams(
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		}
	}
	
	/**
	 * Bit i of the 64-flag reply maps to floor index i, and the loop stops at the floor count or
	 * 64. Any address other than the two arrow addresses colours the button text, red for a set
	 * bit.
	 */
	private void refreshFloorUpDownState(int commandIndex, boolean[] isExist) {
		if (isExist == null) {
			return;
		}
		
		if (commandIndex == 0xC050) {
			for (int i = 0; i < mTotalFloor && i < MAX_FLOOR_COUNT; i ++) {
				if (isExist[i]) {
					mImgFloorUp[i].setImageResource(R.drawable.selector_floor_up_on);
				} else {
					mImgFloorUp[i].setImageResource(R.drawable.selector_floor_up_off);
				}
			}
		} else if (commandIndex == 0xC058) {
			for (int i = 0; i < mTotalFloor && i < MAX_FLOOR_COUNT; i ++) {
				if (isExist[i]) {
					mImgFloorDown[i].setImageResource(R.drawable.selector_floor_down_on);
				} else {
					mImgFloorDown[i].setImageResource(R.drawable.selector_floor_down_off);
				}
			}
		} else {
			for (int i = 0; i < mTotalFloor && i < MAX_FLOOR_COUNT; i ++) {
				if (isExist[i]) {
					mBtnFloor[i].setTextColor(mContext.getResources().getColor(R.color.red));
				} else {
					mBtnFloor[i].setTextColor(mContext.getResources().getColor(R.color.white));
				}
			}
		}
		
	}

	/**
	 * Shows the value from broadcast byte 2 as it is.
	 */
	private void refreshFloorNumber(int floorNumber) {
		mTxtFloorNum.setText("" + floorNumber);
	}
	
	/**
	 * Adds the window only when it is not already attached, so repeated calls never add the view
	 * twice, then starts polling; replies are still dropped until onResume clears mPaused.
	 */
	public void showSelector() {
		if (mSelectorView.getWindowToken() == null) {
			((Activity)mContext).getWindowManager().addView(
					mSelectorView, mLayoutParams);
		}
		
		mIsSelectorShown = true;
		startGetFloorState();
	}
	
	/**
	 * Removes the floating window (an embedded selector stays in place) and stops polling.
	 */
	public void hideSelector() {
		mSelectorView.invalidate();
		if (!mStayInScreen && mSelectorView.getWindowToken() != null) {
			((Activity)mContext).getWindowManager().removeView(mSelectorView);
		}
		// Polling stops, but mPaused and the floor count are kept, so showSelector can resume
		// polling without rereading the setup values.
		mIsSelectorShown = false;
		
		stopGetFloorState();
	}
	
	/**
	 * Like hideSelector, but onPause also resets the floor count and the door mode, so the panel
	 * must be resumed before it works again.
	 */
	public void hideSelectorClearAll() {
		mSelectorView.invalidate();
		if (!mStayInScreen && mSelectorView.getWindowToken() != null) {
			((Activity)mContext).getWindowManager().removeView(mSelectorView);
		}
		mIsSelectorShown = false;
		
		onPause();
	}
	
	/**
	 * Removes windows without stopping polling: the floating panel when it is shown or not
	 * embedded, otherwise the mini view.
	 */
	public void hideSelectorAtOnce() {
		if (mIsSelectorShown || !mStayInScreen) {
			if (mSelectorView.getWindowToken() != null) {
				((Activity)mContext).getWindowManager().removeView(mSelectorView);
			}
		} else {
			if (mMiniSelectorView.getWindowToken() != null) {
				((Activity)mContext).getWindowManager().removeView(mMiniSelectorView);
			}
		}
	}
	
	/**
	 * Index 0 is sent only by sendFirstWidgetCommand, so this accepts indexes from 1 up to size-1.
	 */
	private void sendNextWidgetCommand() {
		if (mBluetoothService == null 
				|| !mBluetoothService.isConnected()
				|| mWidgetCommands == null
				|| mWidgetCommandSendIndex >= mWidgetCommands.size()
				|| mWidgetCommandSendIndex <= 0) {
			Logger.d(TAG, "mWidgetCommandSendIndex out of range: " + mWidgetCommandSendIndex);
			return;
		}
		
		ReadParametersCommand command = mWidgetCommands.get(mWidgetCommandSendIndex);
		mBluetoothService.sendCommand(command);
	}

	// for ReadParametersCommand callback
	@Override
	public void callback(byte[] data) {
		// Routes each reply by state, in this order: floor count while unset, door mode while
		// unset, floor calls while addresses are queued, then widget data. A null or wrongly sized
		// reply clears all state and retries after one second.
		Message msg = new Message();
		msg.what = -1;	// stays -1 when no branch below matches, so the handler ignores it
		
		// While a delayed restart is pending, late replies are ignored so they are not
		// read as a fresh floor count.
		if (mRestarting) {
			return;
		}
			
		if (data == null) {
			restartDelayed(1000);
			return;
		}
		
		if (mTotalFloor == -1) {
			Logger.d(TAG, "CALL_BACK_TYPE_TOTAL_FLOOR");
			if (data.length != 1) {
				restartDelayed(1000);
				return;
			} 
			
			// Capped at MAX_FLOOR_COUNT, so a reported 80 becomes 64, matching the 64 call bits
			// per read.
			mTotalFloor = Math.min(DataUtil.getInt(data), MAX_FLOOR_COUNT);	// 最多只显示XX层
			msg.what = CALL_BACK_TYPE_TOTAL_FLOOR;
			
		} else if (mTwoDoorMode == -1){
			Logger.d(TAG, "CALL_BACK_TYPE_TWO_DOOR_MODE");
			if (data.length != 1) {
				restartDelayed(1000);
				return;
			}
			
			mTwoDoorMode = DataUtil.getInt(data);
			msg.what = CALL_BACK_TYPE_TWO_DOOR_MODE;
			
		} else if (!mFloorCallCommandAddress.isEmpty()) {
			Logger.d(TAG, "CALL_BACK_TYPE_FLOOR_CALL");
			if (data.length != 8) {
				restartDelayed(1000);
				return;
			}
			
			msg.what = CALL_BACK_TYPE_FLOOR_CALL;
			// Each 8-byte reply unpacks to 64 flags, with bit i for floor index i.
			boolean result[] = new boolean[8 * 8];		// 8 byte -> 64 bit
			for (int i = 0; i < result.length; i ++) {
				result[i] = DataUtil.getBooleanFrom(data, i);
			}
			
			Bundle bundle = new Bundle();
			bundle.putBooleanArray(CALL_BACK_HANDLER_PARAMATER_KEY, result);
			// The queue head names the read this reply answers.
			bundle.putInt(CALL_BACK_FLOOR_COMMAND_INDEX_KEY, mFloorCallCommandAddress.poll());
			
			msg.setData(bundle);
		}  else if (mWidgetCommands != null 
				&& mWidgetCommandSendIndex <= mWidgetCommands.size() - 1) {
			Logger.d(TAG, "CALL_BACK_TYPE_WIDGET");
			// 不同的命令返回数组长度是不同的			
			switch (mWidgetCommandSendIndex) {
			case 0:
				if (data.length != 4) {
					restartDelayed(1000);
					return;
				}
				break;
				
			case 1:
				if (data.length != 2) {
					restartDelayed(1000);
					return;
				}
				break;
				
			case 2:
				if (data.length != 6) {
					restartDelayed(1000);
					return;
				}
				break;
				
			default:
				break;
			}
			msg.what = CALL_BACK_TYPE_WIDGET;
			
			Bundle bundle = new Bundle();
			bundle.putByteArray(CALL_BACK_HANDLER_WIDGET_PARAMATER_KEY, data);
			bundle.putInt(CALL_BACK_HANDLER_WIDGET_INDEX_KEY, mWidgetCommandSendIndex);
			
			msg.setData(bundle);
		}
		
		mCallBackHandler.sendMessage(msg);
	}
	
	// for ReadBroadcastCommand callback
	@Override
	public void onReceive(byte[] bytes) {
		if (bytes == null) {
			return;
		}
		
		Message msg = new Message();
		msg.what = CALL_BACK_TYPE_STOREY;
		// Byte 2 is the car's floor number, widened from a signed byte.
		msg.arg1 = (int) bytes[2];
		
		// Bit 1 of byte 3 and bit 0 of byte 4 are active-low here: a clear bit sets the flag.
		if (DataUtil.getBooleanFrom(bytes[3], 1)) {
			mIsERing = false;
		} else {
			mIsERing = true;
		}
		
		if (DataUtil.getBooleanFrom(bytes[4], 2)) {
			mIsEmergencyRunning = true;
		} else {
			mIsEmergencyRunning = false;
		}
		
		if (DataUtil.getBooleanFrom(bytes[3], 7)) {
			mIsFireControling = true;
		} else {
			mIsFireControling = false;
		}
		
		if (DataUtil.getBooleanFrom(bytes[4], 0)) {
			mIsStopLift = false;
		} else {
			mIsStopLift = true;
		}
		
		// If byte 4 bit 0 is clear the status is 3; otherwise, if byte 3 bit 1 is clear, it is 2;
		// otherwise the checks below run in turn and the last match wins. Example: byte 3 bits 0
		// and 1 set and bit 7 clear, byte 4 bits 0 and 1 set and bit 2 clear, gives 1 and then 6.
		mLiftStatus = 0;
		if (bytes != null){
			byte flag01 = bytes[3];
			byte flag02 = bytes[4];
			//停梯检查
			if (!DataUtil.getBooleanFrom(flag02, 0)) {
				mLiftStatus = 3;
			} else {
				//厅外召唤检查
				if(!DataUtil.getBooleanFrom(flag01, 1)) {
					mLiftStatus = 2;
				} 
				//消防状态检查
				else {
					if (DataUtil.getBooleanFrom(flag01, 7)) {
						mLiftStatus = 4;
					}
					if (!DataUtil.getBooleanFrom(flag01, 0) && !DataUtil.getBooleanFrom(flag01, 7)) {
						mLiftStatus = 5;
					}
					if (DataUtil.getBooleanFrom(flag01, 0) && !DataUtil.getBooleanFrom(flag01, 7)) {
						mLiftStatus = 1;
					}
					if (!DataUtil.getBooleanFrom(flag01, 7) && DataUtil.getBooleanFrom(flag02, 1)) {
						mLiftStatus = 6;
					}
					if (DataUtil.getBooleanFrom(flag02, 2)) {
						mLiftStatus = 7;
					}
				}
			}
		}
		
		// The handler message is queued before the raw bytes go to the forward listener.
		mCallBackHandler.sendMessage(msg);
		if (mBroadcastForwardListener != null) {
			mBroadcastForwardListener.onBroadcastForward(bytes);
		}
	}
	
	/**
	 * Also cancels a pending delayed restart and resets the floor count and the door mode.
	 */
	public void onPause() {
		mPaused = true;
		mDelayHandler.removeCallbacksAndMessages(null);
		clearStatus();
	}
	
	/**
	 * Clears any restart lock and rereads the floor count and the door mode.
	 */
	public void onResume() {
		mPaused = false;
		mRestarting = false;
		restart();
	}
	
	/**
	 * restart calls this for an embedded panel to undo stopGetWidget.
	 */
	private void resumeSendWidgetCommand() {
		mWidgetCommandSendIndex = 0;
	}
	
	private void stopGetWidget() {
		mWidgetCommandSendIndex = Integer.MAX_VALUE;
	}
	
	public interface BroadcastForwardListener {
		void onBroadcastForward(byte[] data);
		void onParameterForward(byte[] data, int paramaterIndex);
	}
	public void setBroadcastForwardListener(BroadcastForwardListener listener) {
		mBroadcastForwardListener = listener;
	}
	
	/**
	 * Commands are sent in list order on each cycle; the first three must answer with 4, 2 and 6
	 * bytes to pass callback's checks.
	 */
	public void setWidgetCommands(ArrayList<ReadParametersCommand> commands) {
		mWidgetCommands = commands;
	}
	
	public boolean getIsSelectorShown() {
		return mIsSelectorShown;
	}
	
	/**
	 * An embedded panel also stops the widget chain. Then polling stops, queued handler messages
	 * are dropped, and both setup values return to -1 so the next replies are read as setup values
	 * again.
	 */
	private void clearStatus() {
		if (mStayInScreen) {
			stopGetWidget();
		}
		stopGetFloorState();
		
		if (mCallBackHandler != null) {
			mCallBackHandler.removeCallbacksAndMessages(null);
		}
		mTotalFloor = -1;
		mTwoDoorMode = -1;
	}
	
	/**
	 * Sends the two setup reads before any poll cycle, because callback expects replies in that
	 * order. Polling starts for an embedded panel or for a shown floating one.
	 */
	private void restart(){
		getTotalFloor();
		getTwoDoorMode();
		
		if (mStayInScreen) {
			startGetFloorState();
			resumeSendWidgetCommand();
		} else if (mIsSelectorShown) {
			startGetFloorState();
		}
	}
	
	/**
	 * mRestarting blocks replies from the previous cycle. It is cleared when the delay ends
	 * while not paused, or on resume.
	 */
	private void restartDelayed(long delayTime) {
		// Clearing status drops the queue and resets the setup values, so the retry starts again
		// from the floor-count read.
		mRestarting = true;
		
		clearStatus();
		mDelayHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (!mPaused) {
					mRestarting = false;
					restart();
				}
			}
		}, delayTime);
	}
	
	protected void displayToast(String data) {
		if (mToast == null) {
			mToast = Toast.makeText(mContext, data, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(data);
		}
		// Gravity is set on every call, so the reused toast always appears centred.
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}

}
