/*
 * Shows a four-row menu (elevator trouble, driver trouble, error code lookup, local error records)
 * inside the ExpertSystemMobileActivityGroup host, and routes each tap to a child screen through
 * the host's launch methods. A broadcast receiver registered in onCreate and unregistered in
 * onDestroy pushes a warning mode into the list adapter, and onResume resets that mode to 0
 * whenever isBluetoothService() reports false. The local-records row opens a dialog of files under
 * ErrorListActivity.ERROR_PATH. The selected name is kept in errorFileName, which the dialog's
 * confirm and delete buttons both read.
 */
package com.talnoria.expertsystem.mobile.activities.error;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.error.checkcode.CheckCodeActivity;
import com.talnoria.expertsystem.mobile.base.ArrowItemAdapter;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.util.PermissionUtil;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.io.File;

public class ErrorActivity extends BaseActivity {

	private ListView errorListView;
	ArrowItemAdapter mErrorAdapter;
	/**
	 * Warning mode first read from the launching intent's "ERROR_TYPE" extra; it is not updated by
	 * later broadcasts, which go straight to the adapter.
	 */
	private int mShowWarningType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_error);
		
		// The action string here must match the literal checked in myReceiver and used by whoever
		// sends the broadcast.
		IntentFilter myFilter = new IntentFilter();
		myFilter.addAction("sylg.expertsystem.errorActivty.warningMode");
		this.registerReceiver(myReceiver, myFilter);

        errorListView = (ListView)this.findViewById(R.id.errorListView);
		
        String[] data = { getString(R.string.ts_tab_elevator_trouble),
        		getString(R.string.ts_tab_driver_trouble),
        		getString(R.string.error_code_pickup),
        		getString(R.string.ts_local_error_records)
        		};

		// Icon order must match the order of data, because the click handler below dispatches on
		// the row position (0 and 1 diagnosis, 2 error code, 3 local records).
		int[] icons = {R.drawable.ic_nav_lifterror, R.drawable.ic_nav_motorerror,
				R.drawable.ic_nav_errorcode, R.drawable.ic_nav_local_error_file};
		
        mErrorAdapter = new ArrowItemAdapter(this, R.layout.listview_items_outside, data);
        mErrorAdapter.setmIcons(icons);
        
        // Defaults to 0 when the extra is absent, the same value onResume uses to clear the
        // warning.
        mShowWarningType = getIntent().getIntExtra("ERROR_TYPE", 0);
        mErrorAdapter.setmShowWarning(mShowWarningType);

        errorListView.setAdapter(mErrorAdapter);

		errorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cast assumes this activity is hosted by ExpertSystemMobileActivityGroup; any
				// other parent would throw ClassCastException on the first tap.
				final ExpertSystemMobileActivityGroup parentActivity =
						(ExpertSystemMobileActivityGroup) getParent();
				
				Intent intent = new Intent();
				// Every branch sends the same tab position, 2, to the host.
				intent.putExtra("POSITION", 2); //请求切换Tab位置
				
				// Rows 0 and 1 open the same ErrorListActivity, told apart only by the
				// "trouble_type" extra carrying the row index.
				if ( position < 2 ) { //故障诊断
					int lift_status = mElevatorStatusData.getLiftStatusFlag(ErrorActivity.this);

					intent.setClass(ErrorActivity.this, ErrorListActivity.class);
					intent.putExtra("trouble_type", position);

					// A status flag of 0 skips the permission path. Otherwise the return intent is
					// stored only when launchNewActivity returns true.
					if ( lift_status == 0 ) {
						parentActivity.launchNewActivityWithoutPermission(intent);
						setIntentForReturn( getIntent() );
					} else {
						boolean needPermission = parentActivity.launchNewActivity(intent);
						if ( needPermission == true ) {
							setIntentForReturn( getIntent() );	
						}
					}
				} else if( position == 2 ){ //故障码
					intent.setClass(ErrorActivity.this, CheckCodeActivity.class);
					parentActivity.launchNewActivityWithoutPermission(intent);
					setIntentForReturn( getIntent() );
				} else if ( position == 3) //本地故障记录查看
				{
					// If the storage permission request returns false, no dialog is built and the
					// tap does nothing further.
					if (!PermissionUtil.request(getParent(), "android.permission.WRITE_EXTERNAL_STORAGE")){
						return;
					}

					final ESDialog esdialog = new ESDialog(ErrorActivity.this);
					
					esdialog.setTitle(getString(R.string.ts_choose_local_error_records));
					ListView fileListView;
					// Cleared so a file chosen in an earlier dialog cannot be confirmed or deleted
					// by mistake.
					errorFileName = null; //remove last select file name
					
					fileListView = new ListView(ErrorActivity.this);
					
					String ERROR_PATH = ErrorListActivity.ERROR_PATH;
					
					File error_path = new File(ERROR_PATH);
					if( !error_path.exists()) {
						displayToast (getString(R.string.ts_local_no_file));
						return;
					}
					
					// File.list() returns null if the path is not a directory or cannot be read,
					// so both null and empty show the same toast.
					final String[] strFileList = error_path.list();
					if( strFileList == null || strFileList.length == 0) {
						displayToast (getString(R.string.ts_local_no_file));
						return;
					}
					
					fileListView.setCacheColorHint(0);
					fileListView.setAdapter(new ArrayAdapter<String>(ErrorActivity.this, 
							R.layout.dlg_list_item, strFileList));
					fileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Tapping a row only records the name; nothing opens until the
							// positive button reads it.
							errorFileName = strFileList[position];
						}
					});
					esdialog.setView(fileListView);
					
					// Positive
					esdialog.setPositiveButton(getString(R.string.es_dlg_confirm), 
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// With no row chosen, false is passed to enableDialogClose and a toast
							// asks the user to pick a file.
							if(errorFileName == null) {
								esdialog.enableDialogClose(dialogInterface, false);
								displayToast(getString(R.string.ts_choose_one_file));
								return;
							}
							
							intent.setClass(ErrorActivity.this, ErrorListForLocalReviewActivity.class);
							intent.putExtra("filename", errorFileName);
							parentActivity.launchNewActivityWithoutPermission(intent);
							setIntentForReturn( getIntent() );
							esdialog.enableDialogClose(dialogInterface, true);
						}
					});
					// Neutral
					esdialog.setNeutralButton(getString(R.string.es_dlg_delete),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							if(errorFileName == null) {
								esdialog.enableDialogClose(dialogInterface, false);
								displayToast(getString(R.string.ts_choose_one_file));
								return;
							}
							
							// The chooser is dismissed before the second, confirmation dialog is
							// shown, so only one dialog is on screen at a time.
							esdialog.enableDialogClose(dialogInterface, true);
							esdialog.dismiss();
							
							final ESDialog dialog = new ESDialog(ErrorActivity.this);
							dialog.setTitle(R.string.es_dlg_prompt); 
							dialog.setMessage(R.string.ts_local_file_delete_confirm);
							
								dialog.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener() {// 确认
									public void onClick(DialogInterface dialog, int whichButton) {
										// The path is built by appending the chosen name directly
										// to ERROR_PATH. If delete() returns false, no message is
										// shown.
										File file = new File(ErrorListActivity.ERROR_PATH + errorFileName);
										if(file.delete()){
											displayToast(getString(R.string.parmeter_delete_success));
											esdialog.dismiss();
										}
									}
								});
								
								 dialog.setNegativeButton(R.string.setting_btn_cancel, new DialogInterface.OnClickListener() {// 取消
									 public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								});
							
							dialog.show();
						}
					});
					// Negative
					esdialog.setNegativeButton(getString(R.string.es_dlg_cancel),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							esdialog.enableDialogClose(dialogInterface, true);
						}
					});
					esdialog.show();
				}
			}
		});
    }
	private String errorFileName;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Forces the existing rows to redraw, for example after returning from a child screen.
		errorListView.invalidateViews();
		
		// The service is fetched from the host group's static accessor only when this activity
		// does not hold one yet.
		if( mBluetoothService == null )
			mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
		if (isBluetoothService() == false) {
			mErrorAdapter.setmShowWarning(0);
			mErrorAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		// Balances the registerReceiver call in onCreate; skipping it would leak the receiver
		// after the activity is destroyed.
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}

	@Override
	public void setWarningMode(int mode) {
		// notifyDataSetChanged is needed so the rows rebind with the new warning value.
		mErrorAdapter.setmShowWarning(mode);
		mErrorAdapter.notifyDataSetChanged();
	}

	private BroadcastReceiver myReceiver = new BroadcastReceiver() {
		public void onReceive(Context context , Intent intent) {
			String intentAction = intent.getAction();
			if(intentAction.equals("sylg.expertsystem.errorActivty.warningMode")) {
				// A broadcast without a "mode" extra sets mode 0.
				int mode = intent.getIntExtra("mode", 0);
				setWarningMode(mode);
			}
		}
	};
	
	@Override
	protected void close() {
		// The host's close hook simply finishes this child activity.
		finish();
	}
}
