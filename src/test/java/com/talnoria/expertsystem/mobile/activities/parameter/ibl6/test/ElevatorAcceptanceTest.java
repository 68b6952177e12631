/*
 * Acceptance tests that drive the elevator test list and its item screens end to end against a
 * Board installed in setUp. Each test sets the board's registers, status bytes and diagnosis
 * replies before it opens a screen. openList connects through Host, opens grid cell 1 with a
 * password and returns the list; openItem builds on it to open one item for the record "Lift A",
 * and save leaves that screen, confirms and reads back the .rst record it wrote. The board answers
 * on other threads, while Robolectric's main looper only advances when told, so runUntil, waitFor
 * and idle alternate looper idling with short sleeps. The record folder and several static fields
 * outlive a single test, so setUp and tearDown reset them.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.parameter.ParameterActivity;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.ElevatorTestActivity;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.FilePath;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;
import com.talnoria.expertsystem.mobile.host.Board;
import com.talnoria.expertsystem.mobile.host.Host;
import com.talnoria.expertsystem.mobile.service.NetworkChangeService;

import org.achartengine.GraphicalActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The elevator acceptance tests of the IBL6 grid (cell 1), reached as a technician does: the
 * group connected to the board stand-in, the grid, the password, the elevator record, an item.
 */
@RunWith(RobolectricTestRunner.class)
public class ElevatorAcceptanceTest {

	/**
	 * Created and installed fresh in each setUp and closed in tearDown; tests shape its registers
	 * through set, its status bytes and its keyed diagnosis replies before any screen reads them.
	 */
	private Board board;
	/**
	 * Set by openList only, so tearDown disconnects it just when a test got that far.
	 */
	private BluetoothService service;
	/**
	 * The group returned by Host.connect; current() reads the shown screen from its local activity
	 * manager, so it is usable only after openList.
	 */
	private ExpertSystemMobileActivityGroup group;

