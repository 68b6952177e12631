/*
 * Runs a five-page ViewPager: page 0 is a grid of twelve tool entries that start other activities,
 * and pages 1 to 4 are lists built from string arrays whose taps open parameter screens or run
 * actions. The last list page and item 17 of the second list page drive Bluetooth work on the
 * controller: saving to ROM, exporting, importing and checking parameter files. A tap records the
 * page in mGroupPosition and the item in mReadOrSavePosition, and a confirmation dialog from
 * showMessageDialog then shows a numbered dialog. onPrepareDialog sends the commands, and replies
 * return on mProgressHandler or mWaitingHandler. A broadcast receiver closes dialogs when the link
 * drops and refreshes the unread marker on grid item 0.
 */
package com.talnoria.expertsystem.mobile.activities.parameter;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.WelcomeActivity;
import com.talnoria.expertsystem.mobile.activities.error.ErrorListActivity;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.CheckAbnormalMove;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.CheckBrakingForce;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.CheckDrag;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.CheckFireSafety;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.CheckTemperatureAdaptive;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.CheckVoltageDropAdaptive;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.ElevatorTestActivity;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.Ibl6BaseActivity;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.Ibl6MainItemAdapter;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugexperience.DebugExperience;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.DebugToolkit;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.intelligent.IntelligentActivity;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp.OnlineSendV2Activity;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp.ParListActivity;
import com.talnoria.expertsystem.mobile.base.ArrowItemAdapter;
import com.talnoria.expertsystem.mobile.common.CSVFile;
import com.talnoria.expertsystem.mobile.common.CommonUtil;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.FilePath;
import com.talnoria.expertsystem.mobile.common.Logger;
import com.talnoria.expertsystem.mobile.common.ParamsDataUtil;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.PermissionUtil;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.communication.bluetooth.command.ReadBroadcastCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ExportParametersCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ImportParametersCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.OperatingCommand;
import com.talnoria.expertsystem.mobile.data.ElevatorStatusData;
import com.talnoria.expertsystem.mobile.data.Parameter;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;
import com.talnoria.expertsystem.mobile.views.AutoScrollTextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 参数设置
 * 
 */
public class ParameterActivity extends Ibl6BaseActivity implements ReadBroadcastCommand.OnBroadcastReceivedListener{

	private static final String TAG = "ParameterActivity";
	private AutoScrollTextView  autoScrollTextView;
	/**
	 * Index of the pager page last selected, set in onPageSelected. onPrepareDialog, onReceive and
	 * the confirm button read it to choose their branch. Because it is static it keeps its value
	 * across instances in the same process, so onResume reopens the last page shown.
	 */
	public static int mGroupPosition;
	private static final int SETTING_PARAM_TOTAL = 15;
	/**
	 * Slot 0 holds the root view of the grid page, and slots 1 to 4 hold the ListView of each list
	 * page. onResume and setScrollbarVisibility cast only slots 1 to 4 to ListView, so slot 0 must
	 * stay out of those loops.
	 */
	private static View[] mParamListView = new View[5];

	private ViewPager mPager;// 页卡内容
	private List<View> listViews;

	private ImageView cursor;// 动画图片
	/**
	 * Left margin that centres the cursor bitmap inside one fifth of the screen width, computed in
	 * initImageView.
	 */
	private int offset = 0;// 动画图片偏移量
	/**
	 * Tab the cursor was last moved to; setCursorPos slides from this tab to the new one and then
	 * overwrites it.
	 */
	private int currIndex = 0;// 当前页卡编号
	private int bmpW;// 动画图片宽度


	private Ibl6MainItemAdapter mGridAdapter;
	
	private GridView gridview;
	/**
	 * Refers to the same array object as imagesEnabled or imagesDisabled rather than a copy, so
	 * the writes to images[0] in updateUnreadIcon land in one of those arrays.
	 */
	private int[] images;
	private String[] texts;
	/**
	 * Set only by updateIbl6State. While it is false and a Bluetooth service is present, grid taps
	 * on any item other than 0, 10 and 11 are refused with a toast.
	 */
	private boolean isIbl6Enabled;//是不是属于IBL6
	
	/**
	 * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds the dialog for each
	 * id and onPrepareDialog starts the matching command.
	 */
	private final int PROGRESS_DIALOG = 0;
	private final int WAITING_DIALOG_SAVE_TO_ROM = 1;
	private final int WAITING_DIALOG_RESUME_DEFAULT = 2;
	
	private BluetoothService mBluetoothService;
	private boolean mIsRegister;
	
