/*
 * Exercises the IBL6 fault analysis and the three debug tools against the Board. Each test first
 * connects like a technician: openGroup installs the Board, starts the Bluetooth service and
 * connects the activity group. cell then clicks a grid cell and answers any password prompt. Tests
 * preset Board registers or memory, drive the activities through clicks, and read results from
 * views or private fields via ReflectionHelpers. Uploads go to a WebServer whose chat.uploads map
 * the tests inspect. Because the Board answers on its own threads, the idle, waitFor and
 * waitRunning helpers interleave wall-clock sleeps with looper runs.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.error.ErrorListActivity;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.DebugToolkit;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.datarecorder.DataRecordItem;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.datarecorder.DataRecoderService;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.datarecorder.DataRecorderActivity;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.osc.CurvesHolder;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.osc.Osc;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.terminalmonitor.TerminalMonitor;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorDetailActivity;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.erroranalysis.ErrorInfoActivity;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.FilePath;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;
import com.talnoria.expertsystem.mobile.host.Board;
import com.talnoria.expertsystem.mobile.host.Host;
import com.talnoria.expertsystem.mobile.host.WebServer;

import org.achartengine.GraphicalView;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

/**
 * The IBL6 grid's fault analysis and debug toolkit (oscilloscope, data recorder, terminal monitor),
 * against the board stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Ibl6ToolsTest {

	/**
	 * Created only in openGroup, so it stays null in a test that never connects; tearDown checks
	 * for that.
	 */
	private Board board;
	private BluetoothService service;
	/**
	 * Returned by Host.connect; current() reads the activity it is showing.
	 */
	private ExpertSystemMobileActivityGroup group;

	@Before
	public void setUp() {
		// Mounted storage and the write permission let the oscilloscope and recorder write their
		// files under FilePath.SDCARD.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() throws Exception {
		if (service != null) {
			service.disconnect();
		}
		// a phone starts the next run in a fresh process: no service is left in the group's static
		ReflectionHelpers.setStaticField(ExpertSystemMobileActivityGroup.class, "mBluetoothService", null);
		if (board != null) {
			board.close();
		}
	}

	@Test
	public void toolkitMenuOpensItsThreeToolsAndBackReturnsToIt() throws Exception {
		Activity menu = toolkit();
		Class<?>[] tools = {Osc.class, DataRecorderActivity.class, TerminalMonitor.class};
		// Row i of the menu must open tools[i], and back must return to the menu each time.
		for (int i = 0; i < tools.length; i++) {
			((ListView) menu.findViewById(R.id.errorListView)).performItemClick(null, i, i);
			idle(200);
			assertEquals(tools[i], current().getClass());
			current().onBackPressed();
			Dialog exit = ShadowDialog.getLatestDialog();
			// Only an ESDialog that is still showing is confirmed, since some tools go back
			// without asking.
			if (exit instanceof ESDialog && exit.isShowing()) { // the tools ask before leaving
				((ESDialog) exit).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			idle(200);
			assertEquals(DebugToolkit.class, current().getClass());
		}
	}

	@Test
	public void oscilloscopeRecordsZoomsSavesOpensAndUploads() throws Exception {
		WebServer server = WebServer.start();
		// Row 0 of the toolkit menu is the oscilloscope.
		Osc osc = (Osc) tool(0);
		// curves 1, 2, 3 (2 bytes each) and 5 (4 bytes, 3 decimals): 500, -100, 0, 12.345
		board.curve = new byte[] {(byte) 0xF4, 0x01, (byte) 0x9C, (byte) 0xFF, 0, 0, 0x39, 0x30, 0, 0, 0};
		osc.findViewById(R.id.btn_osc_start).performClick();
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		// Picks list rows 0, 1, 2 and 4 and then row 3; the fifth pick exceeds the four-curve
		// limit and raises the toast checked below.
		for (int curve : new int[] {0, 1, 2, 4, 3}) {
			pick.getListView().performItemClick(null, curve, curve);
		}
		assertEquals(osc.getString(R.string.osc_max_four_curve), ShadowToast.getTextOfLatestToast());
		pick = ShadowAlertDialog.getLatestAlertDialog(); // shown again without the fifth
		pick.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The chart view is the first child of the oscilloscope layout; its renderer is read after
		// sampling stops.
		GraphicalView chart = (GraphicalView) ((FrameLayout) osc.findViewById(R.id.osc_layout)).getChildAt(0);
		// At least three points on the first curve means several sampling replies have arrived.
		waitFor(() -> points(osc) >= 3); // the sampling request is sent every 2 s
		osc.findViewById(R.id.btn_osc_stop).performClick();
		// Running past the 2 s request interval lets any pending request finish before Start
		// reappears.
		ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, osc.findViewById(R.id.btn_osc_start).getVisibility());

		XYMultipleSeriesRenderer renderer = chart.getChart().getRenderer();
		double span = renderer.getXAxisMax() - renderer.getXAxisMin();
		osc.findViewById(R.id.btn_osc_zoom_out).performClick();
		// Zoom-out narrows the X span, as this assertion shows.
		assertTrue(renderer.getXAxisMax() - renderer.getXAxisMin() < span);
		osc.findViewById(R.id.btn_osc_lock).performClick();
		assertEquals(osc.getString(R.string.osc_touch_for_detail), ShadowToast.getTextOfLatestToast());
		assertFalse(renderer.isZoomEnabled());

		File saved = new File(FilePath.SDCARD + "/电梯专家/CurveWave/run1.zip");
		// Removing an older run1.zip ensures the zip read below is the one this save writes.
		saved.delete();
		osc.findViewById(R.id.btn_osc_save_file).performClick();
		Dialog save = ShadowDialog.getLatestDialog();
		((EditText) save.findViewById(R.id.save_file_name)).setText("run1");
		save.findViewById(R.id.btn_save_file_save).performClick();
		waitFor(() -> "run1.zip".equals(text(osc, R.id.file_name)));
		try (ZipFile zip = new ZipFile(saved)) {
			String data = new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes(), "UTF-8");
			// Curves are separated by "_": segment 0 is curve 1, 1 is curve 2 and 3 is curve 5
			// (the fourth picked). Each segment starts with 0.0 and then two sampled values.
			assertTrue(data, data.startsWith("0.0,500.0,500.0"));
			assertTrue(data, data.split("_")[1].startsWith("0.0,-100.0,-100.0"));
			assertTrue(data, data.split("_")[3].startsWith("0.0,12.345,12.345"));
		}

		osc.findViewById(R.id.btn_osc_open_file).performClick();
		ListView files = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// Assumes the file dialog lists rows in the order File.list returns them.
		int row = Arrays.asList(new File(saved.getParent()).list()).indexOf("run1.zip");
		// Hands the adapter's real row view to the click, so the listener sees a populated view.
		files.performItemClick(files.getAdapter().getView(row, null, files), row, row);
		waitFor(() -> !((ProgressDialog) ReflectionHelpers.getField(osc, "mProgressDialog")).isShowing());
		// Point 2 of curve index 3 holds 12.345 again, so reopening restored the saved curve 5.
		assertEquals(12.345, ((CurvesHolder) ReflectionHelpers.getField(osc, "mCurvesHolder")).getCurves(3, false).getY(2), 1e-9);
		assertEquals("run1.zip", text(osc, R.id.file_name));

		osc.findViewById(R.id.btn_osc_upload_file).performClick();
		waitFor(() -> !server.chat.uploads.isEmpty());
		// Upload type 6 marks an oscilloscope file; the uploaded bytes must equal the zip on disk.
		assertEquals("6", server.chat.uploads.get("1").get("type"));
		assertArrayEquals(Files.readAllBytes(saved.toPath()), (byte[]) server.chat.uploads.get("1").get("file"));
		waitFor(() -> osc.getString(R.string.osc_file_upload_success).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void dataRecorderRecordsStopsOpensSeeksPlaysAndUploads() throws Exception {
		WebServer server = WebServer.start();
		DataRecorderActivity recorder = (DataRecorderActivity) tool(1);
		// 0xE000 through 0xE081 are the 130 status bytes (0x82 = 130) that each recorded frame
		// copies.
		board.memory[0xE003] = 0x01; // X00 (INS) on
		board.memory[0xE081] = 0x7E; // the last of the 130 status bytes
		recorder.findViewById(R.id.seekbar_rec).performClick();
		confirm(); // what recording does
		confirm(); // where the file goes
		File file = new File(FilePath.SDCARD + "/电梯专家/DataPlayer/" + text(recorder, R.id.data_player_current_file));
		// Recording sets bit 1 (0x2) of the word at 0xA0BC; one 192-byte frame on disk shows that
		// writing has begun.
		waitFor(() -> (board.get(0xA0BC, 4) & 0x2) != 0 && file.length() >= 192); // F4-07 bit 1 set
		// Changed after the first frame, so early and late frames differ for the seek checks
		// below.
		board.memory[0xE003] = 0x02; // X01 (INS UP) on
		waitFor(() -> file.length() >= 3 * 192);
		recorder.findViewById(R.id.seekbar_stoprec).performClick();
		waitFor(() -> (board.get(0xA0BC, 4) & 0x2) == 0);
		byte[] recorded = Files.readAllBytes(file.toPath());
		int frames = recorded.length / 192;
		assertEquals(0, recorded.length % 192);
		// Bytes 42 up to 172 of a frame, 130 in all, hold the status bytes. The last frame,
		// recorded after the change, must match memory now.
		assertArrayEquals(Arrays.copyOfRange(board.memory, 0xE000, 0xE082), Arrays.copyOfRange(recorded,
				(frames - 1) * 192 + 42, (frames - 1) * 192 + 172));

		recorder.findViewById(R.id.seekbar_open).performClick();
		ListView files = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		int row = Arrays.asList(file.getParentFile().list()).indexOf(file.getName());
		files.performItemClick(files.getAdapter().getView(row, null, files), row, row);
		ShadowLooper.idleMainLooper();
		SeekBar bar = recorder.findViewById(R.id.setting_max_time_wiget);
		// The seek bar has one step per recorded frame.
		assertEquals(frames, bar.getMax());
		GridView grid = recorder.findViewById(R.id.GridView1);
		bar.setProgress(frames - 1);
		// At the last frame only X01 is on, so grid item 1 (X00) is inactive and item 2 (X01) is
		// active. At frame 0, item 1 is active.
		assertFalse(((DataRecordItem) grid.getItemAtPosition(1)).isActive());
		assertTrue(((DataRecordItem) grid.getItemAtPosition(2)).isActive());
		bar.setProgress(0);
		assertTrue(((DataRecordItem) grid.getItemAtPosition(1)).isActive());
		// The time label at frame 0 begins with bytes 18 and 20 of the first frame, joined by
		// colons.
		assertTrue(text(recorder, R.id.data_player_current_time).startsWith(recorded[18] + ":" + recorded[20] + ":"));
		recorder.findViewById(R.id.seekbar_play).performClick();
		// 700 ms of playback advances exactly one frame.
		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
		assertEquals(1, bar.getProgress());
		recorder.findViewById(R.id.seekbar_stopplay).performClick();

		recorder.findViewById(R.id.seekbar_upload).performClick();
		waitFor(() -> !server.chat.uploads.isEmpty());
		// Upload type 7 marks a recorder file; its bytes must equal the file read above.
		assertEquals("7", server.chat.uploads.get("1").get("type"));
		assertArrayEquals(recorded, (byte[]) server.chat.uploads.get("1").get("file"));
	}

	@Test
	public void terminalMonitorShowsInputsCarInputsAndOutputsLive() throws Exception {
		Activity monitor = tool(2);
		// Bits 1 and 2 set, so X01 and X02 are normally closed.
		board.set(0xA08C, 0x6, 4); // X01 and X02 normally closed
		board.set(0xC000, 0x5, 4); // X00 and X02 on
		board.set(0xC008, 0x2, 4); // C01 on
		board.set(0xC004, 0x1, 4); // Y00 on
		ListView list = monitor.findViewById(R.id.lv_terminal);
		// The monitor refreshes on a timer, so waitRunning advances the looper clock in step with
		// the wall clock.
		waitRunning(() -> "ON".equals(row(list, 0, R.id.tv_value))); // read once a second
		// Valid is the raw state flipped by the normally-closed flag. X00 on and open gives Valid,
		// X01 off and closed gives Valid, and X02 on and closed gives Invalid.
		assertEquals("X00 ON Valid", row(list, 0, R.id.tv_number) + " ON " + row(list, 0, R.id.tv_text));
		assertEquals("OFF Valid", row(list, 1, R.id.tv_value) + " " + row(list, 1, R.id.tv_text));
		assertEquals("ON Invalid", row(list, 2, R.id.tv_value) + " " + row(list, 2, R.id.tv_text));
		board.set(0xC000, 0x4, 4); // X00 goes off
		waitRunning(() -> "OFF".equals(row(list, 0, R.id.tv_value)));
		// Switches the list to car inputs; 0xC008 = 0x2 has bit 1 set, so C01 in row 1 shows ON.
		monitor.findViewById(R.id.btn_tm_car_input).performClick();
		assertEquals("C01 ON", row(list, 1, R.id.tv_number) + " " + row(list, 1, R.id.tv_value));
		monitor.findViewById(R.id.btn_tm_board_output).performClick();
		assertEquals("Y00 ON", row(list, 0, R.id.tv_number) + " " + row(list, 0, R.id.tv_value));
		// Output rows carry no Valid or Invalid text.
		assertEquals("", row(list, 0, R.id.tv_text));
	}

	@Test
	public void faultListOpensTheFaultsDetailAndItsRecord() throws Exception {
		openGroup();
		Activity detail = openEr2Detail();
		detail.findViewById(R.id.tv_code).performClick();
		// The code click starts ErrorInfoActivity outside the group, so the captured intent is
		// used to build it here.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity info = Robolectric.buildActivity(ErrorInfoActivity.class, next).setup().get();
		assertEquals("2", text(info, R.id.tv_code));
		assertEquals("Check safety chain switches and wiring in the pit and machine room", text(info, R.id.common_solution));
		assertEquals(32, ((ListView) info.findViewById(R.id.ts_detailed_information_list)).getCount());
	}

	@Test
	public void faultAnalysisRunsTheFaultsConditionShowsAndUploadsIt() throws Exception {
		WebServer server = WebServer.start();
		openGroup();
		for (int record = 2; record <= 4; record++) { // fault moment and the two after it
			/**
			 * Records 2 to 4 start at 64, 96 and 128. Byte 1 = 0x60 sets bits 5 and 6, i.e. inputs
			 * 8+5 = 13 and 8+6 = 14. Byte 3 = 0x20 sets bit 5, i.e. input 24+5 = 29.
			 */
			int a = 32 * record; // logic table of fault 1 at 0x0000, 32-byte records
			board.memory[a + 1] = 0x60; // inputs 13 and 14
			board.memory[a + 3] = 0x20; // input 29
		}
		// Record 1, at offset 32, supplies the run state that the meaning text reports.
		board.memory[32 + 5] = 0x10; // just before the fault: running up
		board.memory[32 + 6] = 6; // constant speed
		board.memory[32 + 7] = 5; // floor 5
		// A 2-byte speed of 150, shown below as 1.5 m/s.
		board.set(32 + 10, 150, 2); // 1.5 m/s
		board.memory[32 + 22] = 3; // normal run
		Activity detail = openEr2Detail();
		detail.findViewById(R.id.btn_analysis).performClick();
		waitFor(() -> detail.findViewById(R.id.common_result).getVisibility() == View.VISIBLE);
		// The causes are numbered and joined by line breaks, followed by three line breaks and the
		// restart note.
		assertEquals("1." + detail.getString(R.string.error_analysis_er2_3) + "\n2." + detail.getString(R.string.error_analysis_er2_7)
				+ "\n\n\n" + detail.getString(R.string.ea_error_cant_recover_restart), text(detail, R.id.common_result));
		assertEquals("The fault occurred in normal mode with the car at floor 5, direction: up, stage: constant speed,"
				+ " feedback speed (m/s): 1.5", text(detail, R.id.analysis_error_meaning_content));

		detail.findViewById(R.id.btn_upload).performClick();
		waitFor(() -> !server.chat.uploads.isEmpty());
		assertEquals("100", server.chat.uploads.get("1").get("type"));
		String hex = new String((byte[]) server.chat.uploads.get("1").get("file"), "UTF-8").replace("\n", "");
		// After removing line breaks, 640 hex characters are 320 bytes, i.e. ten 32-byte records.
		// They start with the five records 0 to 4 written above.
		assertEquals(640, hex.length());
		waitFor(() -> detail.getString(R.string.ea_upload_success).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(hex.startsWith(DataUtil.convertBytes2HEXString(Arrays.copyOfRange(board.memory, 0, 160))));

	}

	// ---- helpers ----

	/** An ER2 fault record on the board; IBL6 cell 9 lists it and its row opens the fault's detail. */
	private Activity openEr2Detail() throws Exception {
		// A 16-byte fault record at 0xF000 whose first byte is the fault code 2.
		System.arraycopy(new byte[] {2, 0x45, 0x24, 0x03, 0x15, 0x10, 0x20, 0x30, 0, (byte) 150, 0, 0, 1, 0, 0, 0},
				0, board.memory, 0xF000, 16); // ER2 at floor 5, up
		Activity list = cell(9, ErrorListActivity.class);
		// The list shows a wait dialog while it reads the records; once it closes, the row count
		// is final.
		waitFor(() -> !((Dialog) ReflectionHelpers.getField(list, "dialogImageWaiting")).isShowing()); // all 30 read
		ListView rows = list.findViewById(R.id.trouble_list);
		// Exactly one row shows, the ER2 record written above.
		assertEquals(1, rows.getCount());
		rows.performItemClick(null, 0, 0);
		idle(200);
		Activity detail = current();
		assertEquals(ErrorDetailActivity.class, detail.getClass());
		assertEquals("Safety circuit open during run", text(detail, R.id.trouble_code_meaning));
		return detail;
	}

	private static String row(ListView list, int position, int id) {
		// Builds the row view from the adapter, so rows can be read without being laid out on
		// screen.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static void confirm() {
		((ESDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Points of the oscilloscope's first curve. */
	private static int points(Osc osc) {
		// Curve index 0 is the first picked curve; its point count shows how many samples have
		// arrived.
		return ((CurvesHolder) ReflectionHelpers.getField(osc, "mCurvesHolder")).getCurves(0, false).getItemCount();
	}

	/** Connects to the board the way a technician does and opens the debug toolkit (IBL6 cell 10). */
	private Activity toolkit() throws Exception {
		openGroup();
		return cell(10, DebugToolkit.class);
	}

	private void openGroup() throws Exception {
		board = new Board().install();
		// Written before connecting, so the group reads these versions while it connects.
		board.set(0xC038, 1011237150L, 4); // logic software version: MU_V6 pattern, IBL6 grid enabled
		board.set(0x6030, 1021237150L, 4); // drive software version
		service = Host.startBluetoothService();
		Application app = RuntimeEnvironment.getApplication(); // the recorder binds its data service
		// Maps binds to DataRecoderService onto a binder from a Robolectric-built service, so the
		// recorder's bind succeeds.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DataRecoderService.class),
				new ComponentName(app, DataRecoderService.class),
				Robolectric.setupService(DataRecoderService.class).onBind(new Intent()));
		// Waits up to 5000 for the group.
		group = Host.connect(5000).get();
		// A customer number of at least 0 marks the end of the connect reads that the grid relies
		// on.
		waitFor(() -> Definition.customerNumber >= 0);
		ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS); // the Parameter tab's delayed grid update
		// The tools save under this directory, so it must exist.
		new File(FilePath.SDCARD).mkdirs();
	}

	/** Opens a tool of the toolkit menu. */
	private Activity tool(int row) throws Exception {
		((ListView) toolkit().findViewById(R.id.errorListView)).performItemClick(null, row, row);
		idle(200);
		return current();
	}

	/** Clicks an IBL6 grid cell, answering the password prompt if one comes. */
	private Activity cell(int position, Class<?> expected) throws Exception {
		((GridView) current().findViewById(R.id.gridview)).performItemClick(null, position, position);
		// Leaves time for a password prompt to appear before it is checked for.
		idle(300);
		Dialog password = ShadowDialog.getLatestDialog();
		// Only an ESDialog whose view is an EditText counts as a password prompt; other dialogs
		// are left alone.
		if (password instanceof ESDialog && password.isShowing() && ((ESDialog) password).getView() instanceof EditText) {
			((EditText) ((ESDialog) password).getView()).setText("88888888");
			((ESDialog) password).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// The click may start the activity later, so this waits for the expected class instead of
		// reading current() at once.
		waitFor(() -> expected.isInstance(current()));
		return current();
	}

	private Activity current() {
		// Tools and detail screens open inside the group, so the group's current activity is the
		// one on screen.
		return group.getLocalActivityManager().getCurrentActivity();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Idles the main looper for ms of wall time. Each idle with a spinning wait dialog on screen
	 * moves the clock on by an animation frame (16 ms), so the steps are long: the clock must not
	 * outrun the board's replies (they time out after 500 ms) nor bring the group's status poll
	 * (every 1000 ms) into a long read series.
	 */
	private static void idle(long ms) throws InterruptedException {
		// Each pass runs the looper once and then sleeps 100 ms, so the Board's threads can answer
		// between runs.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
	}

	/** Lets the clock run with the wall clock until the condition holds; 20 s at most. */
	private static void waitRunning(BooleanSupplier condition) throws InterruptedException {
		// Each pass sleeps 20 ms and advances the looper clock by the same 20 ms, so timers in the
		// activity fire at their real pace.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Idles (as above) until the condition holds; 20 s at most (the machine may be loaded). */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		// On timeout, the failure message carries the latest toast, which often tells why the
		// condition did not hold.
		assertTrue("last toast: " + ShadowToast.getTextOfLatestToast(), condition.getAsBoolean());
	}
}