	@Before
	public void setUp() throws Exception {
		File records = new File(FilePath.SDCARD + "/电梯专家"); // the sdcard folder outlives a test
		if (records.exists()) {
			try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(records.toPath())) {
				// Reverse order puts every walked path before the folder that holds it, because
				// File.delete cannot remove a directory that still has entries.
				paths.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
		// These statics would otherwise carry over from an earlier test: the parameter group
		// position and the picked elevator name are reset so the list opens with no record chosen.
		ParameterActivity.mGroupPosition = 0;
		ReflectionHelpers.setStaticField(ElevatorTestActivity.class, "CURRENT_ELEVATOR_NAME", "");
		board = new Board().install();
		board.set(Board.TWO_DOOR_MODE, 1, 1);
		board.status[3] = 0x40; // inspection, door locked
		board.status[4] = 0x01;
	}

	@After
	public void tearDown() throws Exception {
		if (service != null) {
			service.disconnect();
		}
		// Clears the group's static service so the next test's connect does not find the one just
		// disconnected.
		ReflectionHelpers.setStaticField(ExpertSystemMobileActivityGroup.class, "mBluetoothService", null);
		board.close();
	}

	@Test
	public void recordIsCreatedPickedAndShowsEachItemsMark() throws Exception {
		// Sets the second-door setting from setUp back to 0, which is what makes item 1 refused at
		// the end of this test.
		board.set(Board.TWO_DOOR_MODE, 0, 1);
		ElevatorTestActivity list = openList();
		list.findViewById(R.id.et_input).performClick();
		ESDialog dialog = (ESDialog) ShadowDialog.getLatestDialog();
		((EditText) ((ViewGroup) dialog.getView()).getChildAt(0)).setText("Lift A");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the name dialog creates the record's folder; the two .rst files written next
		// give item 0 a pass and item 2 a fail, and item 3 gets no file.
		File dir = new File(FilePath.SDCARD + "/电梯专家/elevatorTest/Lift A/");
		assertTrue(dir.isDirectory());
		Files.write(new File(dir, string(R.string.test_dta) + ".rst").toPath(), "pass_ok".getBytes());
		Files.write(new File(dir, string(R.string.test_srta) + ".rst").toPath(), "unpass_stuck".getBytes());

		list.findViewById(R.id.et_input).performClick(); // pick it from the list of records
		// The record picker's ListView is the first child of the dialog view's second child;
		// position 0 is the only record, Lift A.
		ListView records = (ListView) ((ViewGroup) ((ViewGroup) ((ViewGroup) ((ESDialog) ShadowDialog
				.getLatestDialog()).getView()).getChildAt(1))).getChildAt(0);
		records.performItemClick(null, 0, 0);
		ListView items = list.findViewById(R.id.lv_item);
		assertEquals(R.drawable.test_pass, mark(items, 0));
		assertEquals(R.drawable.test_unpass, mark(items, 2));
		// Item 3 has no .rst file, so its status icon has no background, which mark reports as 0.
		assertEquals(0, mark(items, 3));

		idle(1000); // the second door setting (0xA06B) reads 0: item 1 is refused
		items.performItemClick(null, 1, 1);
		assertEquals(string(R.string.test_bfa_d2ta_no_door2), ShadowToast.getTextOfLatestToast());
		// The refusal keeps the list on screen instead of opening the item.
		assertTrue(list == current());
	}

	@Test
	public void doorTestShowsTheDiagnosisTextAndSavesAPass() throws Exception {
		board.diagnosis.put(1, new byte[] {1, 2, 0x12, 0, 0, 0, 0, 0, 0, 0, 0, 1, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		// Item 0 of the list is the door test; save below reads the record stored under the same
		// index.
		Activity door = openItem(0);
		door.findViewById(R.id.btn_start).performClick();
		waitFor("finished", () -> text(door, R.id.ssd_troubles).contains(string(R.string.ssd_txt_detecting_finish)));
		assertTrue(text(door, R.id.ssd_troubles).contains("Door opened and closed to both limits"));
		// Leaving the screen after a finished run must write a record whose text starts with
		// pass_.
		assertTrue(save(door, 0).startsWith("pass_"));
	}

	@Test
	public void secondDoorFaultIsSavedAsNotPassed() throws Exception {
		assertTrue(door2Record(1, R.string.test_bfa_d2ta_errinfo).startsWith("unpass_"));
	}

	@Test
	public void secondDoorLightCurtainFaultIsSavedAsNotPassed() throws Exception {
		assertTrue(door2Record(2, R.string.selfdiagnosis_light_curtain_exception).startsWith("unpass_"));
	}

	/** Door 2's test, a passing step then the final reply with the fault code; the record it saves. */
	private String door2Record(int fault, int text) throws Exception {
		// The fault argument goes into the final reply's fault byte, so 1 and 2 lead to the two
		// different error texts the callers wait for before saving.
		board.diagnosis.put(2, new byte[] {2, 2, 0x12, 0, 0, 0, 0, 0, 0, 0, 0, 2, 3, (byte) fault, 0, 0, 0, 0, 0, 0, 0, 0});
		Activity door2 = openItem(1);
		door2.findViewById(R.id.btn_start).performClick();
		waitFor("finished", () -> text(door2, R.id.ssd_troubles).contains(string(text)));
		return save(door2, 1);
	}

	@Test
	public void slowRunChecksThePositionThenPassesBothDirections() throws Exception {
		board.set(0xFE84, 100, 2); // down slowdown 1.00 m
		board.set(0xFE88, 1000, 2); // up slowdown 10.00 m
		// POSITION 500 is 5.00 m, between the down slowdown at 1.00 m and the up slowdown at 10.00
		// m, which the item checks before it runs.
		board.set(Board.POSITION, 500, 2);
		board.diagnosis.put(3, new byte[] {3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				3, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0});
		Activity slow = openItem(2);
		slow.findViewById(R.id.btn_start).performClick();
		waitFor("finished", () -> text(slow, R.id.ssd_troubles).contains(string(R.string.ssd_txt_detecting_finish)));
		// The up direction's text confirms that both directions ran, not only the first.
		assertTrue(text(slow, R.id.ssd_troubles).contains(string(R.string.test_srta_lift_up)));
		assertTrue(save(slow, 2).startsWith("pass_"));
	}

	@Test
	public void hoistwaySwitchesAreCheckedAgainstTheFloorLevels() throws Exception {
		board.set(0xA028, 175, 2); // 1.75 m/s: no forced slowdown switches
		board.set(Board.TOTAL_FLOOR, 3, 1);
		// Values are in centimetres and each is written as 4 bytes, so the six switches fill
		// 0xC100 to 0xC114.
		long[] switches = {50, 750, 250, 0, 650, 0}; // bottom/top limit, down/up slowdown 1 and 2
		for (int i = 0; i < switches.length; i++) {
			board.set(0xC100 + 4 * i, switches[i], 4);
		}
		// Floors 1 to 3 sit at 100, 400 and 700 cm, four bytes apart from FLOOR_LEVELS.
		for (int floor = 1; floor <= 3; floor++) {
			board.set(Board.FLOOR_LEVELS + 4 * (floor - 1), 100 + 300 * (floor - 1), 4);
		}
		Activity hoistway = openItem(3);
		hoistway.findViewById(R.id.btn_start).performClick();
		waitFor("checked", () -> text(hoistway, R.id.tv_info).contains(string(R.string.test_hsa_xdz_pos)));
		// The expected 7.5m is the second switch value, 750 cm, shown in metres.
		assertTrue(text(hoistway, R.id.tv_info).contains(string(R.string.test_hsa_ssw_pos) + "7.5m"));
		assertTrue(save(hoistway, 3).startsWith("pass_"));
	}

	@Test
	public void brakingForceTakesTheSettingsAndPassesWhenTheBrakeHolds() throws Exception {
		board.set(0x6030, 10017118, 4);
		board.set(0x81CC, 45, 2);
		board.set(0x81CE, 100, 2);
		board.set(0x60CE, 7, 2);
		board.selfTest(0xA0BC, 30, 0x60CE, 0, 150); // F4-07-30 rising starts the brake test
		Activity brake = openItem(4);
		ESDialog settings = form();
		((EditText) ((ViewGroup) settings.getView()).getChildAt(2)).setText("48");
		// Confirming the form writes its fields to the board; the third field reaches 0x81CC,
		// which goes from the 45 set above to 48.
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("written", () -> board.get(0x81CC, 2) == 48);
		brake.findViewById(R.id.btn_start).performClick();
		runUntil(() -> text(brake, R.id.tv_info).contains(string(R.string.test_bfa_nomal)), null);
		assertTrue(save(brake, 4).startsWith("pass_"));
		// Once the result is saved, bit 27 of 0xA0BC must be cleared again, unlike the next test
		// where the screen is left before Start.
		waitFor("F4-07-27 back off", () -> (board.get(0xA0BC, 4) & 1L << 27) == 0);
	}

	@Test
	public void brakingForceLeftBeforeStartKeepsF40727On() throws Exception {
		board.set(0x6030, 10017118, 4);
		// Bit 27 is already set before the screen opens.
		board.set(0xA0BC, 1L << 27, 4);
		Activity brake = openItem(4);
		form();
		// Leaving at the settings form, before Start, must leave bit 27 as it was.
		brake.onBackPressed();
		idle(1500);
		assertTrue("F4-07-27 still on", (board.get(0xA0BC, 4) & 1L << 27) != 0);
	}

	@Test
	public void fastRunReportsTheLevellingErrors() throws Exception {
		board.diagnosis.put(4, new byte[] {4, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 0, 0, 30, 0, 20, 0, 10, 0, 5,
				4, 5, 0, 0x10, 0x27, 0, 0, 0x20, 0x4E, 0, 0});
		// Item 8 is the fast run; 30cm must appear among the levelling errors it reports from the
		// reply bytes.
		Activity fast = openItem(8);
		fast.findViewById(R.id.btn_start).performClick();
		waitFor("finished", () -> text(fast, R.id.ssd_troubles).contains(string(R.string.ssd_txt_detecting_finish)));
		assertTrue(text(fast, R.id.ssd_troubles).contains("30cm"));
		assertTrue(save(fast, 8).startsWith("pass_"));
	}

	@Test
	public void guideRailRunsDownAndUpThenShowsTheClearanceAndChart() throws Exception {
		Activity rail = openItem(5);
		// hoistway() is called after the screen opens and returns only once the app reads floor 2,
		// so the run starts from the top.
		hoistway();
		rail.findViewById(R.id.btn_start).performClick();
		runUntil(() -> text(rail, R.id.tv_info).contains(string(R.string.test_lea_result)), null);
		assertTrue(text(rail, R.id.tv_info).contains(string(R.string.test_lea_result) + "0.0%"));
		// The run writes calculated.csv into the record folder and starts the chart screen through
		// the application, which the next lines read back.
		assertTrue(new File(dir(), "calculated.csv").length() > 0);
		Intent chart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(GraphicalActivity.class.getName(), chart.getComponent().getClassName());
		assertTrue(save(rail, 5).startsWith("pass_"));
	}

	@Test
	public void balanceChainRunsDownAndUpThenReportsTheDifference() throws Exception {
		Activity chain = openItem(6);
		hoistway();
		chain.findViewById(R.id.btn_start).performClick();
		runUntil(() -> text(chain, R.id.tv_info).contains(string(R.string.test_bca_result)), null);
		assertTrue(text(chain, R.id.tv_info).contains(string(R.string.test_bca_result) + "0.0%"));
		assertTrue(save(chain, 6).startsWith("pass_"));
	}

	@Test
	public void balanceCoefficientRunsFullAndEmptyAndComputesTheResult() throws Exception {
		board.status[3] = 0x43; // automatic, door locked
		board.set(0xA094, 0x03, 1); // floors 1 and 2 may be stopped at
		board.set(0xC104, 250, 4); // U0-01: the window is at mid-hoistway, 1.25 m
		Activity balance = openItem(7);
		hoistway();
		balance.findViewById(R.id.btn_start).performClick();
		ESDialog load = form();
		((EditText) ((ViewGroup) load.getView()).getChildAt(0)).setText("450");
		((EditText) ((ViewGroup) load.getView()).getChildAt(1)).setText("1000");
		load.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirms the dialog that follows the load form before the full-load runs start.
		confirm();
		// the drive's signed torque samples: full load 0.10 down, -0.10 up; empty 0.30 down, 0.10 up
		boolean[] empty = {false};
		runUntil(() -> text(balance, R.id.tv_info).contains(string(R.string.test_sbca_result)), () -> {
			// The car is at floor 2, so a call value of 1 (bit 0, floor 1) is a down run and gets
			// the down sample; any other nonzero value gets the up sample.
			long calls = board.get(Board.CAR_CALLS, 1);
			if (calls != 0) {
				// 65526 written as two bytes is -10 in 16-bit two's complement, the -0.10
				// full-load up sample; 30 and 10 are the empty-load 0.30 and 0.10.
				board.set(0x6453, empty[0] ? (calls == 1 ? 30 : 10) : (calls == 1 ? 10 : 65526), 2);
			}
			// Checking isShowing confirms each phase's dialog only while it is still open, so
			// later turns do not click it again.
			if (text(balance, R.id.tv_info).contains(string(R.string.test_sbca_full_over))
					&& ShadowDialog.getLatestDialog().isShowing()) {
				empty[0] = true;
				confirm();
			}
			if (text(balance, R.id.tv_info).contains(string(R.string.test_sbca_empty_over_up))
					&& ShadowDialog.getLatestDialog().isShowing()) {
				confirm();
			}
		});
		// 45.0% lies inside the 40 % to 50 % band checked in the last test, so the record saves as
		// a pass.
		assertTrue(text(balance, R.id.tv_info).contains(string(R.string.test_sbca_result) + "45.0%"));
		assertTrue(save(balance, 7).startsWith("pass_"));
	}

	@Test
	public void reportShowsEachItemAndDrawsTheCurve() throws Exception {
		File dir = new File(FilePath.SDCARD + "/电梯专家/elevatorTest/Lift A/");
		dir.mkdirs();
		Files.write(new File(dir, string(R.string.test_bfa) + ".rst").toPath(), "pass_Brake held".getBytes());
		Files.write(new File(dir, string(R.string.test_hsa) + ".rst").toPath(), "unpass_Top limit low".getBytes());
		StringBuilder down = new StringBuilder(), up = new StringBuilder();
		// 51 rows from 2.5 m down to 0 in 0.05 m steps, with a constant 0.3 on the down run and
		// 0.2 on the up run at the same positions.
		for (int cm = 250; cm >= 0; cm -= 5) {
			down.append(cm / 100f).append(",0.3,x\n");
			up.append((250 - cm) / 100f).append(",0.2,x\n");
		}
		Files.write(new File(dir, "down.csv").toPath(), down.toString().getBytes());
		Files.write(new File(dir, "up.csv").toPath(), up.toString().getBytes());
		// Picks the record before the list opens, so the report reads Lift A's files.
		ReflectionHelpers.setStaticField(ElevatorTestActivity.class, "CURRENT_ELEVATOR_NAME", "Lift A");
		ElevatorTestActivity list = openList();
		list.findViewById(R.id.ib_report).performClick();
		waitFor("report", () -> current() instanceof TestReportActivity);
		Activity report = current();
		// Item 4's text is its record without the pass_ prefix; item 0 has no file and shows the
		// not-checked text.
		assertEquals("Brake held\n", text(report, R.id.tv_item_4));
		assertEquals(string(R.string.test_not_check), text(report, R.id.tv_item_0));
		// The unpass_ record of item 3 is drawn in opaque red.
		assertEquals(0xFFFF0000, ((TextView) report.findViewById(R.id.tv_item_3)).getCurrentTextColor());
		// Drains the queue of started activities so the next one taken is the chart.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// screens started before the report
		}
		report.findViewById(R.id.tv_look_curve).performClick();
		waitFor("chart", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(GraphicalActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// calculated.csv is written when the curve is opened, with rows for matching down and up
		// positions holding 0.3 and 0.2.
		assertTrue(new String(Files.readAllBytes(new File(dir, "calculated.csv").toPath())).contains(",0.3,0.2,0.05\n"));
	}

	@Test
	public void balanceCoefficientBandAndRecordKeys() throws Exception {
		// This test builds the screen directly without connecting, so storage is marked mounted
		// here instead of in openList.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = dir();
		dir.mkdirs();
		// One sample file per run is written so the screen has data to build; the verdicts below
		// come from the ratio field set by reflection.
		String[][] runs = {{"emptyDown", "0.3"}, {"emptyUp", "0.1"}, {"fullDown", "0.1"}, {"fullUp", "-0.1"}};
		for (String[] run : runs) {
			Files.write(new File(dir, run[0] + ".csv").toPath(), ("1.2," + run[1] + ",x\n").getBytes());
		}
		Intent intent = new Intent().putExtra("elevatorName", "Lift A");
		BalanceCoefficientActivity balance = Robolectric.buildActivity(BalanceCoefficientActivity.class, intent)
				.setup().get();
		// 0.45 lies inside the band, 0.39 below it and 0.51 above it, matching the pass, too-small
		// and too-big texts in order.
		float[] ratios = {0.45f, 0.39f, 0.51f};
		int[] verdicts = {R.string.test_sbca_pass, R.string.test_sbca_nopass_small, R.string.test_sbca_nopass_big};
		for (int i = 0; i < ratios.length; i++) { // the band is 40 % to 50 %
			ReflectionHelpers.setField(balance, "ratio", ratios[i]);
			ReflectionHelpers.callInstanceMethod(balance, "calculate");
			assertTrue(text(balance, R.id.tv_info).endsWith(string(verdicts[i]) + "\n"));
		}

		// down and up runs grouped by 0.05 m keys; up samples count only 0.5 m inside the down run
		Files.write(new File(dir, "down.csv").toPath(), "3.0,1,x\n2.22,2,x\n2.24,4,x\n1.0,1,x\n".getBytes());
		// The down run spans 1.0 to 3.0 m, so the inner window is 1.5 to 2.5 m: 1.4 and 2.6 fall
		// outside it and only 2.23 is kept.
		Files.write(new File(dir, "up.csv").toPath(), "1.4,9,x\n2.23,5,x\n2.6,9,x\n".getBytes());
		Object[] maps = balance.getRecordMap();
		// Each key is the next 0.05 step above its position: 3.0 gives 3.05, 2.22 and 2.24 both
		// give 2.25 and keep their samples in file order, and 1.0 gives 1.05.
		assertEquals("{3.05=[1.0], 2.25=[2.0, 4.0], 1.05=[1.0]}", maps[0].toString());
		assertEquals("{2.25=[5.0]}", maps[1].toString());
	}

	// ---- helpers ----

	/** Connects, opens the IBL6 grid's cell 1 with the user password. */
	private ElevatorTestActivity openList() throws Exception {
		// Robolectric reports no mounted external storage unless told, and the records live under
		// the sdcard path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		service = Host.startBluetoothService();
		// Binding NetworkChangeService would otherwise resolve to nothing; this hands the group a
		// binder from a service built by Robolectric.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, NetworkChangeService.class),
				new ComponentName(app, NetworkChangeService.class),
				Robolectric.setupService(NetworkChangeService.class).onBind(new Intent()));
		// get() waits for the connection result before the test goes on.
		group = Host.connect(20000).get();
		// The password dialog is opened only after this value turns non-negative.
		waitFor("password version", () -> Definition.customerNumber >= 0);
		// Lets delayed main-thread work from the connection run before the grid is touched.
		ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
		new File(FilePath.SDCARD).mkdirs();
		// The first of the static parameter views holds the grid; clicking position 1 opens cell 1
		// and asks for the password.
		View grid = ReflectionHelpers.<View[]>getStaticField(ParameterActivity.class, "mParamListView")[0];
		((GridView) grid.findViewById(R.id.gridview)).performItemClick(null, 1, 1);
		ESDialog password = (ESDialog) ShadowDialog.getLatestDialog();
		((EditText) password.getView()).setText("12345678");
		password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The accepted password replaces the grid with the elevator test list inside the group.
		waitFor("list", () -> current() instanceof ElevatorTestActivity);
		return (ElevatorTestActivity) current();
	}

	/** Opens item of the list for the elevator "Lift A". */
	private Activity openItem(int item) throws Exception {
		// Creates the record folder and picks Lift A as the current elevator before the list
		// opens, so every item opens for that record.
		new File(FilePath.SDCARD + "/电梯专家/elevatorTest/Lift A/").mkdirs();
		ReflectionHelpers.setStaticField(ElevatorTestActivity.class, "CURRENT_ELEVATOR_NAME", "Lift A");
		ElevatorTestActivity list = openList();
		// Idles before and after the item click, so the list and then the item screen can finish
		// their start-up work.
		idle(600);
		((ListView) list.findViewById(R.id.lv_item)).performItemClick(null, item, item);
		waitFor("item", () -> current() != list);
		idle(300);
		return current();
	}

	/** A two-floor hoistway of 2.5 m with the car at the top, in the door zone (U1-00-09). */
	private void hoistway() throws InterruptedException {
		board.set(Board.TOTAL_FLOOR, 2, 1);
		// Floor 2 sits at 250 cm, the second 4-byte entry after FLOOR_LEVELS, so the car at
		// POSITION 250 is on the top floor.
		board.set(Board.FLOOR_LEVELS + 4, 250, 4);
		board.set(Board.POSITION, 250, 2);
		board.set(0xC010, 1 << 9, 4);
		board.set(0x6453, 30, 2);
		board.status[2] = 2;
		// Returns only once the app's status data reports floor 2, so a run started afterwards
		// sees the car at the top.
		runUntil(() -> BaseActivity.mElevatorStatusData.getFloorNumber(null) == 2, null);
	}

	/** Lets the board run (the clock keeps pace with it) until condition; step runs each turn. */
	private void runUntil(BooleanSupplier condition, Runnable step) throws InterruptedException {
		// Capped at 60 s of real time; each turn sleeps 10 ms so the board's threads keep working.
		for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("run not finished in 60 s (last toast: " + ShadowToast.getTextOfLatestToast() + ")",
					System.currentTimeMillis() < end);
			// Moves the looper clock by the same 10 ms, keeping simulated time level with real
			// time for the app's timeouts.
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			if (step != null) {
				step.run();
			}
		}
	}

	/** Leaves the test screen, saves its result and returns the record file's text. */
	private String save(Activity screen, int item) throws Exception {
		// Back on a test screen asks whether to save; confirm answers yes and idles, so the file
		// exists before it is read.
		screen.onBackPressed();
		confirm();
		// Record files are named after the item's entry in TestBaseActivity's static ITEMS array,
		// at the same index openItem clicked.
		File record = new File(dir(), ReflectionHelpers.<String[]>getStaticField(TestBaseActivity.class, "ITEMS")[item] + ".rst");
		return new String(Files.readAllBytes(record.toPath()));
	}

	private static File dir() {
		return new File(FilePath.SDCARD + "/电梯专家/elevatorTest/Lift A/");
	}

	/** The latest dialog once it is a form (a layout of fields). */
	private static ESDialog form() throws InterruptedException {
		// A form is an ESDialog whose view is a LinearLayout of fields; the dialogs shown before
		// it do not match this test.
		waitFor("form", () -> ShadowDialog.getLatestDialog() instanceof ESDialog
				&& ((ESDialog) ShadowDialog.getLatestDialog()).getView() instanceof android.widget.LinearLayout);
		return (ESDialog) ShadowDialog.getLatestDialog();
	}

	private static void confirm() {
		((ESDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted before the caller checks its effects.
		ShadowLooper.idleMainLooper();
	}

	private static int mark(ListView items, int position) {
		// Builds a fresh row from the adapter, so the result does not depend on which rows the
		// ListView has laid out.
		View row = items.getAdapter().getView(position, null, items);
		android.graphics.drawable.Drawable background = row.findViewById(R.id.iv_status).getBackground();
		// 0 means no status icon; otherwise the background's resource id, which the tests compare
		// with test_pass and test_unpass.
		return background == null ? 0 : shadowOf(background).getCreatedFromResId();
	}

	private Activity current() {
		return group.getLocalActivityManager().getCurrentActivity();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void idle(long ms) throws InterruptedException {
		// Unlike waitFor, this moves the looper clock 10 ms each turn, so delayed posts run during
		// the wait.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Up to 200 rounds of 100 ms, about 20 s, stopping early once the condition holds.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(); // a waiting dialog's animation moves the clock a frame each time
			Thread.sleep(100);
		}
		// Checked once more after the loop; the latest toast goes into the failure message to show
		// what the app last reported.
		assertTrue(what + " (last toast: " + ShadowToast.getTextOfLatestToast() + ")", condition.getAsBoolean());
	}
}