	private ESDialog progressDialog;
	private ESDialog dialogConfirm;
	/**
	 * Twelve icons in the same order as texts and the grid positions 0 to 11. Entry 0 is swapped
	 * at runtime by updateUnreadIcon.
	 */
	private int[] imagesEnabled = {
			R.drawable.ic_nav_ibl6_online_comm,
			R.drawable.ic_nav_ibl6_physical_exam,
			R.drawable.ic_nav_ibl6_check_drag,
			R.drawable.ic_nav_ibl6_braking_force,
			R.drawable.ic_nav_ibl6_abnormal_move,
			R.drawable.ic_nav_ibl6_check_fire,
			R.drawable.ic_nav_ibl6_check_temperature,
			R.drawable.ic_nav_ibl6_voltage_drop,
			R.drawable.ic_nav_ibl6_intelligent_debug,
			R.drawable.ic_nav_ibl6_error_analysis,
			R.drawable.ic_nav_ibl6_debug_toolkit,
			R.drawable.ic_nav_ibl6_debug_experience};
	/**
	 * Same order as imagesEnabled; entries 0, 10 and 11 reuse the enabled drawables, matching the
	 * three grid items that stay usable when IBL6 features are off.
	 */
	private int[] imagesDisabled = {
			R.drawable.ic_nav_ibl6_online_comm,
			R.drawable.ic_nav_ibl6_physical_exam_,
			R.drawable.ic_nav_ibl6_check_drag_,
			R.drawable.ic_nav_ibl6_braking_force_,
			R.drawable.ic_nav_ibl6_abnormal_move_,
			R.drawable.ic_nav_ibl6_check_fire_,
			R.drawable.ic_nav_ibl6_check_temperature_,
			R.drawable.ic_nav_ibl6_voltage_drop_,
			R.drawable.ic_nav_ibl6_intelligent_debug_,
			R.drawable.ic_nav_ibl6_error_analysis_,
			R.drawable.ic_nav_ibl6_debug_toolkit,// 调试工具
			R.drawable.ic_nav_ibl6_debug_experience};// 调试经验
	/**
	 * Writable parameters parsed from the chosen import file by readFile; it is cleared and
	 * refilled on each read and consumed by setupImportParameters and ImportParametersCommand.
	 */
	private List<Parameter> mImportParameterList;
	/**
	 * Definition rows for the export, rebuilt from mAllParamsList each time the export item is
	 * tapped; setupExportParameters reads each row's fields by index.
	 */
	private List<String[]> mExportParameterList;// 导出参数列表
	/**
	 * Item tapped in the last list page: 0 saves to ROM, 1 exports, 2 imports, 3 checks files. It
	 * selects the dialog content, the action in onPrepareDialog and the toasts in both handlers
	 * and in onReceive.
	 */
	private int mReadOrSavePosition;
	/**
	 * Export file name typed into the type 1 dialog; it is passed to every ExportParametersCommand
	 * in the batch.
	 */
	private String fileName;
	private int mProgressStatus;
	private AssetManager mAssets;
	/**
	 * Parameter definition table loaded from assets on the first readFile call and reused after
	 * that for code lookups.
	 */
	private CSVFile mCsvFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parametersetup);
		
		mAssets = getAssets();
		// The list handlers query this object for lift status flags before they allow a reset,
		// save, export, import or motor test.
		mElevatorStatusData = new ElevatorStatusData();
		// Twelve titles that must keep the order and length of imagesEnabled and imagesDisabled,
		// because Ibl6MainItemAdapter pairs titles and icons by index.
		texts = new String[] { getString(R.string.nav_ibl6_title_0),
				getString(R.string.nav_ibl6_title_1),
				getString(R.string.nav_ibl6_title_2),
				getString(R.string.nav_ibl6_title_3),
				getString(R.string.nav_ibl6_title_4),
				getString(R.string.nav_ibl6_title_5),
				getString(R.string.nav_ibl6_title_6),
				getString(R.string.nav_ibl6_title_7),
				getString(R.string.nav_ibl6_title_8),
				getString(R.string.nav_ibl6_title_9),
				getString(R.string.nav_ibl6_title_10),
				getString(R.string.nav_ibl6_title_11) };
		
		// Order matters: initImageView sets offset and bmpW before initViewPager builds
		// MyOnPageChangeListener, and initTextView fills mChildMenuTitle before onResume calls
		// setCursorPos.
		initImageView();
		initTextView();
		initViewPager();

		// Registered once here and released in onDestroy; the mIsRegister flag stops a second
		// registration.
		registerBroadCastReceiver();
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Each id builds a new ESDialog into progressDialog. The callers use removeDialog before
		// showDialog, so this method runs on every show and never reuses a stale dialog.
		switch (id) {
		case PROGRESS_DIALOG:
			// For an import (mReadOrSavePosition 2) with no parsed rows, no dialog is created: a
			// file-not-found toast appears and null is returned. An export goes on even when this
			// list is empty.
			if (mImportParameterList == null || mImportParameterList.size() == 0) {
				if (2 == mReadOrSavePosition) {
					displayToast(getString(R.string.es_txt_import_param_failure_filenotfound));
					return null;
				}
			}
			progressDialog = new ESDialog(this);
			progressDialog.setDialogMode(1);
			// The maximum of 100 matches the percentages that case 0 of mProgressHandler passes to
			// setProgress.
			progressDialog.setMax(100);
			progressDialog.setTitle(R.string.es_txt_proccessbar_title);
			progressDialog.setMessage(R.string.es_txt_proccessbar_message);
			progressDialog.setCancelable(false);
			break;
		case WAITING_DIALOG_SAVE_TO_ROM:
			// The waiting dialogs show an animated image and no progress value. They close from
			// mWaitingHandler, from onPause or from the disconnect broadcast.
			progressDialog = new ESDialog(this);
			progressDialog.setImage(R.drawable.es_dialog_loading);
			progressDialog.setIsAnimation(true);
			progressDialog.setTitle(getString(R.string.save_param_to_rom));
			progressDialog.setMessage(getString(R.string.save_param_to_rom_proccessbar_content));
			progressDialog.setCancelable(false);
			break;
		case WAITING_DIALOG_RESUME_DEFAULT:
			progressDialog = new ESDialog(this);
			progressDialog.setImage(R.drawable.es_dialog_loading);
			progressDialog.setIsAnimation(true);
			progressDialog.setTitle(getString(R.string.resume_default_value_proccessbar_title));
			progressDialog.setMessage(getString(R.string.resume_default_value_proccessbar_content));
			progressDialog.setCancelable(false);
			break;		
		}
		return progressDialog;
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// onPrepareDialog runs on every showDialog, so each show of a dialog sends its command
		// batch exactly once, after the dialog exists for the handlers to update.
		switch (id) {
		case PROGRESS_DIALOG:
			// Export and import run only from the last list page; mReadOrSavePosition picks which
			// one.
			if (4 == mGroupPosition) {
				if (mReadOrSavePosition == 1) {
					setupExportParameters();
				} else if (mReadOrSavePosition == 2) {
					setupImportParameters();
				}
			}
			break;
		case WAITING_DIALOG_SAVE_TO_ROM:
			if (4 == mGroupPosition && mReadOrSavePosition == 0) {
				setupSaveParameters();
			}
			break;
		case WAITING_DIALOG_RESUME_DEFAULT:
			// The reset dialog sends its command only while the second list page is current, where
			// item 17 opened it.
			if (2 == mGroupPosition) {
				setupResumeDefaultParameters();
			}
			break;
		}
	}

	/**
	 * 广播接收返回
	 */
	@Override
	public void onReceive(byte[] btbw) {
		// A null frame is handled as a missing reply; the toast depends on the current page and,
		// on the last page, on whether a save or an export was pending.
		if (btbw == null) {
			if (mGroupPosition == 4) {
				if (mReadOrSavePosition == 0) {// 存到EEPROM
					displayToast(getString(R.string.save_param_to_rom_failure));
				} else if (mReadOrSavePosition == 1) {// 导出
					displayToast(getString(R.string.es_txt_exprot_time_out));
				}
			} else if (mGroupPosition == 2) {// 恢复默认
				displayToast(getString(R.string.resume_default_value_time_out));
			}
		} else {
			// Returns early when DataUtil.getBooleanFrom reports true for byte 3 with argument 1
			// or for byte 4 with argument 6, so the frame must hold at least five bytes.
			if (DataUtil.getBooleanFrom(btbw[3], 1)) {
					return;
			}
			if (DataUtil.getBooleanFrom(btbw[4], 6)) {
				return;
			}
			if (mGroupPosition == 4) {
				
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 默认第一页不更新
		for (int i = 1; i < 5; i++) {
			ListView listView = (ListView) mParamListView[i];
			listView.invalidateViews();// 更新View视图
		}
		// Resetting to 0 makes setCursorPos slide from the first tab to the saved page; for
		// example, with mGroupPosition 3 the cursor moves from 0 to three tab widths. With page 0
		// nothing animates.
		currIndex = 0;
		setCursorPos(mGroupPosition);
		mPager.setCurrentItem(mGroupPosition);
		// The unread count may have changed while another screen was in front, so the grid icon is
		// refreshed on every resume.
		updateUnreadIcon();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mGroupPosition == 4 && mBluetoothService != null
				&& mBluetoothService.isConnected()) {
			mBluetoothService.isCommandQueueEmpty();
		}
		// A pending progress or waiting dialog is closed when the activity leaves the foreground,
		// so it is not left open behind another screen.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * 显示确认对话框
	 * 
	 * @param msg
	 */
	private void showMessageDialog(String msg, final int type) {
		dialogConfirm = new ESDialog(this);
		dialogConfirm.setTitle(R.string.setupwizard_dialog_prompt);
		final EditText et = new EditText(this);
		et.setTextColor(Color.BLACK);
		if (type == 1) {
			// The name field is prefilled with the current time as fourteen digits in
			// yyyyMMddHHmmss order, so the user can accept a unique default.
			et.setText(DataUtil.formatTime(System.currentTimeMillis(), "yyyyMMddHHmmss"));
			dialogConfirm.setTitle(msg);
			dialogConfirm.setView(et);
		} else if (type > 1) {
			// Cleared so a file picked in an earlier dialog cannot carry over; the user must tap a
			// row in this dialog.
			mImportFileName = null;
			ListView lv = new ListView(this);
			File f = new File(ExportParametersCommand.getPath());
			// With no export folder or an empty folder the method toasts and returns before any
			// dialog is shown.
			if (!f.exists()) {
				displayToast(getString(R.string.pls_read_par_first));
				return;
			}
			final String[] strFileList = f.list();
			if (strFileList.length == 0) {
				displayToast(getString(R.string.pls_read_par_first));
				return;
			}
			lv.setCacheColorHint(0);
			lv.setAdapter(new ArrayAdapter<String>(this,R.layout.dlg_list_item, strFileList));
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The tap only records the name; the buttons act on it later, and
					// CHOICE_MODE_SINGLE keeps one row highlighted.
					mImportFileName = strFileList[position];
				}
			});
			RelativeLayout rl = new RelativeLayout(this);
			// More than six files get a fixed 400 pixel list height so the dialog stays bounded;
			// six or fewer wrap their content.
			if (strFileList.length > 6) {
				rl.addView(lv, LayoutParams.MATCH_PARENT, 400);
			} else {
				rl.addView(lv, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			}
			dialogConfirm.setTitle(msg);
			dialogConfirm.setView(rl);
		} else {
			dialogConfirm.setMessage(msg);
			dialogConfirm.setImage(R.drawable.es_dialog_confirm);
		}

		if (type != 3) {
			dialogConfirm.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, int which) {
					
					// Every confirm action needs a live connection; without one a reconnect toast
					// appears and nothing is sent.
					if (mBluetoothService != null && mBluetoothService.isConnected()) {
						if (4 == mGroupPosition) {
							// Save to ROM only shows the waiting dialog, and its onPrepareDialog
							// sends the save command.
							if (mReadOrSavePosition == 0) {
								System.out.println("============="+ mReadOrSavePosition);
								if (mBluetoothService != null && mBluetoothService.isConnected()) {
									removeDialog(WAITING_DIALOG_SAVE_TO_ROM);
									showDialog(WAITING_DIALOG_SAVE_TO_ROM);
								}
							} else {
								if (mBluetoothService != null && mBluetoothService.isConnected()) {
									if (type == 1) {// 说明是导出
										fileName = et.getText().toString().trim();
										// An empty name keeps the dialog open through
										// enableDialogClose(false) and shows a prompt toast.
										if (TextUtils.isEmpty(fileName)) {
											dialogConfirm.enableDialogClose(dialog,false);
											String strTip = getString(R.string.pls_input_file_name);
											displayToast(strTip);
											return;
										} else {
											// For the name A1 this checks FilePath.SDCARD plus the
											// fixed ExportParameters folder plus A1.bpb. If that
											// file exists, a second dialog asks whether to
											// overwrite, and only its confirm starts the export.
											String txtPath = FilePath.SDCARD + "/电梯专家/ExportParameters/" + fileName + ".bpb";
											File file = new File(txtPath);
											if (file.exists()) {
												ESDialog overwriteDialog = new ESDialog(ParameterActivity.this);
												overwriteDialog.setTitle(getString(R.string.es_dlg_prompt));
												overwriteDialog.setMessage(getString(R.string.file_exist_overwirte));
												overwriteDialog.setPositiveButton(getString(R.string.es_dlg_confirm),new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,int which) {
														removeDialog(PROGRESS_DIALOG);
														showDialog(PROGRESS_DIALOG);
													}
												});
												overwriteDialog.setNegativeButton(getString(R.string.es_dlg_cancel),new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												});
												overwriteDialog.show();
												return;
											}
										}
									}

									// An import needs a selected file that readFile accepts. A
									// false result, from a line ending in a comma, keeps the
									// dialog open with a format error toast.
									if (type == 2) {
										if (TextUtils.isEmpty(mImportFileName)) {
											dialogConfirm.enableDialogClose(dialog,false);
											String strTip = getString(R.string.pls_select_file);
											displayToast(strTip);
											return;
										} else {
											boolean result = readFile();
											if (!result) {
												dialogConfirm.enableDialogClose(dialog,false);
												String strTip = getString(R.string.format_error);
												displayToast(strTip);
												return;
											}
										}
									}
										// Reached for an export under a new name or an import of a
										// parsed file; the progress dialog's onPrepareDialog then
										// starts the transfer.
										removeDialog(PROGRESS_DIALOG);
										showDialog(PROGRESS_DIALOG);
								}
							}
						} else if (2 == mGroupPosition) {// 恢复默认
							if (mBluetoothService != null && mBluetoothService.isConnected()) {
								removeDialog(WAITING_DIALOG_RESUME_DEFAULT);
								showDialog(WAITING_DIALOG_RESUME_DEFAULT);
							}
						}
						// Lets the confirm dialog close only once an action has been started.
						dialogConfirm.enableDialogClose(dialog, true);
					}else {
						displayToast(getString(R.string.welcome_bluetooth_reconnect));
					}
				}
			});
		}
		// The delete button asks a second confirmation and then removes the selected file. The
		// view button opens ParListActivity on the file path with comMsg set to false.
		if (type == 3) {
			dialogConfirm.setNeutralButton(getString(R.string.es_dlg_delete),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (TextUtils.isEmpty(mImportFileName)) {
								dialogConfirm.enableDialogClose(dialog,false);
								String strTip = getString(R.string.pls_select_file);
								displayToast(strTip);
								return;
							} else {
								dialogConfirm.enableDialogClose(dialog,true);
								dialogConfirm.dismiss();
								ESDialog dialog1Btn = new ESDialog(ParameterActivity.this);
								dialog1Btn.setTitle(R.string.es_dlg_prompt);
								dialog1Btn.setMessage(R.string.ts_local_file_delete_confirm);
								dialog1Btn.setPositiveButton(R.string.setting_btn_ok,
										new android.content.DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,int which) {
												// The file path is getPath() with the name appended
												// directly, the same form readFile uses, so the
												// prefix from getPath() is relied on to end the
												// folder part.
												File f = new File(ExportParametersCommand.getPath() + mImportFileName);
												// The success toast and the closing of the picker
												// happen only when delete returns true; otherwise
												// nothing is shown.
												if (f.delete()) {
													displayToast(getString(R.string.parmeter_delete_success));
													dialogConfirm.dismiss();
												}
											}
										});
								dialog1Btn.setNegativeButton(R.string.setting_btn_cancel,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,int which) {
												dialog.dismiss();
											}
										});
								dialog1Btn.show();
							}
						}
					});
			dialogConfirm.setPositiveButton(R.string.setting_btn_view,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (TextUtils.isEmpty(mImportFileName)) {
								dialogConfirm.enableDialogClose(dialog, false);
								String strTip = getString(R.string.pls_select_file);
								displayToast(strTip);
								return;
							} else {
								Intent mIntent = new Intent(ParameterActivity.this, ParListActivity.class);
								mIntent.putExtra("path",
										ExportParametersCommand.getPath() + mImportFileName);
								mIntent.putExtra("comMsg", false);
								startActivity(mIntent);
								dialogConfirm.enableDialogClose(dialog, true);
							}
						}
					});
		}
		// Cancel closes the dialog for every type without sending anything.
		dialogConfirm.setNegativeButton(R.string.setting_btn_cancel,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						dialogConfirm.enableDialogClose(dialog,true);
					}
				});
		dialogConfirm.show();
	}

	/**
	 * Parses the selected export file into mImportParameterList. It returns false only for a line
	 * ending in a comma; when the file cannot be opened or read it logs the stack trace and
	 * returns true, and the list may then be empty, which onCreateDialog reports.
	 */
	private boolean readFile() {
		if (mCsvFile == null) {
			AssetManager assetManager = getAssets();
			// The definition path comes from the stored pattern and the language tag: for pattern
			// P it is data_pattern/P/P_PARAM_ plus Definition.LANGUAGE_TAG plus .txt. It is built
			// only when mCsvFile is still null.
			String pattern = PrefUtil.getInstance(this).get("pattern");
			String filePath = "data_pattern/" + pattern + "/" + pattern
					+ "_PARAM_" + Definition.LANGUAGE_TAG + ".txt";
			mCsvFile = new CSVFile(assetManager, filePath);
		}
		
		String parDataLine = null;
		try {
			// The list is reused and cleared so it holds only rows from the file read now.
			if (mImportParameterList == null) {
				mImportParameterList = new ArrayList<Parameter>();
			} else {
				mImportParameterList.clear();
			}
			
			FileReader fReader = new FileReader(ExportParametersCommand.getPath() + mImportFileName);
			BufferedReader bReader = new BufferedReader(fReader);
			while ((parDataLine = bReader.readLine()) != null) {
				// Line rules: a line ending in ',' rejects the whole file (returns false), "###"
				// stops parsing, and an empty line or any line not starting with 'F' is skipped.
				// Only 'F' lines are looked up in the definition file.
				if (parDataLine.isEmpty()) {
					continue;
				} else if (parDataLine.charAt(parDataLine.length() - 1) == ',') {
					return false;
				} else if (parDataLine.equals("###")) {
					break;
				} else if (parDataLine.charAt(0) != 'F') {
					continue;
				} else {
					// Field 0 is the parameter code. A line with more than two fields takes its
					// value from field 5 and a two-field line takes field 1; for example, a line
					// F01,1234 yields value 1234.
					String[] parameterArray = parDataLine.split(",");
					String[] parameter = mCsvFile.getParDataByCode(parameterArray[0]);
					// Field 21 of the definition row is the authority, and only rows containing W
					// are imported; field 10 of that row is the address used to write the value.
					String authority = parameter[21];
					if (authority.contains("W")){
						Parameter p = new Parameter();
						p.address = parameter[10];
						if (parameterArray.length > 2) {
							p.defaultValue = parameterArray[5];
						} else {
							p.defaultValue = parameterArray[1];
						}
						p.code = parameterArray[0];
						mImportParameterList.add(p);
					}
				}
			}
			// The readers are closed only when the loop ends without an exception or an early
			// return.
			bReader.close();
			fReader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	private void savePamaters() {
		// A one-shot broadcast read is requested before confirming; its reply or timeout arrives
		// through onReceive.
		sendReadBroadcastCommand();
		showMessageDialog(getString(R.string.save_param_to_rom_confirm), 0);
	}

	private void resumeDefaultValue() {
		sendReadBroadcastCommand();
		showMessageDialog(getString(R.string.resume_default_value_confirm), 0);
	}

	private void exportPamaters() {
		// Export needs no broadcast read first; it goes straight to the name dialog.
		showMessageDialog(getString(R.string.es_txt_export_param_confirm), 1);
	}

	private void importPamaters() {
		sendReadBroadcastCommand();
		showMessageDialog(getString(R.string.es_txt_import_param_confirm), 2);
	}
	

	private void setupSaveParameters() {
		// makeCommandCode wraps the operation code, and the what value 9 sends the reply into the
		// save branch of mWaitingHandler.
		byte[] btSend = DataUtil.convertHEXString2bytes(makeCommandCode("0001"));
		sendOperatingCommand(btSend, mWaitingHandler, 9);
	}

	private void setupResumeDefaultParameters() {
		// The what value 8 sends the reply into the reset branch of mWaitingHandler.
		byte[] btSend = DataUtil.convertHEXString2bytes(makeCommandCode("0005"));
		sendOperatingCommand(btSend, mWaitingHandler, 8);
	}

	/**
	 * Without a connection nothing is queued: the open dialog is dismissed and a connection
	 * failure toast appears.
	 */
	public void sendOperatingCommand(byte[] btSend, android.os.Handler handler, int what) {
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			OperatingCommand command = new OperatingCommand(btSend, handler, what);
			mBluetoothService.sendCommand(command);
		} else {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			displayToast(getString(R.string.es_dlg_connect_fail));
		}
	}
	
	/**
	 * 参数导出
	 */
	private void setupExportParameters() {
		// Builds one Parameter per definition row and sends one read command per parameter. Each
		// command carries the shared parameters array, its own index i and fileName, and command i
		// is sent once entries 0 to i are set.
		int size = mExportParameterList.size();
		Parameter[] parameters = new Parameter[size];
		for (int i = 0, j = 0; i < size; i++, j++) {
			if (parameters[i] != null) {
				return;
			}
			Parameter parameter = new Parameter();
			String[] parameterArray = mExportParameterList.get(j);
			// Column indexes of a definition row: 9 code, 10 address, 11 length, 8 unit, 1 name, 6
			// and 7 digits, 18, 17 and 16 the remaining flags, 21 authority. A non-numeric number
			// column throws NumberFormatException here.
			parameter.code = parameterArray[9];
			parameter.address = parameterArray[10];
			parameter.length = Integer.parseInt(parameterArray[11]);
			parameter.unit = parameterArray[8];
			parameter.name = parameterArray[1];
			parameter.intDegit = Integer.valueOf(parameterArray[6]);
			parameter.decDegit = Integer.valueOf(parameterArray[7]);
			parameter.several = Integer.valueOf(parameterArray[18]);
			parameter.bitVariable = Integer.valueOf(parameterArray[17]);
			parameter.isLed = Integer.valueOf(parameterArray[16]);
			parameter.authority = parameterArray[21];
			parameters[i] = parameter;
			// A null hex address skips that parameter without sending a command, but its slot in
			// parameters stays filled.
			String hexAddress = DataUtil.makeCommandCode(parameters[i].address);
			if (hexAddress != null) {
				// The payload is three bytes: the first two bytes converted from the address, then
				// the length cast to a byte, which keeps only its low eight bits.
				byte[] btSend = {
						DataUtil.convertHEXString2bytes(hexAddress)[0],
						DataUtil.convertHEXString2bytes(hexAddress)[1],
						(byte) parameters[i].length };
				sendExportReadParametersCommand(btSend, mProgressHandler,parameters, i);
			}
		}
	}
	
	private void sendExportReadParametersCommand(byte[] btSend, Handler handler,
			Parameter[] parameters, int index) {
		// The service is fetched lazily from the activity group when this activity has none yet.
		if (mBluetoothService == null) {
			mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
		}
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			ExportParametersCommand command = new ExportParametersCommand(btSend, handler, parameters, index, fileName);
			mBluetoothService.sendCommand(command);
		} else {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			displayToast(getString(R.string.es_dlg_connect_fail));
		}
	}
	
	/**
	 * 参数导入
	 */
	private void setupImportParameters() {
		if (mImportParameterList != null && mImportParameterList.size() != 0) {
			for (int i = 0; i < mImportParameterList.size(); i++) {
				Parameter p = mImportParameterList.get(i);
				Logger.d(TAG, "index:" + i + "p.address:" + p.address + "p.code:" + p.code);
				// The address must have at least four characters. Its two character pairs are
				// swapped before conversion, so 1234 becomes 3412, and the value bytes are then
				// appended after the address bytes.
				char[] array = p.address.toCharArray();
				StringBuffer sb = new StringBuffer();
				sb.append(array[2]);
				sb.append(array[3]);
				sb.append(array[0]);
				sb.append(array[1]);
				byte[] byte1 = DataUtil.convertHEXString2bytes(sb.toString());
				byte[] byte2 = DataUtil.convertHEXString2bytes(p.defaultValue);
				sendImportWriteParametersCommand(mergerBytes(byte1, byte2), mProgressHandler, i);
			}
		}
	}
	/**
	 * Each write command gets the whole import list and its own index, and mProgressHandler
	 * reports its progress.
	 */
	private void sendImportWriteParametersCommand(byte[] btSend, Handler handler, int index) {
		if (mBluetoothService == null) {
			mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
		}
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			ImportParametersCommand command = new ImportParametersCommand(btSend, handler,
							mImportParameterList, index);
			mBluetoothService.sendCommand(command);
		} else {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			displayToast(getString(R.string.es_dlg_connect_fail));
		}
	}

	private void sendReadBroadcastCommand(){
		// The service reference is refreshed on every call. When there is no connection the
		// request is silently skipped and no onReceive callback follows.
		mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			ReadBroadcastCommand command = new ReadBroadcastCommand(this,ReadBroadcastCommand.READ_BROADCAST_COMMAND_REPLY_ONCE);
			mBluetoothService.sendCommand(command);
		}
	}
	
	/**
	 * Concatenates two arrays in order; for example, {1,2} and {3} give {1,2,3}.
	 */
	private byte[] mergerBytes(byte[] bt1, byte[] bt2) {
	    byte[] btNew = new byte[bt1.length + bt2.length];
	    System.arraycopy(bt1, 0, btNew, 0, bt1.length);
	    System.arraycopy(bt2, 0, btNew, bt1.length, bt2.length);
	    return btNew;
	}
	
	/**
	 * Maps the checkSDCard result to a toast: 0 and 1 each have a message, 2 means the export goes
	 * on in the caller, and any other value shows nothing.
	 */
	private void showSdcardErrorMsg(int i) {
		if (0 == i) {
			displayToast(getString(R.string.es_txt_exprot_param_failure_nes));
		} else if (1 == i) {// SD卡不可用
			displayToast(getString(R.string.es_txt_exprot_param_failure_sd_ua));
		}
	}

    /**
     * Five tab titles whose index matches the pager page; setCursorPos recolours them.
     */
    private TextView[] mChildMenuTitle = new TextView[5];
	private String mImportFileName = null;
	/**
	 * 初始化标题
	 */
	private void initTextView() {

		mChildMenuTitle[0] = (TextView) findViewById(R.id.param_menu_item0);
		mChildMenuTitle[1] = (TextView) findViewById(R.id.param_menu_item1);
		mChildMenuTitle[2] = (TextView) findViewById(R.id.param_menu_item2);
		mChildMenuTitle[3] = (TextView) findViewById(R.id.param_menu_item3);
		mChildMenuTitle[4] = (TextView) findViewById(R.id.param_menu_item4);

		// Tapping title i switches the pager to page i, and onPageSelected then moves the cursor.
		for (int i = 0; i < 5; i++) {
			mChildMenuTitle[i].setOnClickListener(new MyOnClickListener(i));
		}
	}

	/**
	 * 初始化ViewPager
	 */
	private void initViewPager() {
		// 二级
		String[][] config_parameter_group_item_titles = {
				getResources().getStringArray(R.array.monitor_parameter_group_names),
				getResources().getStringArray(R.array.config_parameter_group_names),
				getResources().getStringArray(R.array.debug_parameter_group_names),
				getResources().getStringArray(R.array.manage_parameter_group_names) };
		// Rows are the second-level names of list pages 1 to 4, in page order; they index into
		// config_parameter_group_item_titles below.
		mPager = (ViewPager) findViewById(R.id.vPager);
		listViews = new ArrayList<View>();
		View view = getLayoutInflater()
				.inflate(R.layout.activity_ibl6_main, null); 


		autoScrollTextView  = (AutoScrollTextView) view.findViewById(R.id.TextViewLineBottom);
		WindowManager wm = this.getWindowManager();
		autoScrollTextView.init(wm);

		
		// The grid starts with enabled icons until updateIbl6State runs 800 ms later and may swap
		// them.
		images = imagesEnabled;// ibl6默认都true
		mGridAdapter = new Ibl6MainItemAdapter(this, images, texts); 
		gridview = (GridView) view.findViewById(R.id.gridview);
		gridview.setAdapter(mGridAdapter); 
		// 注册一个选项点击事件
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long ids) {
				// The service is re-read on every tap, so the check below uses the current
				// connection.
				mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
				// A tap passes when there is no usable Bluetooth service, when IBL6 is enabled, or
				// for items 0, 10 and 11; any other tap is refused with a toast.
				if ((!CommonUtil.isBluetoothService(mBluetoothService))||
						 (isIbl6Enabled || position == 0 || position == 10 || position == 11)) {
				} else {
					displayToast(getString(R.string.not_support_the_function));
					return;
				}
				Intent intent = new Intent();
				ExpertSystemMobileActivityGroup parentActivity = (ExpertSystemMobileActivityGroup) getParent();
				// Item 0 opens DebugToolkit when WelcomeActivity.isAppStorePhone is set and
				// OnlineSendV2Activity otherwise.
				if (position == 0) {
					if(WelcomeActivity.isAppStorePhone){
						intent.setClass(ParameterActivity.this, DebugToolkit.class);		
					}else{
						intent.setClass(ParameterActivity.this, OnlineSendV2Activity.class);
					}

				} else if (position == 1) {
					// Item 1 needs the storage write permission; when PermissionUtil.request
					// returns false nothing is launched.
					if (!PermissionUtil.request(getParent(),"android.permission.WRITE_EXTERNAL_STORAGE")) {
						return;
					}
					intent.setClass(ParameterActivity.this, ElevatorTestActivity.class);

			} else if (position == 2) {
					intent.setClass(ParameterActivity.this, CheckDrag.class);
				} else if (position == 3) {
					intent.setClass(ParameterActivity.this,	CheckBrakingForce.class);
				} else if (position == 4) {
					intent.setClass(ParameterActivity.this,	CheckAbnormalMove.class);
				} else if (position == 5) {
					intent.setClass(ParameterActivity.this, CheckFireSafety.class);
				} else if (position == 6) {
					intent.setClass(ParameterActivity.this, CheckTemperatureAdaptive.class);
				} else if (position == 7) {
					intent.setClass(ParameterActivity.this, CheckVoltageDropAdaptive.class);
				}  else if (position == 8) {// 智能调试
					intent.setClass(ParameterActivity.this, IntelligentActivity.class);
				} else if (position == 9) {// IBL6故障分析
					intent.putExtra("from", "ibl6");
					intent.setClass(ParameterActivity.this, ErrorListActivity.class);
				} else if (position == 10) {// 调试工具
					intent.setClass(ParameterActivity.this, DebugToolkit.class);
				} else if (position == 11) {// 调试经验
					intent.setClass(ParameterActivity.this, DebugExperience.class);
				}
				// Items 0 and 11, and every item when there is no Bluetooth service, launch
				// without the parent's permission check. Other items go through launchNewActivity,
				// and a false result leaves the return intent unset.
				if ((!CommonUtil.isBluetoothService(mBluetoothService))||
						(position == 0 || position == 11)) {// 在线通信、调试经验不需要进行蓝牙连接
					parentActivity.launchActivityWithoutPermission(intent);
					setIntentForReturn(getIntent());
				} else {
					if (parentActivity.launchNewActivity(intent)) {
						setIntentForReturn(getIntent());
					} else {
						return;
					}
				}
			}
		});

		// 把需要管理的view都放在一个list集合里面
		listViews.add(view);

		mParamListView[0] = view;
		LayoutInflater mInflater = getLayoutInflater();

		// Each of the four list pages inflates param_child_view; its ListView goes into
		// mParamListView[i + 1] and its root view into the pager, so list i shows as page i + 1.
		View[] paramListView = new View[4];
		ArrowItemAdapter[] adapter = new ArrowItemAdapter[4];
		for (int i = 0; i < paramListView.length; i++) {
			paramListView[i] = mInflater.inflate(R.layout.param_child_view, null);
			mParamListView[i + 1] = paramListView[i].findViewById(R.id.param_listview);
			adapter[i] = new ArrowItemAdapter(this, R.layout.listview_items_outside,config_parameter_group_item_titles[i]);
			((ListView) mParamListView[i + 1]).setAdapter(adapter[i]);
			listViews.add(paramListView[i]);
		}
		// The adapter of the last list page is told its rows have no children, since its taps run
		// actions in place.
		adapter[3].setmHasChild(false);
		((ListView) mParamListView[1]).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,int position, long ids) {
				ExpertSystemMobileActivityGroup parentActivity = (ExpertSystemMobileActivityGroup) getParent();
				setIntentForReturn(getIntent());// 返回判断
				Intent intent = new Intent(ParameterActivity.this,ParameterListActivity.class);
				// Page 1 rows map to UX = position + 15; for example, row 0 sends 15 and row 2
				// sends 17.
				intent.putExtra("UX", position + 15);
				intent.putExtra("paramater_type", 0);
				parentActivity.launchNewActivityWithoutPermission(intent);
			}
		});
		((ListView) mParamListView[2]).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,int position, long ids) {
				ExpertSystemMobileActivityGroup parentActivity = (ExpertSystemMobileActivityGroup) getParent();
				// With PERMISSION at 2 or -1, the factory parameter row, matched by its Chinese or
				// English title, does nothing.
				if (ExpertSystemMobileActivityGroup.PERMISSION == 2 || ExpertSystemMobileActivityGroup.PERMISSION == -1) {
					String title = parent.getItemAtPosition(position).toString();
					if (title.equals("厂家参数(FX)") || title.equals("Factory Para(FX)")) {
						return;
					}
				}
				// Row 17 resets defaults. A lift status flag of 0 gives the disconnect toast, a
				// parameter-setting flag of 9 gives the forbidden toast, and otherwise the reset
				// needs a permission code above -1.
				if (17 == position) {// 恢复默认
					if (mElevatorStatusData.getLiftStatusFlag(ParameterActivity.this) == 0) {// 检查电梯连接
						displayToast(getString(R.string.resume_default_value_failure_disconnect));
					} else if (mElevatorStatusData.getLiftStatusFlagForParameterSetting(ParameterActivity.this) == 9) {// 检查电梯连接
						displayToast(getString(R.string.resume_default_value_forbidden));
					} else {
						if (parentActivity.getPermissionCode() > -1) {
							resumeDefaultValue();
						}
					}
				} else {
					
					if(CommonUtil.isBluetoothService(mBluetoothService)){
						Intent intent = new Intent(ParameterActivity.this, ParameterListActivity.class);
						// Rows map to FX indexes unchanged except 15 to 27 and 16 to 15; for
						// example, row 3 sends 3 and row 16 sends 15.
						intent.putExtra("FX", (15 == position ? 27 : (16 == position ? 15 : position)));
						intent.putExtra("paramater_type", 1);
						int liteType = (15 == position ? 27 : (16 == position ? 15 : position));
							// When the parent refuses the launch and PERMISSION is above -1, the
							// toast names FB for liteType 12 and FX for any other value.
							if (parentActivity.launchNewActivityForParameterSetting(intent, liteType)) {
								setIntentForReturn(getIntent());// 返回判断
							} else if (ExpertSystemMobileActivityGroup.PERMISSION > -1) {
								if (12 == liteType) {// FB无管理员权限
									displayToast(getString(R.string.parmeter_setting_user_password_fb_or_fx_forbidden,getString(R.string.parmeter_setting_fb)));
								} else {// FX无管理员权限
									displayToast(getString(R.string.parmeter_setting_user_password_fb_or_fx_forbidden,getString(R.string.parmeter_setting_fx)));
								}
							}
					}else {
						// Without a Bluetooth service the parameter list opens with no permission
						// check.
						setIntentForReturn(getIntent());// 返回判断
						Intent intent = new Intent(ParameterActivity.this, ParameterListActivity.class);
						intent.putExtra("FX", (15 == position ? 27 : (16 == position ? 15 : position)));
						intent.putExtra("paramater_type", 1);
						parentActivity.launchNewActivityWithoutPermission(intent);
					}
				}
			}
		});
			
		
		((ListView) mParamListView[3]).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,int position, long ids) {
				ExpertSystemMobileActivityGroup parentActivity = (ExpertSystemMobileActivityGroup) getParent();
				Intent intent = null;
				// Rows 0 and 1 both start SelectorActivity directly and return without going
				// through the parent group.
				if (0 == position) {// 安装选择
					intent = new Intent(ParameterActivity.this,SelectorActivity.class);
					startActivity(intent);
					return;
				} else if (1 == position) {// 维修选择
						intent = new Intent(ParameterActivity.this,SelectorActivity.class);
						startActivity(intent);
						return;
				} else if (2 == position) {
					// The motor test opens only when the lift status flag is 0, 2 or 3; any other
					// flag shows a toast.
					int lifyStstus = mElevatorStatusData.getLiftStatusFlag(ParameterActivity.this);
					if (lifyStstus == 0 || lifyStstus == 2 || lifyStstus == 3) {
						intent = new Intent(ParameterActivity.this,MotorRunningActivity.class);
						intent.putExtra("DX", position);
						intent.putExtra("paramater_type", 2);
					} else {
						displayToast(getString(R.string.parmeter_not_repair_status));
						return;
					}
				} else if (3 == position) {// 试呼叫
						intent = new Intent(ParameterActivity.this,CallingTestActivity.class);
						intent.putExtra("DX", position);
						intent.putExtra("paramater_type", 2);
				} else if (4 == position) { // 通信测试
						intent = new Intent(ParameterActivity.this,CommunicationTestActivity.class);
						intent.putExtra("DX", position);
						intent.putExtra("paramater_type", 2);
				}

				// Without a Bluetooth service the test screens open with no permission check;
				// otherwise the parent decides.
				if (!CommonUtil.isBluetoothService(mBluetoothService)) {// 蓝牙不是连接状态
					parentActivity.launchNewActivityWithoutPermission(intent);
					setIntentForReturn(getIntent());
				} else{
					if(parentActivity.launchNewActivity(intent)){
						setIntentForReturn(getIntent());
					}else {
						return;
					}	
				}
			}
		});
		
		((ListView) mParamListView[4]).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,int position, long ids) {
				// Every row of the last list page first needs the storage write permission.
				if (!PermissionUtil.request(getParent(),"android.permission.WRITE_EXTERNAL_STORAGE")) {
					return;
				}
				ExpertSystemMobileActivityGroup parentActivity = (ExpertSystemMobileActivityGroup) getParent();
				if (0 == position) {// 保存到EEPROM
					mReadOrSavePosition = position;
					if (!CommonUtil.isBluetoothService(mBluetoothService)) {
						displayToast(getString(R.string.common_bluetooth_failure_disconnect,getString(R.string.save_param_to_rom)));
					} else if (mElevatorStatusData.getLiftStatusFlagForParameterSetting(ParameterActivity.this) == 9) {// 检查电梯连接
						displayToast(getString(R.string.save_param_to_rom_forbidden));
					} else {
						if (parentActivity.getPermissionCode() > -1) {
							savePamaters();
						}
					}
				} else if (1 == position) {// 导出
					if (!CommonUtil.isBluetoothService(mBluetoothService)) {
						displayToast(getString(R.string.common_bluetooth_failure_disconnect,getString(R.string.es_txt_export_param)));
					} else {
						// checkSDCard is called with 1024 * 10; only the result 2 lets the export
						// go on, and mReadOrSavePosition is set only in that case.
						int i = DataUtil.checkSDCard(1024 * 10);
						if (2 == i) {
							mExportParameterList = ParamsDataUtil.getTotalSettingParametersList(mAllParamsList);
							mReadOrSavePosition = position;
							if (mBluetoothService == null) {
								mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
							}
							if (mElevatorStatusData.getLiftStatusFlagForParameterSetting(ParameterActivity.this) == 9) {// 检查电梯连接
								displayToast(getString(R.string.es_txt_export_param_forbidden));
							} else {
								if (parentActivity.getPermissionCode() > -1) {
									exportPamaters();
								}
							}
						} else {
							showSdcardErrorMsg(i);
						}
					}
				} else if (2 == position) {// 导入
					mReadOrSavePosition = position;
					if (!CommonUtil.isBluetoothService(mBluetoothService)) {
						displayToast(getString(R.string.common_bluetooth_failure_disconnect,getString(R.string.es_txt_import_param)));
					} else {
						if (mElevatorStatusData.getLiftStatusFlagForParameterSetting(ParameterActivity.this) == 9) {// 检查电梯连接
							displayToast(getString(R.string.es_txt_export_param_forbidden));
						} else {
							if (parentActivity.getPermissionCode() > -1) {
								importPamaters();
							}
						}
					}
				} else if (3 == position) {// 参数核对
					// Checking exported files needs no connection; the type 3 dialog works only on
					// local files.
					mReadOrSavePosition = position;
					showMessageDialog(getString(R.string.check_param), 3);
				}
			}
		});

		// Five prebuilt views back the pager: the grid and then the four list pages.
		mPager.setAdapter(new MyPagerAdapter(listViews));
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());

		// The IBL6 state is read once, 800 ms after setup, on the thread that created this
		// Handler.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				updateIbl6State();
			}
		}, 800);
	}
	/**
	 * 更新Ibl6的启用或禁用状态
	 */
	public void updateIbl6State() {
		// When CommonUtil.isBluetoothService rejects the service, the method returns and the grid
		// keeps its current icons and state.
		mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
		if (!CommonUtil.isBluetoothService(mBluetoothService)) return;
		// Disabled when both versions are positive, the logic version is at most 999999999, either
		// version modulo 10000 is below 7100, and the logic version modulo 10000 lies outside 4100
		// to 4299. For example, logic ending 7050 disables, and logic ending 4150 enables.
		if ((ExpertSystemMobileActivityGroup.SOFTWARE_VERSION_NUMBER_LOGIC > 0 && ExpertSystemMobileActivityGroup.SOFTWARE_VERSION_NUMBER_DRIVER > 0 ) && // 逻辑与驱动版本都大于0
				(ExpertSystemMobileActivityGroup.SOFTWARE_VERSION_NUMBER_LOGIC <= 999999999L) && // 逻辑版本不超过9位数
				(ExpertSystemMobileActivityGroup.SOFTWARE_VERSION_NUMBER_LOGIC % 10000 <= 999999999L) &&
				( (ExpertSystemMobileActivityGroup.SOFTWARE_VERSION_NUMBER_LOGIC % 10000) < 7100 || 
						(ExpertSystemMobileActivityGroup.SOFTWARE_VERSION_NUMBER_DRIVER % 10000) < 7100 ) &&
				((ExpertSystemMobileActivityGroup.SOFTWARE_VERSION_NUMBER_LOGIC % 10000) < 4100 || (ExpertSystemMobileActivityGroup.SOFTWARE_VERSION_NUMBER_LOGIC % 10000) > 4199) &&
				((ExpertSystemMobileActivityGroup.SOFTWARE_VERSION_NUMBER_LOGIC % 10000) < 4200 || (ExpertSystemMobileActivityGroup.SOFTWARE_VERSION_NUMBER_LOGIC % 10000) > 4299)
				) {
			isIbl6Enabled = false;
			images = imagesDisabled;
		} else {
			PrefUtil.getInstance(this).get("pattern");
			isIbl6Enabled = true;	// ibl6都要保持启用
			images = imagesEnabled;
		}
		// A new adapter replaces the old one so the grid shows the chosen icon set; mGridAdapter
		// is reassigned so updateUnreadIcon notifies the adapter now in use.
		mGridAdapter = new Ibl6MainItemAdapter(this, images, texts);
		mGridAdapter.notifyDataSetChanged();
		gridview.setAdapter(mGridAdapter);
	}

	
	/**
	 * 初始化动画
	 */
	private void initImageView() {
		cursor = (ImageView) findViewById(R.id.cursor);
		Bitmap mBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.param_menu_indicate);
		bmpW = mBitmap.getWidth();// 获取图片宽度

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Centres the cursor in one fifth of the screen; for example, a width of 1080 and a bitmap
		// of 120 give (216 - 120) / 2 = 48.
		offset = (dm.widthPixels / 5 - bmpW) / 2;

		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);// 设置动画初始位置
	}

	/**
	 * 光标位置的设定
	 * 
	 * @param currIndex
	 *            当前页面编号
	 */
	private void setCursorPos(int currIndex) {
		// One tab step is offset * 2 + bmpW, which is about a fifth of the screen; with the
		// numbers above, 48 * 2 + 120 = 216, and tab 3 sits at 648.
		int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
		int two = one * 2;// 页卡1 -> 页卡3 偏移量
		int three = one * 3;
		int four = one * 4;
		// All titles turn grey and then the selected one turns dark blue, so exactly one title is
		// highlighted.
		for (int i = 0; i < 5; i++) {
			mChildMenuTitle[i].setTextColor(Color.rgb(204, 204, 204));
		}
		mChildMenuTitle[currIndex].setTextColor(Color.rgb(41, 85, 118));
		Animation animation = null;
		switch (currIndex) {
		case 0:
			if (this.currIndex == 1) {
				animation = new TranslateAnimation(one, 0, 0, 0);
			} else if (this.currIndex == 2) {
				animation = new TranslateAnimation(two, 0, 0, 0);
			} else if (this.currIndex == 3) {
				animation = new TranslateAnimation(three, 0, 0, 0);
			} else if (this.currIndex == 4) {
				animation = new TranslateAnimation(four, 0, 0, 0);
			}
			break;
		case 1:
			if (this.currIndex == 0) {
				animation = new TranslateAnimation(0, one, 0, 0);
			} else if (this.currIndex == 2) {
				animation = new TranslateAnimation(two, one, 0, 0);
			} else if (this.currIndex == 3) {
				animation = new TranslateAnimation(three, one, 0, 0);
			} else if (this.currIndex == 4) {
				animation = new TranslateAnimation(four, one, 0, 0);
			}
			break;
		case 2:
			if (this.currIndex == 0) {
				animation = new TranslateAnimation(0, two, 0, 0);
			} else if (this.currIndex == 1) {
				animation = new TranslateAnimation(one, two, 0, 0);
			} else if (this.currIndex == 3) {
				animation = new TranslateAnimation(three, two, 0, 0);
			} else if (this.currIndex == 4) {
				animation = new TranslateAnimation(four, two, 0, 0);
			}
			break;
		case 3:
			if (this.currIndex == 0) {
				animation = new TranslateAnimation(0, three, 0, 0);
			} else if (this.currIndex == 1) {
				animation = new TranslateAnimation(one, three, 0, 0);
			} else if (this.currIndex == 2) {
				animation = new TranslateAnimation(two, three, 0, 0);
			} else if (this.currIndex == 4) {
				animation = new TranslateAnimation(four, three, 0, 0);
			}
			break;
		case 4:
			if (this.currIndex == 0) {
				animation = new TranslateAnimation(0, four, 0, 0);
			} else if (this.currIndex == 1) {
				animation = new TranslateAnimation(one, four, 0, 0);
			} else if (this.currIndex == 2) {
				animation = new TranslateAnimation(two, four, 0, 0);
			} else if (this.currIndex == 3) {
				animation = new TranslateAnimation(three, four, 0, 0);
			}
			break;
		}
		// The new tab is stored before the animation starts; when the old and new tabs match,
		// animation stays null and the cursor does not move.
		this.currIndex = currIndex;
		if (animation != null) {
			// fillAfter keeps the cursor at its end position after the 300 ms slide instead of
			// snapping back.
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			cursor.startAnimation(animation);
		}
	}

	/**
	 * 头标点击监听器
	 * 
	 */
	public class MyOnClickListener implements View.OnClickListener {
		/**
		 * Pager page this title opens, matching its index in mChildMenuTitle.
		 */
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			mPager.setCurrentItem(index);
		}
	};

	/**
	 * 注册广播接收器
	 */
	private void registerBroadCastReceiver() {
		// Listens for the two connection broadcasts and for receive_online_help; the flag stops a
		// second registration.
		if (!mIsRegister) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.talnoria.expertsystem.mobile.communication.bluetooth.action.CONNECT_FAILED");
			filter.addAction("com.talnoria.expertsystem.mobile.communication.bluetooth.action.CONNECT_LOST");
			filter.addAction("receive_online_help");
			registerReceiver(mReceiver, filter);
			mIsRegister = true;
		}
	}

	/**
	 * Reply codes: 0 carries a percent in arg1 and closes the dialog at 100 or more, 1 reports
	 * completion, 4 a suspension, 3 a timeout, 2 an unavailable SD card, 5 an import failure, and
	 * 8 a reply string.
	 */
	private Handler mProgressHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 0:
				mProgressStatus = msg.arg1;
				if (progressDialog != null) {
					progressDialog.setProgress(mProgressStatus);
					if (progressDialog.getProgress() >= 100) {
						progressDialog.dismiss();
					}
				}
				break;
			case 1:
				stopAllCommand();
				// Completion and suspension toasts depend on mReadOrSavePosition: 1 for export, 2
				// for import.
				if (1 == mReadOrSavePosition) {
					displayToast(getString(R.string.es_txt_export_param_success));
				} else if (2 == mReadOrSavePosition) {
					displayToast(getString(R.string.es_txt_import_param_success));
				}
				break;
			case 4:
				progressDialog.dismiss();
				stopAllCommand();
				if (1 == mReadOrSavePosition) {
					displayToast(getString(R.string.es_txt_export_param_suspend));
				} else if (2 == mReadOrSavePosition) {
					displayToast(getString(R.string.es_txt_import_param_suspend));
				}
				break;
			case 3:
				progressDialog.dismiss();
				displayToast(getString(R.string.es_txt_exprot_time_out));
				break;
			case 2:
				displayToast(getString(R.string.es_txt_exprot_param_failure_sd_ua));
				break;
			case 5:
				progressDialog.dismiss();
				displayToast(getString(R.string.es_txt_import_param_failure));
				break;
			case 8:
				String dataStr = (String) msg.obj;
				// Characters 4 and 5 of the reply hold the result code; for example, xxxx02yy
				// yields 02, so the string needs at least six characters.
				String code = dataStr.substring(4, 6);
				if (code.equals("02")) {// 参数接受成功
					progressDialog.dismiss();
					displayToast(getString(R.string.resume_default_value_success));
				} else if (code.equals("03")) {
					progressDialog.dismiss();
					displayToast(getString(R.string.resume_default_value_failure_elevator_board));
				} else if (code.equals("04")) {
					progressDialog.dismiss();
					displayToast(getString(R.string.resume_default_value_failure_inverter));
				}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	private Handler mWaitingHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// msg.obj must be a String. Null only closes the dialog, what 9 with 0 reports a save
			// failure, and what 8 with 1 reports a reset timeout.
			String dataStr = (String) msg.obj;
			if (dataStr == null) {
				progressDialog.dismiss();
			} else if (9 == msg.what && "0".equals(dataStr)) {
				progressDialog.dismiss();
				displayToast(getString(R.string.save_param_to_rom_failure));
			} else if (8 == msg.what && "1".equals(dataStr)) {
				progressDialog.dismiss();
				displayToast(getString(R.string.resume_default_value_time_out));
			} else {
				// Otherwise characters 4 and 5 are the result code: 02 shows the success toast for
				// save or reset by the what value, and 03 and 04 show the reset failure toasts.
				String code = dataStr.substring(4, 6);
				if (code.equals("02")) {// 参数接受成功
					progressDialog.dismiss();
					String result = null;
					if (msg.what == 9) {
						if (code.equals("02")) {
							result = getString(R.string.save_param_to_rom_success);
						}
					} else if (msg.what == 8) {
						if (code.equals("02")) {
							result = getString(R.string.resume_default_value_success);
						}
					}
					if (result != null && !"".equals(result)) {
						displayToast(result);
					}
				} else if (code.equals("03")) {
					progressDialog.dismiss();
					displayToast(getString(R.string.resume_default_value_failure_elevator_board));
				} else if (code.equals("04")) {
					progressDialog.dismiss();
					displayToast(getString(R.string.resume_default_value_failure_inverter));
				}
				// The dialog is dismissed for any result code, so an unknown code closes it
				// without a toast.
				progressDialog.dismiss();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Serves the prebuilt views in mListViews and never recreates them: instantiateItem adds the
	 * view at index 0 of the container and returns the view itself.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the page view as its key
			// object.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		int one;
		int two;
		int three;

		public MyOnPageChangeListener() {
			one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量
			two = one * 2;// 页卡1 -> 页卡3 偏移量
			three = one * 3;
		}

		@Override
		public void onPageSelected(int position) {
			// Stores the page in the static mGroupPosition before moving the cursor, so later
			// dialogs and handlers see the new page.
			mGroupPosition = position;
			setCursorPos(mGroupPosition);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// List scrollbars are hidden while a page is dragged or settling and shown again once
			// the pager is idle.
			switch (state) {
			case ViewPager.SCROLL_STATE_DRAGGING:
				setScrollbarVisibility(false);
				break;
			case ViewPager.SCROLL_STATE_SETTLING:
				setScrollbarVisibility(false);
				break;
			case ViewPager.SCROLL_STATE_IDLE:
				setScrollbarVisibility(true);
				break;
			}
		}

		private void setScrollbarVisibility(boolean b) {
			// Starts at 1 because slot 0 of mParamListView is the grid root, not a ListView.
			for (int i = 1; i < 5; i++) {
				ListView listView = (ListView) mParamListView[i];
				listView.setVerticalScrollBarEnabled(b);
			}
		}

	}

	@Override
	protected void close() {
		finish();
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent data) {
			if (data == null) {
				Logger.d(TAG, "intent is null");
				return;
			}
			String action = data.getAction();
			Logger.d(TAG, action);

			// On a lost or failed connection both the progress dialog and the confirm dialog are
			// closed, since no reply will arrive.
			if ("com.talnoria.expertsystem.mobile.communication.bluetooth.action.CONNECT_LOST".equals(action)
					|| "com.talnoria.expertsystem.mobile.communication.bluetooth.action.CONNECT_FAILED".equals(action)) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (dialogConfirm != null) {
					dialogConfirm.dismiss();
				}
			} else if ("receive_online_help".equals(action)) {
				updateUnreadIcon();
			}
		};
	};
	
	private void updateUnreadIcon() {
		// The preference holds a comma-separated string. A non-empty first entry shows the unread
		// icon, so 3,5 shows it and ,5 does not. An empty string splits into one empty entry and
		// takes the else branch.
		SharedPreferences sp = getSharedPreferences("unread_numbers", Context.MODE_PRIVATE);
		String unreadCounts = sp.getString("unread_numbers", "");
		String[] number = unreadCounts.split(",");
		if (number.length > 0 && !number[0].equals("")) {
			// images refers to one of the other two arrays, and all three are set so the marker
			// survives a later switch between the enabled and disabled sets.
			images[0] = R.drawable.ic_nav_ibl6_online_comm_has_unread;
			imagesDisabled[0] = R.drawable.ic_nav_ibl6_online_comm_has_unread;
			imagesEnabled[0] = R.drawable.ic_nav_ibl6_online_comm_has_unread;
			mGridAdapter.notifyDataSetChanged();
		} else {
			images[0] = R.drawable.ic_nav_ibl6_online_comm;
			imagesDisabled[0] = R.drawable.ic_nav_ibl6_online_comm;
			imagesEnabled[0] = R.drawable.ic_nav_ibl6_online_comm;
			mGridAdapter.notifyDataSetChanged();
			// With nothing unread, notification id 0 is cancelled along with the marker.
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.cancel(0);
		}
	}

}
