/*
 * Plots up to four live signals read over Bluetooth as line charts with AChartEngine, and lets the
 * user save, reopen, delete and upload curve files. Recording starts from the record-curve dialog,
 * which fills mWaves and the series colors and re-initializes mCurvesHolder. startRequest then
 * sends a write command whose reply reaches mRequestHandler, which registers a RequestWaveCommand
 * that turns each frame into one point per curve, while drawCurves keeps rescheduling itself on
 * mUIHandler to slide the x window. isRunning is the shared gate: curve selection, saving,
 * opening, uploading and cross mode are refused while it is set, and stopRequest clears it. Saving
 * and loading run on plain threads and apply their results through runOnUiThread, with
 * mFileHandler messages carrying file names from the dialogs to the workers.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.osc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.FilePath;
import com.talnoria.expertsystem.mobile.common.util.ArrayUtils;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.FileUtils;
import com.talnoria.expertsystem.mobile.common.util.NetUtils;
import com.talnoria.expertsystem.mobile.common.util.StringUtils;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommandCar;
import com.talnoria.expertsystem.mobile.communication.bluetooth.CommunicationDataCar;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.chart.XYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONException;
import org.json.JSONObject;

public class Osc extends BaseActivity {

	/**
	 * Redraws the chart on a dialog button click; the click changes no other state here.
	 */
	class CurveSelectListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			chart.postInvalidate();
		}
	}

	/**
	 * Write command sent when a recording starts; its reply is what lets mRequestHandler register
	 * the wave request.
	 */
	class SetUartSendTimeCommand extends CommandCar {

		/**
		 * The payload is this address followed by UART_SEND_TIME as one hex string, converted to
		 * bytes by DataUtil.
		 */
		private static final String WRITE_ADDRESS = "7081";
		private static final String UART_SEND_TIME = "0A00";
		private static final byte WRITE_SUCCESS_RESULT = 0X01;
		private Handler mCallbackHanler;

		/**
		 * The handler receives message 0 when the device replies; setUartSendTime passes
		 * mRequestHandler here.
		 */
		public SetUartSendTimeCommand(Handler mCallbackHanler) {
			super(CommunicationDataCar.DataMeaning.WRITE_PARAMETERS, DataUtil.convertHEXString2bytes(WRITE_ADDRESS + UART_SEND_TIME));
			this.mCallbackHanler = mCallbackHanler;
		}

		@Override
		public int callback(final byte[] data) {

			// The reply bytes are not inspected; any callback posts what 0, and mRequestHandler
			// acts on it only while isRunning is still true, so a reply that comes after a stop is
			// ignored.
			mCallbackHanler.sendEmptyMessage(0);

			return 0;
		}
	}

	/**
	 * One instance opens the tapped file and another deletes a long-pressed one, both on the list
	 * built for DIALOG_OPEN_FILE.
	 */
	class FileOpenListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, final View itemView, int position, long id) {
			ESDialog dialog = new ESDialog(Osc.this);
			dialog.setTitle(getString(R.string.es_dlg_prompt));
			dialog.setMessage(getString(R.string.ts_local_file_delete_confirm));
			dialog.setPositiveButton(getString(R.string.es_dlg_confirm), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The file name is read back from the row's text view rather than looked up by
					// position, so the row layout must keep home_list_item_textview.
					TextView textView = (TextView) itemView.findViewById(R.id.home_list_item_textview);
					String fileName = textView.getText().toString();
					// mFileList is reloaded only after a successful delete; on failure the old
					// listing stays and is reused below.
					if (FileUtils.deleteFile(FilePath.SDCARD + "/电梯专家/CurveWave/" + fileName)) {

						mFileList = new File(FilePath.SDCARD + "/电梯专家/CurveWave/").list();
						displayToast(getString(R.string.osc_file_delete_success));
					}
					// When the last file is gone the open dialog is closed instead of showing an
					// empty list.
					if (mFileList.length <= 0) {
						dismissDialog();
					} else {
						mFileAdapter = new ArrayAdapter<String>(Osc.this, R.layout.osc_file_list_item, R.id.home_list_item_textview, mFileList);

						// The row's parent is the dialog's ListView; setting the new adapter on it
						// removes the deleted name from view.
						ListView listView = (ListView) itemView.getParent();
						if (mFileAdapter != null) {
							mFileAdapter.notifyDataSetChanged();
							listView.setAdapter(mFileAdapter);
						}
					}
				}
			});
			dialog.setNegativeButton(getString(R.string.es_dlg_cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog.show();

			// Returning true consumes the long press, so the tap handler does not also open the
			// file.
			return true;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, final View itemView, int position, long id) {

			TextView textView = (TextView) itemView.findViewById(R.id.home_list_item_textview);
			String fileName = textView.getText().toString();
			// The label also marks the current file; uploadCurrentFile reads it to find what to
			// send.
			tvFileName.setText(fileName);

			// Loading goes through mFileHandler, which shows the progress dialog and reads the
			// file off the UI thread.
			Message message = mFileHandler.obtainMessage();
			message.obj = fileName;
			message.what = FILE_TO_OBJECT;
			mFileHandler.sendMessage(message);

			dismissDialog();
		}

	}

	/**
	 * Single listener for all toolbar buttons, dispatched by view id.
	 */
	class ButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_osc_start:
				// Recording begins only when the user confirms curves in this dialog; see
				// onCreateDialog.
				showDialog(DIALOG_SELECT_RECORD_CURVE);
				break;
			case R.id.btn_osc_stop:
				// Stop shows a progress dialog, clears isRunning and unregisters the wave command;
				// the next call also drops any pending message on mRequestHandler.
				showDialog(DIALOG_STOPING);
				stopRequest();

				mRequestHandler.removeCallbacksAndMessages(null);
				// The buttons swap back and the progress dialog closes 2000 ms later on
				// mUIHandler.
				mUIHandler.postDelayed(new Runnable() {

					@Override
					public void run() {

						btnStart.setVisibility(View.VISIBLE);
						btnStop.setVisibility(View.GONE);

						dismissDialog();
					}
				}, 2000);
				break;
			case R.id.btn_osc_select_curve:
				// Changing the visible curves, saving, opening and uploading are refused while
				// drawing, because they rebuild or read mWaves and mCurvesHolder, which the live
				// request uses.
				if (isRunning) {
					displayToast(getString(R.string.osc_drawing_curve));
					return;
				}
				showDialog(DIALOG_SELECT_CURVE);
				break;
			case R.id.btn_osc_zoom_out:
				chart.zoomIn();
				break;
			case R.id.btn_osc_zoom_in:
				chart.zoomOut();
				break;
			case R.id.btn_osc_lock:
				// The touch marker is reset to the chart's left edge before cross mode toggles.
				invalidateShowYValue();
				changeCrossMode();
				break;
			case R.id.btn_osc_save_file:
				if (isRunning) {
					displayToast(getString(R.string.osc_drawing_curve));
					return;
				}
				showDialog(DIALOG_SAVE_FILE);
				break;
			case R.id.btn_osc_open_file:
				if (isRunning) {
					displayToast(getString(R.string.osc_drawing_curve));
					return;
				}
				showDialog(DIALOG_OPEN_FILE);
				break;
			case R.id.btn_osc_upload_file:
				if (isRunning) {
					displayToast(getString(R.string.osc_drawing_curve));
					return;
				}
				uploadCurrentFile();
				break;
			}
		}
	}

	/**
	 * 获取波形命令
	 */
	class RequestWaveCommand extends CommandCar {

		/**
		 * send is the frame from generalRequestCommand; mRequestHandler builds this command and
		 * registers it with registerBroadcastData.
		 */
		public RequestWaveCommand(byte[] send) {
			super(CommunicationDataCar.DataMeaning.READ_CURVE_PARAMETERS, send);
		}

		@Override
		public int callback(final byte[] data) {
			// A frame is parsed as consecutive fields, one per entry of mWaves in list order, each
			// gLength bytes wide; the local index is a byte offset and shadows the field of the
			// same name.
			if (data != null) {
				double[] line = new double[4];
				int index = 0;
				for (int i = 0; i < mWaves.size(); i++) {
					WaveDataProperties curveProp = mWaves.get(i);
					// Example: with two waves of gLength 2 and 4, the first value comes from bytes
					// 0-1 and the second from bytes 2-5, leaving index at 6.
					byte[] temp = ArrayUtils.copyOfRange(data, index, index + curveProp.gLength);
					int intResult = DataUtil.getInt(temp);

					int result = DataUtil.negativeTrans(intResult);
					// Any non-zero gDecimalPointLength divides by 1000 whatever its value, so a
					// decoded 12345 becomes 12.345.
					if (curveProp.gDecimalPointLength != 0) {
						line[i] = result / 1000.0;
						// Each decoded value is also appended to wave.txt under FilePath.SDCARD,
						// once per value per frame.
						FileUtils.writeFile(FilePath.SDCARD + "/wave.txt", "result " + result, true);
						FileUtils.writeFile(FilePath.SDCARD + "/wave.txt", "line[i] " + line[i], true);
					} else {
						line[i] = result;
						FileUtils.writeFile(FilePath.SDCARD + "/wave.txt", "==0 " + line[i], true);
					}
					index = index + curveProp.gLength;
				}
				// line always has four slots; those past mWaves.size() are passed on as 0.0.
				makePoint(line);
			}
			return 0;
		}
	}

	/**
	 * what codes for mFileHandler: write the current curves to a file, or load a file into curves.
	 */
	private static final int OBJECT_TO_FILE = 1000;
	private static final int FILE_TO_OBJECT = 2000;

	/**
	 * Dialog ids for showDialog, each built in onCreateDialog.
	 */
	private static final int DIALOG_SELECT_CURVE = 10;
	private static final int DIALOG_SELECT_RECORD_CURVE = 9;
	private static final int DIALOG_SAVE_FILE = 11;
	private static final int DIALOG_OPEN_FILE = 12;
	private static final int DIALOG_LOADING_FILE = 13;
	private static final int DIALOG_SAVING_FILE = 14;
	private static final int DIALOG_UPLOADING_FILE = 16;
	private static final int DIALOG_STOPING = 17;

	/**
	 * Used as the upper y bound; together with Y_AXIS_MIN it gives the initial y range of
	 * -320..320.
	 */
	private static final int X_AXIS_MAX = 320;
	private static final int Y_AXIS_MIN = -320;
	private static final int AXIS_TITLE_TEXT_SIZE = 26;
	private static final int CHART_TITLE_TEXT_SIZE = 32;
	private static final int LABEL_TEXT_SIZE = 20;
	private static final int LINE_WIDTH = 5;
	/**
	 * Passed to mCurvesHolder.setInterval on creation and at each recording start.
	 */
	public static final double POINT_INTERVAL = 0.01; // 点间距
	/** 重绘波形的时间间隔 **/
	private static final int REDRAW_INTERVAL = 1;

	private static final int MAX_WAVE_REQUEST_COUNT = 4;

	/**
	 * Fillers for unused request slots in generalRequestCommand: an all-zero address and a length
	 * digit of 0.
	 */
	private static final String DEFAULT_DATA_ADDRESS = "0000";
	private static final String DEFAULT_DATA_LENGTH = "0";
	private String TAG = "Osc";

	private FrameLayout oscView;
	private ImageButton btnStart;
	private ImageButton btnStop;
	private ImageButton btnSelectCurve;
	private ImageButton btnZoomOut;
	private ImageButton btnZoomIn;
	private ImageButton btnLock;
	private ImageButton btnSaveFile;
	private ImageButton btnOpenFile;
	private ImageButton btnUploadFile;
	private TextView tvFileName;
	/**
	 * Shared by the loading, saving, uploading and stopping states; dismissDialog closes it
	 * together with mDialog.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Last alert dialog built in onCreateDialog; the selection listeners dismiss it before
	 * rebuilding.
	 */
	private AlertDialog mDialog;
	private ArrayAdapter<String> mFileAdapter;

	private AQuery aq;

	/**
	 * Names in the CurveWave folder, reloaded when the open dialog is built and after each delete.
	 */
	private String[] mFileList;
	private GraphicalView chart;
	private XYMultipleSeriesDataset mDataset;
	private XYMultipleSeriesRenderer renderer;

	/**
	 * x coordinate of the latest live point; reset to 0 at recording start and pre-incremented by
	 * makePoint, so the first point sits at x = 1.
	 */
	private int index = 0;
	/**
	 * Six check states for the view-curve dialog; recordSelected holds the six for the record
	 * dialog. Indices match items and the six fixed wave definitions.
	 */
	private boolean[] selected = new boolean[6];
	private boolean[] recordSelected = new boolean[6];

	/** 波形图x轴范围 **/
	private int TIME_RANGE = 1000;

	/**
	 * Time in ms of the previous ACTION_DOWN, used to detect a double tap.
	 */
	double firClick = 0;
	/**
	 * Read by the touch listener, drawCurves and mRequestHandler; set by startRequest, cleared by
	 * stopRequest and by file loading.
	 */
	private boolean isRunning; // 是否正在进行绘制

	/**
	 * Labels for the six curves; each dialog build re-applies a fixed color span so each label
	 * matches its curve color.
	 */
	private SpannableString[] items = new SpannableString[6];

	private CurvesHolder mCurvesHolder;
	private RequestWaveCommand mRequestWaveCommand;

	/**
	 * Curves being recorded or shown, in fixed curve order; this order decides the byte layout in
	 * generalRequestCommand and RequestWaveCommand and which series slot each wave takes.
	 */
	private ArrayList<WaveDataProperties> mWaves = new ArrayList<WaveDataProperties>();

	/**
	 * Colors of the four chart series; Color.TRANSPARENT marks an unused or hidden slot, which
	 * setChartRange skips.
	 */
	XYSeriesRenderer seriesRenderer0 = new XYSeriesRenderer();

	XYSeriesRenderer seriesRenderer1 = new XYSeriesRenderer();

	XYSeriesRenderer seriesRenderer2 = new XYSeriesRenderer();

	XYSeriesRenderer seriesRenderer3 = new XYSeriesRenderer();

	/**
	 * Empty handler used only to post delayed runnables on the UI thread.
	 */
	Handler mUIHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_osc);

		oscView = (FrameLayout) findViewById(R.id.osc_layout);
		aq = new AQuery(this);
		mProgressDialog = new ProgressDialog(this);
		// mBluetoothService is the inherited field behind every send and registration below; each
		// use checks it for null and for a live connection.
		mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();

		initWidget();

		mDataset = new XYMultipleSeriesDataset();

		mCurvesHolder = new CurvesHolder();
		mCurvesHolder.init();
		mCurvesHolder.setInterval(POINT_INTERVAL);

		// The four series go into mDataset before drawCoordinateSystem builds the chart view from
		// it.
		mDataset.clear();
		mDataset.addSeries(mCurvesHolder.getCurves(0, true));
		mDataset.addSeries(mCurvesHolder.getCurves(1, true));
		mDataset.addSeries(mCurvesHolder.getCurves(2, true));
		mDataset.addSeries(mCurvesHolder.getCurves(3, true));

		drawCoordinateSystem();

		items[0] = new SpannableString(getString(R.string.osc_curve_1));
		items[1] = new SpannableString(getString(R.string.osc_curve_2));
		items[2] = new SpannableString(getString(R.string.osc_curve_3));
		items[3] = new SpannableString(getString(R.string.osc_curve_4));
		items[4] = new SpannableString(getString(R.string.osc_curve_5));
		items[5] = new SpannableString(getString(R.string.osc_curve_6));
	}

	/**
	 * Binds the toolbar image buttons and routes all their clicks to one ButtonClickListener.
	 */
	private void initWidget() {

		tvFileName = (TextView) findViewById(R.id.file_name);

		ButtonClickListener listener = new ButtonClickListener();

		btnStart = (ImageButton) findViewById(R.id.btn_osc_start);
		btnStart.setOnClickListener(listener);

		btnStop = (ImageButton) findViewById(R.id.btn_osc_stop);
		btnStop.setOnClickListener(listener);

		btnLock = (ImageButton) findViewById(R.id.btn_osc_lock);
		btnLock.setOnClickListener(listener);

		btnSelectCurve = (ImageButton) findViewById(R.id.btn_osc_select_curve);
		btnSelectCurve.setOnClickListener(listener);

		btnZoomOut = (ImageButton) findViewById(R.id.btn_osc_zoom_out);
		btnZoomOut.setOnClickListener(listener);

		btnZoomIn = (ImageButton) findViewById(R.id.btn_osc_zoom_in);
		btnZoomIn.setOnClickListener(listener);
		btnZoomIn.setOnClickListener(listener);
		btnZoomIn = (ImageButton) findViewById(R.id.btn_osc_zoom_in);
		btnZoomIn.setOnClickListener(listener);
		btnZoomIn = (ImageButton) findViewById(R.id.btn_osc_zoom_in);
		btnZoomIn.setOnClickListener(listener);

		btnSaveFile = (ImageButton) findViewById(R.id.btn_osc_save_file);
		btnSaveFile.setOnClickListener(listener);

		btnOpenFile = (ImageButton) findViewById(R.id.btn_osc_open_file);
		btnOpenFile.setOnClickListener(listener);

		btnUploadFile = (ImageButton) findViewById(R.id.btn_osc_upload_file);
		btnUploadFile.setOnClickListener(listener);
	}

	/**
	 * Builds the line chart from mDataset and renderer, installs the touch handling for the marker
	 * and double-tap fit, and adds it to oscView.
	 */
	private void drawCoordinateSystem() {

		initRenderer();

		chart = ChartFactory.getLineChartView(this, mDataset, renderer);
		chart.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				int action = ev.getAction();
				// Action 2 is ACTION_MOVE: a drag while not recording moves the touch marker to
				// the finger's x, passing the four series colors.
				if (2 == action && !isRunning) {
					int[] c = { seriesRenderer0.getColor(), seriesRenderer1.getColor(), seriesRenderer2.getColor(), seriesRenderer3.getColor() };
					chart.setTouchPointX(ev.getX(), c);
				}
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					if (isRunning) {

					} else {

					}
				}
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					if (!isRunning) {
						// Two ACTION_DOWN events less than 1000 ms apart refit the axes to the
						// data with setChartRange.
						double curClick = System.currentTimeMillis();
						if (curClick - firClick < 1000)// 如果两次点击时间差小于1000毫秒则刷新界面
						{
							setChartRange();
						}
						firClick = curClick;
					}
				}
				// Returning true while recording consumes every touch, so the chart's own zoom and
				// pan gestures do not run during live drawing.
				return isRunning;
			}
		});

		oscView.addView(chart);
	}

	/**
	 * Configures the shared renderer; only series renderers whose color is not TRANSPARENT are
	 * attached, and the axes start at 0..TIME_RANGE on x and Y_AXIS_MIN..X_AXIS_MAX on y.
	 */
	private void initRenderer() {

		renderer = new XYMultipleSeriesRenderer();
		renderer.setBackgroundColor(Color.WHITE);
		renderer.setLabelsColor(Color.BLACK);
		renderer.setAxesColor(Color.BLACK);
		renderer.setXAxisColor(Color.BLACK);
		renderer.setYAxisColor(Color.BLACK);
		renderer.setGridColor(Color.GRAY);
		renderer.setMarginsColor(Color.WHITE);
		renderer.setXLabelsColor(Color.BLACK);
		renderer.setYLabelsColor(0, Color.BLACK);

		renderer.setAxisTitleTextSize(AXIS_TITLE_TEXT_SIZE);
		renderer.setChartTitleTextSize(CHART_TITLE_TEXT_SIZE);
		renderer.setLabelsTextSize(LABEL_TEXT_SIZE);
		renderer.setLegendTextSize(30);
		renderer.setPointSize(LINE_WIDTH);
		renderer.setShowGrid(true);

		int[] margins = { 50, 50, 20, 10 };
		renderer.setMargins(margins);

		if (seriesRenderer0.getColor() != Color.TRANSPARENT) {
			seriesRenderer0.setPointStyle(PointStyle.POINT);
			seriesRenderer0.setLineWidth(LINE_WIDTH);
			renderer.addSeriesRenderer(seriesRenderer0);
		}

		if (seriesRenderer1.getColor() != Color.TRANSPARENT) {
			seriesRenderer1.setPointStyle(PointStyle.POINT);
			seriesRenderer1.setLineWidth(LINE_WIDTH);
			renderer.addSeriesRenderer(seriesRenderer1);
		}

		if (seriesRenderer2.getColor() != Color.TRANSPARENT) {
			seriesRenderer2.setPointStyle(PointStyle.POINT);
			seriesRenderer2.setLineWidth(LINE_WIDTH);
			renderer.addSeriesRenderer(seriesRenderer2);
		}

		if (seriesRenderer3.getColor() != Color.TRANSPARENT) {
			seriesRenderer3.setPointStyle(PointStyle.POINT);
			seriesRenderer3.setLineWidth(LINE_WIDTH);
			renderer.addSeriesRenderer(seriesRenderer3);
		}

		renderer.setXAxisMin(0);
		renderer.setXAxisMax(TIME_RANGE);

		renderer.setXLabels(12);
		renderer.setYLabels(10);
		renderer.setXLabelsAlign(Paint.Align.RIGHT);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);

		// 设置是否显示缩放按钮
		renderer.setZoomButtonsVisible(false);
		renderer.setInScroll(false);
		// 设置外部缩放控制是否有效
		renderer.setExternalZoomEnabled(true);
		renderer.setClickEnabled(false);
		renderer.setZoomEnabled(true);

		renderer.setPanEnabled(true);
		renderer.setShowLegend(false);

		renderer.setXTitle(getString(R.string.osc_sampling_point));
		// These calls override the text sizes set earlier, so axis titles end up at 20 and the
		// chart title at 30.
		renderer.setAxisTitleTextSize(20);
		renderer.setChartTitleTextSize(30);

		renderer.setYTitle("y");
		renderer.setYAxisMin(Y_AXIS_MIN);
		renderer.setYAxisMax(X_AXIS_MAX);
		renderer.setAxesColor(Color.BLACK);
		renderer.setLabelsColor(Color.BLACK);

	}

	/**
	 * 实现对实时画图效果的控制
	 */
	private void drawCurves() {

		// Slides the x window so the newest point stays 2 units inside the right edge once x
		// passes 998. Example: with the last x at 1200, xmin = 1200 - 998 = 202 and xmax = 1202.
		double xmin = 0;
		double xmax = TIME_RANGE - 0;

		// The count from optimizeSize bounds how many x values of curve 0 are read; only curve 0
		// decides the window.
		int size = mCurvesHolder.optimizeSize();

		double[] x = new double[size];

		for (int i = 0; i < size; i++) {
			x[i] = mCurvesHolder.getCurves(0, true).getX(i);
		}

		if (size > 0) {
			if (x[size - 1] > TIME_RANGE - 2) {
				xmin = x[size - 1] - (TIME_RANGE - 2);
				xmax = xmin + TIME_RANGE;
			}
			// Repeats the same test on the last x of curve 0 read directly, giving the same
			// window.
			double tempX = mCurvesHolder.getCurves(0, true).getX(size - 1);
			if (tempX > TIME_RANGE - 2) {
				xmin = tempX - (TIME_RANGE - 2);
				xmax = xmin + TIME_RANGE;
			}
		}

		renderer.setXAxisMin(xmin);
		renderer.setXAxisMax(xmax);

		chart.postInvalidate();

		// After a stop the window is drawn once more but not rescheduled.
		if (!isRunning) {
			return;
		}

		// Reschedules itself every REDRAW_INTERVAL ms while recording and connected; after a
		// disconnect the loop ends and restarts only when drawCurves is called again.
		if (ExpertSystemMobileActivityGroup.getBluetoothService() != null
				&& ExpertSystemMobileActivityGroup.getBluetoothService().isConnected()) {
			mUIHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					drawCurves();
				}
			}, REDRAW_INTERVAL);
		}
	}

	private boolean crossMode = false;

	/**
	 * Toggles between cross mode, where the chart shows a cross and cannot zoom or pan, and normal
	 * mode; refused while recording. Icon and flags come from the old crossMode, which is flipped
	 * last.
	 */
	private void changeCrossMode() {
		if (isRunning) {
			displayToast(getString(R.string.osc_can_not_lock));
			return;
		}
		// Entering cross mode (crossMode false) shows btn_osc_lock and a hint toast; leaving it
		// shows btn_osc_unlock.
		int mode = crossMode ? R.drawable.btn_osc_unlock : R.drawable.btn_osc_lock;

		btnLock.setImageResource(mode);
		if (!crossMode) {
			displayToast(getString(R.string.osc_touch_for_detail));
		}

		((XYChart) chart.getChart()).getRenderer().setZoomEnabled(crossMode);
		((XYChart) chart.getChart()).getRenderer().setPanEnabled(crossMode);
		chart.setShowCross(!crossMode);
		crossMode = !crossMode;

		chart.postInvalidate();
	}

	/**
	 * 产生新的点
	 */
	private void makePoint(double[] point) {
		// Pre-increment gives each frame the next integer x, so live points are one unit apart on
		// x however irregularly frames arrive.
		mCurvesHolder.addPoint(++index, point);
	}

	/**
	 * Created with the activity, so it handles messages on the main looper; each message kind
	 * starts a worker thread for the file I/O and applies results through runOnUiThread.
	 */
	Handler mFileHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == FILE_TO_OBJECT) {
				dismissDialog();
				showDialog(DIALOG_LOADING_FILE);
				// msg.obj is the bare file name from the list; file2obj receives it without the
				// folder path.
				final String fileNameWithExt = (String) msg.obj;
				new Thread() {
					public void run() {
						try {
							try {
								// Clearing the view-selection flags makes the next view dialog
								// open with nothing checked.
								for (int i = 0; i < selected.length; i++) {
									selected[i] = false;
								}
								final CurvesHolder holder = FileProcessor.file2obj(fileNameWithExt);
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// The loaded holder replaces the current one; its stored
										// colors decide which of the four series slots are
										// visible.
										mCurvesHolder = holder;
										mProgressDialog.dismiss();
										int[] c = mCurvesHolder.getColors();
										seriesRenderer0.setColor(c[0]);
										seriesRenderer1.setColor(c[1]);
										seriesRenderer2.setColor(c[2]);
										seriesRenderer3.setColor(c[3]);
										mDataset.clear();
										// A -100..100 y range is set first; setChartRange then
										// replaces it when at least one slot is visible and the
										// holder's size is above 1.
										renderer.setYAxisMin(-100);
										renderer.setYAxisMax(100);
										setChartRange();

										// The dataset is cleared and refilled with the new
										// holder's four curves so the chart draws the loaded data.
										mDataset.addSeries(mCurvesHolder.getCurves(0, true));
										mDataset.addSeries(mCurvesHolder.getCurves(1, true));
										mDataset.addSeries(mCurvesHolder.getCurves(2, true));
										mDataset.addSeries(mCurvesHolder.getCurves(3, true));
										chart.postInvalidate();
										// Loaded data is not live, so isRunning is cleared and the
										// marker reset.
										isRunning = false;
										invalidateShowYValue();
									}
								});
							} catch (final IOException e) {
								e.printStackTrace();
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										// On a read failure the current-file label is emptied, so
										// upload is not pointed at the failed file.
										tvFileName.setText("");
										displayToast(e.toString());
									}
								});
							}
						} finally {
							dismissDialog();
						}
					};
				}.start();
			}
			if (msg.what == OBJECT_TO_FILE) {
				// The save request carries the display name and the full output path in a Bundle
				// under FILENAME and OUTPATH.
				Bundle bundle = (Bundle) msg.obj;
				final String fileName = bundle.getString("FILENAME");
				final String outPath = bundle.getString("OUTPATH");

				showDialog(DIALOG_SAVING_FILE);

				new Thread() {

					public void run() {
						try {
							// The label takes the new name only when obj2file returns true, which
							// is what lets uploadCurrentFile find the file later.
							if (FileProcessor.obj2file(mCurvesHolder, outPath)) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										displayToast(getString(R.string.osc_save_success));
										tvFileName.setText(fileName);
										dismissDialog();
									}
								});
							}
						} catch (final FileNotFoundException e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									displayToast(e.toString());
								}
							});
						} catch (final IOException e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									displayToast(e.toString());
								}
							});

						} finally {
							dismissDialog();
						}
					};
				}.start();
			}
		}
	};

	/**
	 * Each case builds and shows its dialog itself, and the method always returns null, so the
	 * framework caches nothing and each showDialog call runs this again with fresh state.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// Only the save dialog uses this width, 90% of the display width.
		int dialogWidth = (int) (display.getWidth() * 0.9);
		switch (id) {

		case DIALOG_SELECT_RECORD_CURVE:

			items[0].setSpan(new ForegroundColorSpan(Color.RED), 0, items[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			items[1].setSpan(new ForegroundColorSpan(Color.BLUE), 0, items[1].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			items[2].setSpan(new ForegroundColorSpan(Color.MAGENTA), 0, items[2].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			items[3].setSpan(new ForegroundColorSpan(Color.GREEN), 0, items[3].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			items[4].setSpan(new ForegroundColorSpan(Color.GRAY), 0, items[4].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			items[5].setSpan(new ForegroundColorSpan(Color.BLACK), 0, items[5].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			builder.setTitle(R.string.osc_select_record_curve);
			// curveChooseListener keeps recordSelected in step with the checks; the neutral button
			// is what starts a recording.
			builder.setMultiChoiceItems(items, recordSelected, curveChooseListener).setNeutralButton(R.string.osc_start_record,

			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Without a connected Bluetooth service the button starts nothing and the
					// dialog simply closes.
					if (mBluetoothService != null && mBluetoothService.isConnected()) {

						WaveDataProperties wave;
						// mWaves is rebuilt in fixed curve order 1..6, so that order, not the
						// click order, decides slot positions.
						mWaves.clear();
						if (recordSelected[0]) {
							wave = new WaveDataProperties(getString(R.string.osc_curve_1), 2, "6860", 0, 0, Color.RED);
							mWaves.add(wave);
						}
						if (recordSelected[1]) {
							wave = new WaveDataProperties(getString(R.string.osc_curve_2), 2, "6A60", 0, 0, Color.BLUE);
							mWaves.add(wave);
						}
						if (recordSelected[2]) {
							wave = new WaveDataProperties(getString(R.string.osc_curve_3), 2, "7260", 0, 0, Color.MAGENTA);
							mWaves.add(wave);
						}
						if (recordSelected[3]) {
							wave = new WaveDataProperties(getString(R.string.osc_curve_4), 2, "7060", 0, 0, Color.GREEN);
							mWaves.add(wave);
						}
						if (recordSelected[4]) {
							wave = new WaveDataProperties(getString(R.string.osc_curve_5), 4, "6C60", 0, 3, Color.GRAY);
							mWaves.add(wave);
						}
						if (recordSelected[5]) {
							wave = new WaveDataProperties(getString(R.string.osc_curve_6), 2, "5960", 1, 0, Color.BLACK);
							mWaves.add(wave);
						}

						// Slot i takes the color of mWaves[i] and the remaining slots become
						// TRANSPARENT; with no curve checked none of these branches runs and the
						// previous colors stay.
						if (mWaves.size() == 1) {
							seriesRenderer0.setColor(mWaves.get(0).gColor);
							seriesRenderer1.setColor(Color.TRANSPARENT);
							seriesRenderer2.setColor(Color.TRANSPARENT);
							seriesRenderer3.setColor(Color.TRANSPARENT);
						}
						if (mWaves.size() == 2) {
							seriesRenderer0.setColor(mWaves.get(0).gColor);
							seriesRenderer1.setColor(mWaves.get(1).gColor);
							seriesRenderer2.setColor(Color.TRANSPARENT);
							seriesRenderer3.setColor(Color.TRANSPARENT);
						}
						if (mWaves.size() == 3) {
							seriesRenderer0.setColor(mWaves.get(0).gColor);
							seriesRenderer1.setColor(mWaves.get(1).gColor);
							seriesRenderer2.setColor(mWaves.get(2).gColor);
							seriesRenderer3.setColor(Color.TRANSPARENT);
						}
						if (mWaves.size() == 4) {
							seriesRenderer0.setColor(mWaves.get(0).gColor);
							seriesRenderer1.setColor(mWaves.get(1).gColor);
							seriesRenderer2.setColor(mWaves.get(2).gColor);
							seriesRenderer3.setColor(mWaves.get(3).gColor);
						}

						chart.postInvalidate();

						// The holder is re-initialized from mWaves and the dataset refilled, so
						// the chart draws the new empty curves.
						mCurvesHolder.init(mWaves);
						mCurvesHolder.setInterval(POINT_INTERVAL);
						mDataset.clear();

						mDataset.addSeries(mCurvesHolder.getCurves(0, true));
						mDataset.addSeries(mCurvesHolder.getCurves(1, true));
						mDataset.addSeries(mCurvesHolder.getCurves(2, true));
						mDataset.addSeries(mCurvesHolder.getCurves(3, true));

						// index restarts so the first point of this recording lands at x = 1.
						index = 0;
						btnStart.setVisibility(View.GONE);
						btnStop.setVisibility(View.VISIBLE);

						// startRequest runs before drawCurves so isRunning is already true and
						// drawCurves schedules its next pass.
						startRequest();
						drawCurves();

						// clear cur file name
						tvFileName.setText("");
					}
				}
			});
			mDialog = builder.create();
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.show();
			break;

		case DIALOG_SELECT_CURVE:

			items[0].setSpan(new ForegroundColorSpan(Color.RED), 0, items[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			items[1].setSpan(new ForegroundColorSpan(Color.BLUE), 0, items[1].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			items[2].setSpan(new ForegroundColorSpan(Color.MAGENTA), 0, items[2].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			items[3].setSpan(new ForegroundColorSpan(Color.GREEN), 0, items[3].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			items[4].setSpan(new ForegroundColorSpan(Color.GRAY), 0, items[4].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			items[5].setSpan(new ForegroundColorSpan(Color.BLACK), 0, items[5].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			builder.setTitle(getString(R.string.osc_curve_select));
			// mutiListener applies each toggle at once, so this dialog has no confirm button.
			builder.setMultiChoiceItems(items, selected, mutiListener);
			mDialog = builder.create();
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.show();
			break;
		case DIALOG_SAVE_FILE:
			// isFileOpened is true when all four curves hold exactly one point; that case counts
			// as having nothing to save.
			if (isFileOpened()) {
				displayToast(getString(R.string.osc_no_data_for_save));
				return null;
			}
			final String outPath = FilePath.SDCARD + "/电梯专家/CurveWave/";

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_save_file, null);

			final EditText saveFileName = (EditText) layout.findViewById(R.id.save_file_name);
			Button btnSave = (Button) layout.findViewById(R.id.btn_save_file_save);
			Button btnCancel = (Button) layout.findViewById(R.id.btn_save_file_cancel);

			builder.setTitle(R.string.osc_save_file);
			builder.setView(layout);
			btnSave.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					final Message msg = mFileHandler.obtainMessage();
					final Bundle bd = new Bundle();
					// .zip is always appended, so an empty entry gives exactly ".zip" and is
					// rejected.
					final String fileName = saveFileName.getText().toString() + ".zip";

					if (".zip".equals(fileName)) {
						displayToast(getString(R.string.osc_file_name_can_not_be_null));
						return;
					}

					final String filePath = outPath + fileName;
					File file = new File(filePath);
					// An existing file is overwritten only after the user confirms; both paths
					// send the same OBJECT_TO_FILE message.
					if (file.exists()) {
						ESDialog dialog = new ESDialog(Osc.this);
						dialog.setTitle(getString(R.string.es_dlg_prompt));
						dialog.setMessage(getString(R.string.file_exist_overwirte));
						dialog.setPositiveButton(getString(R.string.es_dlg_confirm), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								bd.putString("FILENAME", fileName);
								bd.putString("OUTPATH", filePath);

								msg.obj = bd;
								msg.what = OBJECT_TO_FILE;
								mFileHandler.sendMessage(msg);
								dismissDialog();
							}
						});
						dialog.setNegativeButton(getString(R.string.es_dlg_cancel), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						dialog.show();
					} else {
						bd.putString("FILENAME", fileName);
						bd.putString("OUTPATH", filePath);

						msg.obj = bd;
						msg.what = OBJECT_TO_FILE;
						mFileHandler.sendMessage(msg);
						dismissDialog();
					}
				}
			});
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissDialog();
				}
			});
			mDialog = builder.create();
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.show();

			WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
			params.width = dialogWidth;
			mDialog.getWindow().setAttributes(params);
			break;

		case DIALOG_OPEN_FILE:
			// Without a usable SD card no dialog is shown.
			if (!FilePath.isCanUseSdCard()) {
				displayToast(getString(R.string.osc_dir_can_not_read));
				break;
			}
			String folderPath = FilePath.SDCARD + "/电梯专家/CurveWave/";
			// The folder is created if absent; a null or empty listing still ends with a toast and
			// no dialog.
			if (!FileUtils.isFileExist(folderPath)) {
				FileUtils.makeFolders(folderPath);
			}
			mFileList = new File(folderPath).list();
			if (mFileList == null || mFileList.length == 0) {
				displayToast(getString(R.string.osc_no_file_for_open));
				return null;
			}
			ListView listView = new ListView(this);
			listView.setCacheColorHint(0x00000000);
			listView.setBackgroundColor(Color.WHITE);
			mFileAdapter = new ArrayAdapter<String>(this, R.layout.osc_file_list_item, R.id.home_list_item_textview, mFileList);

			listView.setAdapter(mFileAdapter);

			// Separate listener instances open a file on tap and delete it on long press.
			listView.setOnItemClickListener(new FileOpenListener());
			listView.setOnItemLongClickListener(new FileOpenListener());

			builder.setTitle(R.string.osc_file_list);

			if (mFileList.length != 0) {
				builder.setView(listView);
				mDialog = builder.create();
				mDialog.setCanceledOnTouchOutside(true);
				mDialog.show();
			} else {
				displayToast(getString(R.string.osc_no_file_for_open));
			}
			break;
		case DIALOG_LOADING_FILE:
			// The progress cases share mProgressDialog and differ only in its message.
			mProgressDialog.setMessage(getString(R.string.osc_file_opening));
			mProgressDialog.show();
			break;
		case DIALOG_SAVING_FILE:
			mProgressDialog.setMessage(getString(R.string.osc_file_saving));
			mProgressDialog.show();
			break;
		case DIALOG_UPLOADING_FILE:
			mProgressDialog.setMessage(getString(R.string.osc_file_uploading));
			mProgressDialog.show();
			break;
		case DIALOG_STOPING:
			mProgressDialog.setMessage(getString(R.string.osc_file_stopping));
			mProgressDialog.show();
			break;
		}
		return null;
	}

	/**
	 * 判断当前示波器是否有数据
	 */
	private boolean isFileOpened() {

		// Checks all four curves from the holder; any curve with a count other than one makes the
		// result false.
		if (mCurvesHolder.getCurves(0, false).getItemCount() == 1
				&& mCurvesHolder.getCurves(1, false).getItemCount() == 1
				&& mCurvesHolder.getCurves(2, false).getItemCount() == 1
				&& mCurvesHolder.getCurves(3, false).getItemCount() == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Puts the touch marker at the chart's left coordinate with the current four series colors,
	 * the same call the drag handler makes with the finger's x.
	 */
	private void invalidateShowYValue() {
		int[] c = { seriesRenderer0.getColor(), seriesRenderer1.getColor(), seriesRenderer2.getColor(), seriesRenderer3.getColor() };
		chart.setTouchPointX(chart.getLeft(), c);
	}

	/**
	 * Fits the axes to the visible curves. max and min start at 0, so the range always includes 0.
	 * Example: visible curves spanning -20..80 give show = 25 and a y range of -45..105, with x
	 * from 0 to the holder's size.
	 */
	private void setChartRange() {
		double max = 0;
		double min = 0;
		int sAlpha = 0;
		int[] c = { seriesRenderer0.getColor(), seriesRenderer1.getColor(), seriesRenderer2.getColor(), seriesRenderer3.getColor() };
		for (int i = 0; i < 4; i++) {
			if (c[i] != Color.TRANSPARENT) {
				double tpmax = mCurvesHolder.getCurves(i, false).getMaxY();
				double tpmin = mCurvesHolder.getCurves(i, false).getMinY();
				if (tpmax > max) {
					max = tpmax;
				}
				if (tpmin < min) {
					min = tpmin;
				}
			} else {
				sAlpha++;
			}
		}
		// With all four slots transparent, or with mCurvesHolder.size() at 1 or less, the axes
		// stay as they are.
		if (sAlpha == 4) {

		} else if (mCurvesHolder.size() > 1) {
			double xmax = mCurvesHolder.size();
			double show = (max - min) / 4;
			renderer.setXAxisMin(0);
			renderer.setXAxisMax(xmax);
			renderer.setYAxisMin(min - show);
			renderer.setYAxisMax(max + show);
		}

	}

	/**
	 * 选择录制曲线的监听
	 */
	DialogInterface.OnMultiChoiceClickListener curveChooseListener = new DialogInterface.OnMultiChoiceClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			// The count comes from recordSelected before this toggle is applied; when it is over
			// four the toggle is forced off and the dialog is rebuilt through showDialog so its
			// checks match the stored flags.
			if (getSelectCurveCount(recordSelected) > 4) {
				recordSelected[which] = false;
				displayToast(getString(R.string.osc_max_four_curve));
				mDialog.dismiss();
				showDialog(DIALOG_SELECT_RECORD_CURVE);
			} else {
				recordSelected[which] = isChecked;
			}
		}
	};

	/**
	 * 获取选择曲线的个数
	 * 
	 * @param c
	 *            曲线选中情况
	 * @return 曲线个数
	 */
	private int getSelectCurveCount(boolean[] c) {
		// Counts the true entries; an empty array gives 0.
		int result = 0;
		for (int i = 0; i < c.length; i++) {
			if (c[i]) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Changes which curves in the holder are visible without touching their data: mWaves is
	 * rebuilt from selected, then each slot whose stored color matches a selected wave's color is
	 * shown.
	 */
	DialogInterface.OnMultiChoiceClickListener mutiListener = new DialogInterface.OnMultiChoiceClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			if (getSelectCurveCount(selected) > 4) {
				selected[which] = false;
				displayToast(getString(R.string.osc_max_four_curve));
				mDialog.dismiss();
				showDialog(DIALOG_SELECT_CURVE);

			} else {
				selected[which] = isChecked;
			}
			WaveDataProperties wave;
			mWaves.clear();
			if (selected[0]) {
				wave = new WaveDataProperties(getString(R.string.osc_curve_1), 2, "6860", 0, 0, Color.RED);
				mWaves.add(wave);
			}
			if (selected[1]) {
				wave = new WaveDataProperties(getString(R.string.osc_curve_2), 2, "6A60", 0, 0, Color.BLUE);
				mWaves.add(wave);
			}
			if (selected[2]) {
				wave = new WaveDataProperties(getString(R.string.osc_curve_3), 2, "7260", 0, 0, Color.MAGENTA);
				mWaves.add(wave);
			}
			if (selected[3]) {
				wave = new WaveDataProperties(getString(R.string.osc_curve_4), 2, "7060", 0, 0, Color.GREEN);
				mWaves.add(wave);
			}
			if (selected[4]) {
				wave = new WaveDataProperties(getString(R.string.osc_curve_5), 4, "6C60", 0, 3, Color.GRAY);
				mWaves.add(wave);
			}
			if (selected[5]) {
				wave = new WaveDataProperties(getString(R.string.osc_curve_6), 2, "5960", 1, 0, Color.BLACK);
				mWaves.add(wave);
			}

			// All slots start hidden, so unchecked curves disappear.
			seriesRenderer0.setColor(Color.TRANSPARENT);
			seriesRenderer1.setColor(Color.TRANSPARENT);
			seriesRenderer2.setColor(Color.TRANSPARENT);
			seriesRenderer3.setColor(Color.TRANSPARENT);

			// Matching is by color: a selected wave lights slot j only when the holder stored that
			// same color for slot j. Example: with holder colors RED, GRAY, TRANSPARENT,
			// TRANSPARENT and curves 1 and 5 checked, slots 0 and 1 become visible.
			int[] listC = mCurvesHolder.getColors();

			for (int i = 0; i < mWaves.size(); i++) {
				for (int j = 0; j < listC.length; j++) {
					if (mWaves.get(i).gColor == listC[j]) {
						switch (j) {
						case 0:
							seriesRenderer0.setColor(mWaves.get(i).gColor);
							break;
						case 1:
							seriesRenderer1.setColor(mWaves.get(i).gColor);
							break;
						case 2:
							seriesRenderer2.setColor(mWaves.get(i).gColor);
							break;
						case 3:
							seriesRenderer3.setColor(mWaves.get(i).gColor);
							break;
						}
					}
				}
			}
			invalidateShowYValue();
			// The axes are refitted to the newly visible slots.
			setChartRange();
			chart.postInvalidate();
		}
	};

	@Override
	protected void onStop() {
		// Leaving the screen stops requests and unregisters the wave command, but leaves the
		// start/stop buttons as they are.
		super.onStop();
		stopRequest();
	}

	/**
	 * 配置串口时间
	 */
	private void setUartSendTime() {
		// Sends nothing when the service is absent or disconnected; the reply is delivered to
		// mRequestHandler.
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			mBluetoothService.sendCommand(new SetUartSendTimeCommand(mRequestHandler));
		}
	}

	public Handler mRequestHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Reached through the write reply; builds the frame from the current mWaves and keeps
			// the command in mRequestWaveCommand so stopRequest can unregister it.
			if (!isRunning) {
				return;
			}
			mRequestWaveCommand = new RequestWaveCommand(generalRequestCommand());
			if (mBluetoothService != null && mBluetoothService.isConnected()) {
				mBluetoothService.registerBroadcastData(mRequestWaveCommand);
			}
		}
	};

	private byte[] generalRequestCommand() {
		// The request is a hex string of four length digits followed by four 4-digit addresses,
		// with unused slots left at 0 and 0000. Example: one wave with gLength 2 and address 6860
		// gives 2000 6860 0000 0000 0000, ten bytes after conversion.
		String waveAddress0 = DEFAULT_DATA_ADDRESS;
		String waveAddress1 = DEFAULT_DATA_ADDRESS;
		String waveAddress2 = DEFAULT_DATA_ADDRESS;
		String waveAddress3 = DEFAULT_DATA_ADDRESS;
		String waveLength0 = DEFAULT_DATA_LENGTH;
		String waveLength1 = DEFAULT_DATA_LENGTH;
		String waveLength2 = DEFAULT_DATA_LENGTH;
		String waveLength3 = DEFAULT_DATA_LENGTH;

		// waveCount always equals i; a fifth or later wave falls to default and is left out of the
		// frame.
		for (int i = 0, waveCount = 0; i < mWaves.size(); i++, waveCount++) {

			switch (waveCount) {
			case 0:
				// Integer.toString writes the length in decimal, so it fills exactly one hex digit
				// only while below 10.
				waveLength0 = Integer.toString(mWaves.get(i).gLength);
				waveAddress0 = mWaves.get(i).gAddress;
				break;
			case 1:
				waveLength1 = Integer.toString(mWaves.get(i).gLength);
				waveAddress1 = mWaves.get(i).gAddress;
				break;
			case 2:
				waveLength2 = Integer.toString(mWaves.get(i).gLength);
				waveAddress2 = mWaves.get(i).gAddress;
				break;
			case 3:
				waveLength3 = Integer.toString(mWaves.get(i).gLength);
				waveAddress3 = mWaves.get(i).gAddress;
				break;
			default:
				break;
			}
		}
		return DataUtil.convertHEXString2bytes(waveLength0 + waveLength1 + waveLength2 + waveLength3 + waveAddress0 + waveAddress1 + waveAddress2
				+ waveAddress3);
	}

	public void startRequest() {

		// A second call while running neither resends the write command nor resets any state.
		if (!isRunning) {
			isRunning = true;
			setUartSendTime();
		}
	}

	public void stopRequest()  {

		 // Always clears isRunning, which ends drawCurves rescheduling and makes mRequestHandler
		 // ignore later replies; unregistering happens only while the connection is up.
		 isRunning = false;
		if (mBluetoothService != null && mBluetoothService.isConnected()) {
			if (mRequestWaveCommand != null) {
				mBluetoothService.unRegisterBroadcastData(mRequestWaveCommand);

			}
		}
	}

	public void dismissDialog() {
		// Closes both the progress dialog and the last alert dialog; used after each file
		// operation and selection.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	/**
	 * 上传当前文件到网络
	 */
	@SuppressWarnings("deprecation")
	private void uploadCurrentFile() {
		if (!NetUtils.isNetAvailible(this)) {
			displayToast(getString(R.string.osc_net_unavaliable));
			return;
		}

		String currentFile = tvFileName.getText().toString();
		// An empty label always returns here: with a holder size of at most 1 the user is told to
		// open a file, otherwise to save first, since only a saved or opened file sets the label.
		if (StringUtils.isEmpty(currentFile) && mCurvesHolder.size() <= 1) {
			displayToast(getString(R.string.osc_open_file_first));
			return;
		} else if (StringUtils.isEmpty(currentFile) && mCurvesHolder.size() >= 1) {
			displayToast(getString(R.string.osc_save_file_first));
			return;
		}

		// The upload sends the file on disk named by the label, not the in-memory curves.
		String filePath = FilePath.SDCARD + "/电梯专家/CurveWave/" + currentFile;
		if (!FileUtils.isFileExist(filePath)) {
			displayToast(getString(R.string.osc_file_not_exist));
			return;
		}
		showDialog(DIALOG_UPLOADING_FILE);

		// Form fields are a fixed type code, the Android ID as deviceId and the file itself, sent
		// by AQuery to dataUpload.action under the base URL from resources.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("type", "6");
		params.put("deviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
		params.put("file", new File(FilePath.SDCARD + "/电梯专家/CurveWave/" + currentFile));
		System.out.println(getString(R.string.web_url) + "dataUpload.action");
		aq.ajax(getString(R.string.web_url) + "dataUpload.action", params, JSONObject.class, new AjaxCallback<JSONObject>() {

			public void callback(String url, JSONObject json, AjaxStatus status) {
				try {
					if (json != null) {
						// Any returned JSON has its msg shown; a missing msg key throws
						// JSONException, which is only logged.
						String msg = json.get("msg").toString();
						displayToast(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				dismissDialog();

				// Success is reported only for a JSON body with HTTP 200, after the dialog has
				// closed.
				if (json != null && status.getCode() == 200) {
					displayToast(getString(R.string.osc_file_upload_success));
				}
			};
		});
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation; only Yes stops requests and then leaves through the
		// superclass.
		ESDialog dlg = new ESDialog(this);
		dlg.setTitle(R.string.datarecorder_tip);
		dlg.setMessage(R.string.datarecorder_sure_to_exit);
		dlg.setPositiveButton(R.string.datarecorder_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				stopRequest();
				Osc.super.onBackPressed();
			}
		});
		dlg.setNegativeButton(R.string.datarecorder_no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dlg.show();
	}

	@Override
	public void onExit(final Runnable runable) {
		// Same confirmation as back; on Yes requests stop and the supplied runnable runs on the UI
		// thread.
		ESDialog dlg = new ESDialog(this);
		dlg.setTitle(R.string.datarecorder_tip);
		dlg.setMessage(R.string.datarecorder_sure_to_exit);
		dlg.setPositiveButton(R.string.datarecorder_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				stopRequest();

				runOnUiThread(runable);
			}
		});
		dlg.setNegativeButton(R.string.datarecorder_no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dlg.show();
	}
}
