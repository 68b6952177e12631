/*
 * Shows one file, named by the intent's "path" extra, on two swipeable pages. The parameter page
 * is filled by a background thread that reads lines up to "###", groups them by code prefix and
 * posts back to a main-thread handler, which builds an expandable list, shows an empty-state text,
 * or closes the screen on a format error. The fault page is parsed on the main thread in onCreate
 * from the hex lines after "###". A cursor image slides between the two tab titles as pages
 * change. Edits returned from the setting screen are written back into the shared parameter map.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.DriverErrorCodeUtil;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.data.Parameter;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;
import com.talnoria.expertsystem.mobile.error.DriverTroubleRecord;
import com.talnoria.expertsystem.mobile.error.ElevatorTroubleRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ParErrPagerV2 extends ChatBaseActivity {
	
	private final String TAG = ParErrPagerV2.class.getSimpleName();
	
	private ESDialog dialogWaiting;
	
	private ViewPager mPager;
	/**
	 * Pre-inflated page views in pager order: index 0 is the parameter list, index 1 the fault
	 * lists; MyPagerAdapter serves these same view objects.
	 */
	private List<View> listViews;
	
	/**
	 * Tab titles whose index matches the pager page index, used by both MyOnClickListener and
	 * onPageSelected.
	 */
	private TextView[] mChildMenuTitle = new TextView[2];
	
	private int offset = 0;// 动画图片偏移量
	private int bmpW;// 动画图片宽度
	/**
	 * Read by onPageSelected to decide which direction the cursor animation runs, then overwritten
	 * with the newly selected page.
	 */
	private int currIndex = 0;// 当前页卡编号
	private ImageView cursor;
	
	//参数查询Tab
	
	private int mType;
	/**
	 * mType comes from the "type" extra (default -1) and is compared with TYPE_CHANGEDPAR in
	 * onChildClick; mComMsg picks whether a child click opens the edit screen or the detail
	 * screen.
	 */
	private boolean mComMsg;
	private final static String SPLIT_CHAR = ",";
	/**
	 * Both reader fields are reassigned by initErrView and by initDataThread before each read, and
	 * closed in each one's finally block.
	 */
	private BufferedReader mBufferedreader;
	private InputStreamReader mInputStreamReader;
	/**
	 * Key is the part of the code before "-" after the M-to-U and S-to-F rewrite; each value row
	 * is one split line with row[0] the code and row[1] the value. Insertion order is file order
	 * and becomes the group order in the adapter.
	 */
	private LinkedHashMap<String, ArrayList<String[]>> mParListItems = new LinkedHashMap<String, ArrayList<String[]>>();
	
	private ParErrPagerV2.ExpandableParAdapter mParAdapter;
	private ExpandableListView mListView;
	private RelativeLayout mGroupTitleView;
	private TextView groupTitleText;
	/**
	 * Only when mType equals this value can children of group 0 be clicked through.
	 */
	private static final int TYPE_CHANGEDPAR = 8;
	
	//报错Tab
	
	private ListView lv_elevator_error;
	private ListView lv_driver_error;
	private SimpleAdapter mElevatorTroublesAdapter;
	private SimpleAdapter mDriverTroublesAdapter;
	
	//公共
	
	private static final int SHOW_PROCESS_DIALOG = 1;
	/**
	 * SHOW_PROCESS_DIALOG, DISMISS_PROCESS_DIALOG and DISMISS_FILED share one handler and carry
	 * the distinct values 1, 2 and 0.
	 */
	private static final int DISMISS_PROCESS_DIALOG = 2;
	
	/**
	 * Set by the loader thread and read later by the delete dialog to rewrite the same file.
	 */
	private String mFilePath = null;
	private static final int DISMISS_FILED = 0;
	private static final int MESSAGE_RECEIVE_ELEVATOR_TROUBLE_RECORD = 0;
	
	private static final int MESSAGE_RECEIVE_DRIVER_TROUBLE_RECORD = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initImageView and initTextView look up the cursor and tab
		// views.
		setContentView(R.layout.activity_pager_par_err);
		
		this.mType = this.getIntent().getIntExtra("type", -1);
		this.mComMsg = this.getIntent().getBooleanExtra("comMsg", false);
		
		// Must run before MyOnPageChangeListener is constructed below, because that listener
		// computes its shift distance once, from offset and bmpW, when it is created.
		initImageView();
		initTextView();
		mPager = (ViewPager) findViewById(R.id.vPager);
		LayoutInflater inflater = getLayoutInflater();
		listViews = new ArrayList<View>();
		View view0 = inflater.inflate(R.layout.activity_par_list, null);
		// Only posts SHOW_PROCESS_DIALOG, so the parameter load starts after onCreate returns,
		// when the main looper handles the message.
		initParView(view0);
		listViews.add(view0);
		View view1 = inflater.inflate(R.layout.activity_errlist, null);
		// Fills both fault lists synchronously before the pager is attached.
		initErrView(view1);
		listViews.add(view1);
		
		MyPagerAdapter mPagerAdapter = new MyPagerAdapter(listViews);
		mPager.setAdapter(mPagerAdapter);
		mPager.setCurrentItem(0);
		// Page selection drives tab colors and the cursor animation; tab clicks reach it
		// indirectly through setCurrentItem.
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	
	/**
	 * Skips every line up to and including "###", then decodes each later line from hex into bytes
	 * and sorts it by its first byte. A head below 0x7F makes an elevator record, 0xFF is skipped,
	 * and any other value makes a driver record; for example 0x05 is elevator, while both 0x7F and
	 * 0x80 are driver. Each record becomes a map tagged with errorType 0 or 1, and these maps back
	 * the two SimpleAdapters.
	 */
	private void initErrView(View view){
		lv_elevator_error = (ListView) view.findViewById(R.id.trouble_list_1);
		lv_driver_error = (ListView) view.findViewById(R.id.trouble_list_2);
		
		String path = this.getIntent().getStringExtra("path");
		// new File throws NullPointerException if the "path" extra is absent.
		File file = new File(path);
		try {
			FileInputStream fileInputStream = new FileInputStream(file);
			mInputStreamReader = new InputStreamReader(fileInputStream);
			mBufferedreader = new BufferedReader(mInputStreamReader);
			String strLine = null;
			// True while still inside the parameter section; the "###" line itself is also skipped
			// by the continue.
			boolean charFlag = true;
			while ((strLine = mBufferedreader.readLine()) != null) {
				if (charFlag) {
					if (strLine.equals("###"))
						charFlag = false;
					continue;
				} else {
					HashMap<String, Object> troublesInfo = new HashMap<String, Object>();
					byte[] troublesInfoByte = DataUtil.convertHEXString2bytes(strLine);
					Log.w(TAG, "当前行--" + strLine + " " + Arrays.toString(troublesInfoByte));
					// Masking turns the signed byte into 0..255, so 0x80 compares as 128; without
					// it, it would be -128 and fall into the elevator branch.
					int headByte = troublesInfoByte[0] & 0xFF;
					String[] driverErrorCodes = getResources().getStringArray(R.array.debugtool_driver_error_list);
					if (headByte < 0x7F) {  // 电梯故障
						Log.w(TAG, "电梯故障");
						ElevatorTroubleRecord record = new ElevatorTroubleRecord(troublesInfoByte, this);
						// Swapping the space for a newline splits the date and the time onto two
						// lines in the list cell.
						troublesInfo.put("errorTime", record.getTroubleTime().replace(" ", "\n"));
						troublesInfo.put("errorCode", DriverErrorCodeUtil.getCode(record.getTroubleCode(), driverErrorCodes));
						troublesInfo.put("floor", record.getFloor());
						troublesInfo.put("direction", record.getDirection());
						troublesInfo.put("speed", record.getSpeed());
						troublesInfo.put("errorType", 0);
						troublesInfo.put("stateOne", record.getTroubleStateOne());
		                troublesInfo.put("stateTwo", record.getTroubleStateTwo());
		                troublesInfo.put("stateThree", record.getTroubleStateThree());
		                troublesInfo.put("c0", record.getC0());
		                troublesInfo.put("c1", record.getC1());
		                mElevatorTroubles.add(troublesInfo);
					}else if(headByte == 0xFF){  // 0xFF 记录跳过
					}else {  // 驱动器故障
						Log.w(TAG, "驱动器故障");
						DriverTroubleRecord record = new DriverTroubleRecord(troublesInfoByte, this);
		                troublesInfo.put("errorTime", record.getTroubleTime().replace(" ", "\n"));
		                troublesInfo.put("errorCode", DriverErrorCodeUtil.getCode(record.getTroubleCode(), driverErrorCodes));
		                troublesInfo.put("givenSpeed", record.getGivenSpeed());
		                troublesInfo.put("feedbackSpeed", record.getFeedbackSpeed());
		                troublesInfo.put("busVoltage", record.getBusVoltage());
		                troublesInfo.put("electricCurrent", record.getElectricCurrent());
		                troublesInfo.put("errorType", 1);
		                troublesInfo.put("stateOne", record.getTroubleStateOne());
		                troublesInfo.put("stateTwo", record.getTroubleStateTwo());
		                troublesInfo.put("stateThree", record.getTroubleStateThree());
		                troublesInfo.put("stateFour", record.getTroubleStateFour());
		                mDriverTroubles.add(troublesInfo);
					}
					Log.w(TAG, "map--" + troublesInfo.toString());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing the BufferedReader also closes the wrapped reader and stream; the second
			// close only covers the case where the buffered reader was never created.
			if (mBufferedreader != null) {
				try {
					mBufferedreader.close();
				} catch (IOException e) {
				}
			}
			if (mInputStreamReader != null) {
				try {
					mInputStreamReader.close();
				} catch (IOException e) {
				}
			}
		}
		
		// Binds the keys errorTime, readed and errorCode to three text views; SimpleAdapter shows
		// an empty string for a key that is absent, so a row shows no read mark until clicked.
		mElevatorTroublesAdapter = new SimpleAdapter(this, mElevatorTroubles,
                R.layout.errorlist_items, new String[] {"errorTime", "readed", "errorCode"},
                new int[] {R.id.listview_item_desciption_text, R.id.tv_readed, R.id.listview_item_currentvalue_text});
		mDriverTroublesAdapter = new SimpleAdapter(this, mDriverTroubles,
                R.layout.errorlist_items, new String[] {"errorTime", "readed", "errorCode"},
                new int[] {R.id.listview_item_desciption_text, R.id.tv_readed, R.id.listview_item_currentvalue_text});
		
		lv_elevator_error.setAdapter(mElevatorTroublesAdapter);
		lv_elevator_error.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is the same HashMap instance held in mElevatorTroubles, so the put
				// below changes the backing list directly.
				HashMap<String, Object> info = (HashMap<String, Object>) parent.getAdapter().getItem(position);
				Intent intent = new Intent(ParErrPagerV2.this, ErrInfoActivity.class);
				intent.putExtra("info", info);
				// The index is 1-based and counts within this list only, not across both lists.
				intent.putExtra("index", position + 1);
				
				// The mark is cleared in both lists and both adapters are refreshed, so exactly
				// one row across the two pages carries the read mark.
				clearReaded();
				info.put("readed", getString(R.string.err_readed));
				mElevatorTroublesAdapter.notifyDataSetChanged();
				mDriverTroublesAdapter.notifyDataSetChanged();
				
				startActivity(intent);
			}
		});
		lv_driver_error.setAdapter(mDriverTroublesAdapter);
		lv_driver_error.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Mirrors the elevator handler: it sends the same extras and keeps the same single
				// read mark across both lists.
				HashMap<String, Object> info = (HashMap<String, Object>) parent.getAdapter().getItem(position);
				Intent intent = new Intent(ParErrPagerV2.this, ErrInfoActivity.class);
				intent.putExtra("info", info);
				intent.putExtra("index", position + 1);
				
				clearReaded();
				info.put("readed", getString(R.string.err_readed));
				mDriverTroublesAdapter.notifyDataSetChanged();
				mElevatorTroublesAdapter.notifyDataSetChanged();
				
				startActivity(intent);
			}
		});
	}
	
	private void initParView(View view){
		// android.R.id.list, group_title_view and tv_group_name are looked up inside the parameter
		// page view, not the activity.
		mListView = (ExpandableListView) view.findViewById(android.R.id.list);
		mGroupTitleView = (RelativeLayout) view
				.findViewById(R.id.group_title_view);
		groupTitleText = (TextView) view
				.findViewById(R.id.tv_group_name);
		
		// The message is queued on the main looper, so nameMap is filled below before the handler
		// builds the adapter that reads it.
		mHandler.sendEmptyMessage(SHOW_PROCESS_DIALOG);
		
		// Keys are group keys as they look after the M-to-U and S-to-F rewrite; a group whose key
		// is not listed here gets a null title.
		nameMap.put("U5", getString(R.string.help_u5));
		nameMap.put("F0", getString(R.string.help_f0));
		nameMap.put("F1", getString(R.string.help_f1));
		nameMap.put("F2", getString(R.string.help_f2));
		nameMap.put("F3", getString(R.string.help_f3));
		nameMap.put("F4", getString(R.string.help_f4));
		nameMap.put("F5", getString(R.string.help_f5));
		nameMap.put("F6", getString(R.string.help_f6));
		nameMap.put("F7", getString(R.string.help_f7));
		nameMap.put("F8", getString(R.string.help_f8));
		nameMap.put("F9", getString(R.string.help_f9));
		nameMap.put("FA", getString(R.string.help_fa));
		nameMap.put("FB", getString(R.string.help_fb));
		nameMap.put("FC", getString(R.string.help_fc));
		nameMap.put("FD", getString(R.string.help_fd));
		nameMap.put("FE", getString(R.string.help_fe));
		nameMap.put("FX", getString(R.string.help_fx));
	}
	
	/**
	 * Sets "readed" to an empty string in every map of both lists, before the clicked row is
	 * marked.
	 */
	private void clearReaded(){
		for(HashMap<String, Object> map : mElevatorTroubles){
			map.put("readed", "");
		}
		for(HashMap<String, Object> map : mDriverTroubles){
			map.put("readed", "");
		}
	}
	
	private HashMap<String,String> nameMap = new HashMap<String, String>();
	
	/**
	 * Builds a new dialog on each call and stores it in dialogWaiting, which every dismiss branch
	 * of the handler relies on.
	 */
	private void showWaitingDialog() {
		dialogWaiting = new ESDialog(this);
		dialogWaiting.setIcon(R.drawable.es_dialog_icon);
		dialogWaiting.setTitle(R.string.msg_waiting);
		dialogWaiting.setMessage(R.string.loading_data);
		dialogWaiting.setImage(R.drawable.es_dialog_loading);
		dialogWaiting.setIsAnimation(true);
		dialogWaiting.show();
	}
	
	// 处理加载参数文件过程中的界面消息
    private Handler mHandler = new Handler(){
        // Runs on the main thread, so all view changes driven by the loader thread happen here
        // rather than on the loader thread itself.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_PROCESS_DIALOG:
                	showWaitingDialog();
                	// A thread can be started only once; a second SHOW_PROCESS_DIALOG would make
                	// Thread.start throw IllegalThreadStateException.
                	initDataThread.start();
                    break;
                case DISMISS_PROCESS_DIALOG:
                	// An empty map (no parameter lines, or a read failure) shows the tv_info text
                	// instead of a list.
                	if(mParListItems.size() == 0){
                		TextView info_tv = (TextView) findViewById(R.id.tv_info);
                		info_tv.setVisibility(View.VISIBLE);
                		dialogWaiting.dismiss();
                	}else{
                		// The adapter is built only after the loader has finished, so its
                		// constructor sees the complete map.
                		mParAdapter = new ParErrPagerV2.ExpandableParAdapter();
                		mListView.setAdapter(mParAdapter);
                		mListView.setOnChildClickListener(mParAdapter);
                		mListView.setOnScrollListener(mParAdapter);
                		dialogWaiting.dismiss();
                	}
                    break;
                case DISMISS_FILED:
                    // A line ending in a comma counts as a format error; the screen shows a toast
                    // and closes.
                    dialogWaiting.dismiss();
                    displayToast(getString(R.string.format_error));
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
	
	/**
	 * Maps backing the two fault SimpleAdapters; filled by initErrView and updated by the click
	 * handlers through the "readed" key.
	 */
	private ArrayList<HashMap<String, Object>> mElevatorTroubles = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> mDriverTroubles = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * Overrides run, so it works as a plain background thread that reads parameter lines until
	 * "###" and reports through mHandler.
	 */
	HandlerThread initDataThread = new HandlerThread("initData") {
		@Override
		public void run() {
			mFilePath = ParErrPagerV2.this.getIntent().getStringExtra("path");
			File file = new File(mFilePath);
			try {
				FileInputStream fileInputStream = new FileInputStream(file);
				mInputStreamReader = new InputStreamReader(fileInputStream);
				mBufferedreader = new BufferedReader(mInputStreamReader);
				String strLine = null;
				while ((strLine = mBufferedreader.readLine()) != null) {
					// Blank lines are ignored before the trailing-comma check, which would fail on
					// them.
					if (strLine.length() == 0) {
						continue;
					}
					if (strLine.charAt(strLine.length() - 1) == SPLIT_CHAR
							.charAt(0)) {
						// The return still runs the finally block below, but it skips
						// DISMISS_PROCESS_DIALOG, so only the error path runs.
						mHandler.sendEmptyMessage(DISMISS_FILED);
						return;
					} else if (strLine.equals("###")) {
						// 之后为故障记录
						break;
					}
					// For example, "M1-02,5" splits to ["M1-02","5"], is renamed "U1-02", and is
					// filed under the key "U1".
					String[] content = strLine.split(SPLIT_CHAR);
					if (content[0].startsWith("M"))
						content[0] = content[0].replace('M', 'U');
					if (content[0].startsWith("S"))
						content[0] = content[0].replace('S', 'F');
					String key = content[0].split("-")[0];
					if (!mParListItems.containsKey(key)) {
						ArrayList<String[]> parList = new ArrayList<String[]>();
						parList.add(content);
						mParListItems.put(key, parList);
					} else {
						mParListItems.get(key).add(content);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (mBufferedreader != null) {
					try {
						mBufferedreader.close();
					} catch (IOException e) {
					}
				}
				if (mInputStreamReader != null) {
					try {
						mInputStreamReader.close();
					} catch (IOException e) {
					}
				}
			}
			// Also reached after an IOException, so a failed read ends as an empty map and the
			// info text.
			mHandler.sendEmptyMessage(DISMISS_PROCESS_DIALOG);
		}
	};
	
	/**
	 * ParSettingActivity returns RESULT_FIRST_USER with "code" and "value"; the value overwrites
	 * par[1] of the first row in that code's group with a matching code. The rows are the same
	 * arrays the adapter's childList holds, so notifyDataSetChanged is enough to redraw them.
	 * Other result codes are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case RESULT_FIRST_USER:
			String code = data.getStringExtra("code");
			String key = code.split("-")[0];
			String value = data.getStringExtra("value");
			ArrayList<String[]> parList = mParListItems.get(key);
			for (String[] par : parList) {
				if (par[0].equals(code)) {
					par[1] = value;
					break;
				}
			}
			mParAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}
	
	/**
     * 初始化动画
     */
    private void initImageView() {
        // The cursor is centered within one tab's half of the screen; for example, a 720 px screen
        // and a 100 px image give offset (360 - 100) / 2 = 130.
        cursor = (ImageView) findViewById(R.id.cursor);
        bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.param_menu_indicate)
                .getWidth();// 获取图片宽度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;// 获取分辨率宽度
        offset = (screenW / 2 - bmpW) / 2;// 计算偏移量
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        cursor.setImageMatrix(matrix);// 设置动画初始位置
    }
    
    /**
     * 初始化textView
     */
    private void initTextView() {
        // Each title gets a listener carrying its own index, so tapping title i selects page i.
        mChildMenuTitle[0] = (TextView) findViewById(R.id.param_menu_item0);
        mChildMenuTitle[1] = (TextView) findViewById(R.id.param_menu_item1);

        for (int i = 0; i < 2; i++) {
            mChildMenuTitle[i].setOnClickListener(new MyOnClickListener(i));
        }
    }
    
    /**
     * 点击
     */
    class MyOnClickListener implements View.OnClickListener {
        /**
         * The index is fixed at construction; setCurrentItem then triggers onPageSelected, which
         * handles colors and animation.
         */
        private int index = 0;

        public MyOnClickListener(int i) {
            index = i;
        }

        @Override
        public void onClick(View v) {
        	mPager.setCurrentItem(index);
        }
    }
    
	/**
	 * Groups follow mParListItems insertion order. The adapter also serves as the list's
	 * child-click and scroll listener, and it drives the floating group header.
	 */
	private class ExpandableParAdapter extends BaseExpandableListAdapter
	implements ExpandableListView.OnChildClickListener, AbsListView.OnScrollListener,
	AdapterView.OnItemLongClickListener {

		ArrayList<String> groupList = new ArrayList<String>();
		ArrayList<ArrayList<String[]>> childList = new ArrayList<ArrayList<String[]>>();
		private LayoutInflater inflater;
		
		/**
		 * childList stores the same ArrayList objects held in mParListItems, so later edits and
		 * removals in those lists appear after notifyDataSetChanged, while groups added to the map
		 * later would not.
		 */
		public ExpandableParAdapter() {
	        super();
	        inflater = LayoutInflater.from(ParErrPagerV2.this);
	        for (String paramItem : mParListItems.keySet()) {
	        	groupList.add(nameMap.get(paramItem));
	        	ArrayList<String[]> pars = mParListItems.get(paramItem);
	        	childList.add(pars);
	        }
		}

		@Override
		public int getGroupCount() {
			return groupList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return childList.get(groupPosition).size();
		}

		@Override
		public String getGroup(int groupPosition) {
			return groupList.get(groupPosition);
		}

		@Override
		public String[] getChild(int groupPosition, int childPosition) {
			return childList.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * The id is unique only within a group, which matches hasStableIds returning false.
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Recycles the view through its GroupViewHolder tag and swaps the expander icon according
		 * to isExpanded on each bind.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			ParErrPagerV2.GroupViewHolder holder;
			if (convertView == null) {
				holder = new GroupViewHolder();
				convertView = inflater.inflate(R.layout.parlist_group_view, null);
				holder.tvGroupName = (TextView) convertView.findViewById(R.id.tv_group_name);
				holder.ivIndicator = (ImageView) convertView.findViewById(R.id.iv_indicator);
				convertView.setTag(holder);
			} else {
				holder = (ParErrPagerV2.GroupViewHolder) convertView.getTag();
			}
			holder.tvGroupName.setText(getGroup(groupPosition));
			if (isExpanded)
				holder.ivIndicator.setBackgroundResource(R.drawable.expander_ic_maximized);
			else
				holder.ivIndicator.setBackgroundResource(R.drawable.expander_ic_minimized);
			return convertView;
		}

		/**
		 * Binds code, description (parData[1]) and unit (parData[8]) from the row found by code.
		 * When parData[16] is 1, the value is parsed as a long and shown through
		 * DataUtil.getFloorParameter; otherwise it is shown as text.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ParErrPagerV2.ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.listview_items, null);
				holder.tvName = (TextView) convertView
						.findViewById(R.id.listview_item_name_text);
				holder.tvDesc = (TextView) convertView
						.findViewById(R.id.listview_item_desciption_text);
				holder.tvCurrentValue = (TextView) convertView
						.findViewById(R.id.listview_item_currentvalue_text);
				holder.tvUnit = (TextView) convertView
						.findViewById(R.id.listview_item_currentvalue_unit);
				convertView.setTag(holder);
			} else {
				holder = (ParErrPagerV2.ViewHolder) convertView.getTag();
			}
			String[] par = getChild(groupPosition, childPosition);
			String code = par[0];
			holder.tvName.setText(par[0]);
			String[] parData = mCsvFile.getParDataByCode(par[0]);
			PrefUtil.getInstance(convertView.getContext()).get("pattern");
			
			holder.tvDesc.setText(parData[1]);

			// A keyed tag is kept separate from the holder tag, so the code can be read back in
			// onItemLongClick without disturbing recycling.
			convertView.setTag(R.id.listview_item_name_text, code);

			Object value = getShowValue(par, parData);

			int paramType = Integer.parseInt(parData[16]);
			
			// 类型 1 为楼层参数
			if(paramType == 1){
				holder.tvCurrentValue.setText(DataUtil
						.getFloorParameter(DataUtil.longToByte(Long.parseLong(value
								.toString()))));
			}
			else{
				holder.tvCurrentValue.setText(String.valueOf(value));
			}
			holder.tvUnit.setText(parData[8]);

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Children of group 0 are blocked unless mType is TYPE_CHANGEDPAR. With mComMsg set,
		 * ParSettingActivity opens with request code 0 and its result comes back through
		 * onActivityResult; otherwise ParDetailActivity opens only when parData[14] is 1.
		 * Returning true consumes every child click, including blocked ones.
		 */
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			String[] par = getChild(groupPosition, childPosition);
			String code = par[0];
			if(groupPosition == 0 && mType != TYPE_CHANGEDPAR){
				return true;
			}
			String[] parData = mCsvFile.getParDataByCode(code);
			if (mComMsg) {
				Intent intent = new Intent();
				intent.setClass(ParErrPagerV2.this, ParSettingActivity.class);
				intent.putExtra("code", code);
				String path = ParErrPagerV2.this.getIntent().getStringExtra(
						"path");
				intent.putExtra("type", mType);
				intent.putExtra("path", path);
				intent.putExtra("value", getShowValue(par, parData).toString());
				startActivityForResult(intent, 0);
			} else {
				int paramType = Integer.valueOf(parData[14]);
				if (paramType == 1) {
					Intent intent = new Intent();
					intent.setClass(ParErrPagerV2.this, ParDetailActivity.class);
					Parameter prmt = new Parameter();
					// The Parameter gets its length, id and code from columns 11, 0 and 9;
					// currentValue must parse as a long or Long.parseLong throws.
					prmt.length = Integer.valueOf(parData[11]);
					prmt.id = Integer.valueOf(parData[0]);
					prmt.code = parData[9];
					prmt.currentValue = Long.parseLong(getShowValue(par,
							parData).toString());
					intent.putExtra("prmt_list", prmt);
					startActivity(intent);
				}
			}

			return true;
		}

		/**
		 * Only child views carry the keyed code tag, so a null code (for example, from a group
		 * row) shows no dialog.
		 */
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			String code = (String) view
					.getTag(R.id.listview_item_name_text);
			if (code != null)
				showDeleteDialog(code);
			return true;
		}

		/**
		 * On OK, the file is rewritten without every line whose first comma field equals the code,
		 * each kept line ending in "\n". The first matching row is then removed from its in-memory
		 * group and the list refreshes.
		 */
		private void showDeleteDialog(final String code) {
			ESDialog dialog = new ESDialog(ParErrPagerV2.this);
			dialog.setTitle(R.string.setupwizard_dialog_prompt);
			dialog.setMessage(String.format(
					getString(R.string.confirm_to_remove),
					getString(R.string.this_record)));
			dialog.setImage(R.drawable.es_dialog_confirm);
			dialog.setPositiveButton(R.string.setting_btn_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								File file = new File(mFilePath);
								// A missing file is created empty so the reader can open it, and
								// an empty file is then written back.
								if (!file.exists())
									file.createNewFile();
								FileReader fileReader = new FileReader(file);
								BufferedReader bufferedreader = new BufferedReader(
										fileReader);
								String line = null;
								StringBuilder builder = new StringBuilder();
								while ((line = bufferedreader.readLine()) != null) {
									String codeInLine = line.split(SPLIT_CHAR)[0];
									if (!codeInLine.equals(code)) {
										builder.append(line).append("\n");
									}
								}
								bufferedreader.close();
								fileReader.close();
								FileWriter filerWriter = new FileWriter(file);
								filerWriter.write(builder.toString());
								filerWriter.close();

								String key = code.split("-")[0];
								ArrayList<String[]> parList = mParListItems.get(key);
								for(int i = 0; i < parList.size(); i++){
									if(parList.get(i)[0].equals(code)){
										parList.remove(i);
										break;
									}
								}
								ExpandableParAdapter.this.notifyDataSetChanged();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});
			dialog.setNegativeButton(R.string.setting_btn_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog.show();
		}

		/**
		 * State for the floating header: the group it currently represents, and the height of a
		 * group row measured while a group row sat at the top.
		 */
		private int indicatorGroupId = -1;
		private int indicatorGroupHeight;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		/**
		 * Looks at the flat item at the top edge. If it is a group row, the code measures that row
		 * and hides the floating title; if it is a child row, the code shows the title with that
		 * child's group name. Until a group row has been measured, the height stays 0 and the
		 * method returns before attaching any listener.
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			final ExpandableListView listView = (ExpandableListView) view;
			int pos = view.pointToPosition(0, 0);
			if (pos == AdapterView.INVALID_POSITION)
				return;
			long pvalue = listView.getExpandableListPosition(pos);
			int itemtype = ExpandableListView.getPackedPositionType(pvalue);
			int groupPosition = ExpandableListView.getPackedPositionGroup(pvalue);

			if (itemtype == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
				View groupView = listView.getChildAt(pos
						- listView.getFirstVisiblePosition());
				indicatorGroupHeight = groupView.getHeight();
				mGroupTitleView.setVisibility(View.GONE);
			} else {
				mGroupTitleView.setVisibility(View.VISIBLE);
				groupTitleText.setText(getGroup(groupPosition));
			}
			if (indicatorGroupHeight == 0)
				return;
			// The click listener is rebuilt only when the top group changes; it reads
			// indicatorGroupId at click time, so it collapses whichever group is current.
			if (groupPosition != indicatorGroupId) {
				indicatorGroupId = groupPosition;
				mGroupTitleView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listView.collapseGroup(indicatorGroupId);
						mGroupTitleView.setVisibility(View.GONE);
					}
				});
			}
			if (indicatorGroupId == -1)
				return;
			int childPos = listView.pointToPosition(0, indicatorGroupHeight);
			if (childPos == AdapterView.INVALID_POSITION)
				return;

		}
	}
	
	/**
	 * Caches the group row's views in the view tag so recycled rows skip findViewById.
	 */
	private static class GroupViewHolder {
		TextView tvGroupName;
		ImageView ivIndicator;
	}
	
	/**
	 * Serves a fixed list of pre-inflated views. Each view is its own key object, which is why
	 * isViewFromObject compares by identity; instantiateItem inserts the view at child index 0 and
	 * destroyItem removes it. saveState returns null, so no pager state is kept.
	 */
	class MyPagerAdapter extends PagerAdapter {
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
            return view == (object);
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

	/**
	 * Caches the four text views of a child row through the view tag.
	 */
	private static class ViewHolder {
		TextView tvName;
		TextView tvDesc;
		TextView tvCurrentValue;
		TextView tvUnit;
	}
	
	/**
	 * one is the distance between the two cursor positions; with offset 130 and bmpW 100 it is 130
	 * * 2 + 100 = 360, half the screen. Both animations are measured from the matrix-set start,
	 * and fillAfter keeps the image at the end point.
	 */
	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		int one = offset * 2 + bmpW;// 页卡1 -> 页卡2 偏移量

		@Override
		public void onPageSelected(int position) {
			// All titles are grayed first so that only the selected one keeps the highlight color.
			for (int i = 0; i < 2; i++) {
				mChildMenuTitle[i].setTextColor(Color.rgb(204, 204, 204));
			}
			mChildMenuTitle[position].setTextColor(Color.rgb(41, 85, 118));
			
			Animation animation = null;
	        switch (position) {
	            case 0:
	                // An animation is created only when arriving from the other page.
	                if (currIndex == 1) {
	                    animation = new TranslateAnimation(one, 0, 0, 0);
	                }
	                break;
	            case 1:
	                if (currIndex == 0) {
	                    animation = new TranslateAnimation(0, one, 0, 0);
	                }
	                break;
	        }
	        currIndex = position;
	        animation.setFillAfter(true);// True:图片停在动画结束位置
	        animation.setDuration(300);
	        cursor.startAnimation(animation);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
	
	@Override
    public void onBackPressed() {
        // Closes the screen directly through finish.
        finish();
    }
	
	// 用户点在窗口外时关闭当前界面
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is checked for closing, but returning true consumes every touch that
        // reaches the activity.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isOutOfBounds((Activity) ParErrPagerV2.this, event)) {
                ParErrPagerV2.this.finish();
            }
        }

        return true;
    }
    
    /**
     * Coordinates are relative to the window and are padded by the window touch slop; for example,
     * with a slop of 16 and a width of 600, x = -20 is outside while x = 610 is still inside.
     */
    private boolean isOutOfBounds(Activity activity, MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int slop = ViewConfiguration.get(activity).getScaledWindowTouchSlop();
        final View decorView = activity.getWindow().getDecorView();
        return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop))
                || (y > (decorView.getHeight() + slop));
    }
}
