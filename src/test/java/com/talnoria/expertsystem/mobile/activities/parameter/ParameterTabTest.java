/*
 * Covers the tab group and the Parameter tab's pages with a connected board. openGroup installs a
 * Board, starts the Bluetooth service, registers NetworkChangeService for binding and connects. It
 * then waits for the customer number and the tab's delayed grid update. Tests pick pager pages by
 * reflection, enter passwords through ESDialog and read list rows as maps. They poll with waitFor
 * while the board answers on its link thread, and check each result on screen and in board
 * registers or the operation log. The static group position, the group's static service and the
 * board are reset around each test because they outlive a single activity.
 */
package com.talnoria.expertsystem.mobile.activities.parameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.activities.error.ErrorActivity;
import com.talnoria.expertsystem.mobile.activities.more.HelpActivity;
import com.talnoria.expertsystem.mobile.activities.more.HelpTabTest;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp.ParDetailActivity;
import com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp.ParListActivity;
import com.talnoria.expertsystem.mobile.activities.selfstudy.SelfstudyActivity;
import com.talnoria.expertsystem.mobile.activities.setting.ConfigurationActivity;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.ParamsDataUtil;
import com.talnoria.expertsystem.mobile.common.SharedPreferencesHandler;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.BluetoothService;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ExportParametersCommand;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;
import com.talnoria.expertsystem.mobile.host.Board;
import com.talnoria.expertsystem.mobile.host.Host;
import com.talnoria.expertsystem.mobile.service.NetworkChangeService;
import com.talnoria.expertsystem.mobile.views.WheelWidgetView;
import com.talnoria.expertsystem.mobile.views.wheelwidget.WheelView;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The main tab group and the Parameter tab, reached the way a technician does: launcher, saved
 * board address, Connect, then the group, with the board stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class ParameterTabTest {

	private Board board;
	private BluetoothService service;
	private ExpertSystemMobileActivityGroup group;

	@Before
	public void setUp() {
		// mGroupPosition is static and some tests change it, so each test starts at group 0.
		ParameterActivity.mGroupPosition = 0;
	}

	@After
	public void tearDown() throws Exception {
		if (service != null) {
			service.disconnect(); // so its loss is not reported into the next test
		}
		// A phone starts the next run in a fresh process: no service is left in the group's static.
		ReflectionHelpers.setStaticField(ExpertSystemMobileActivityGroup.class, "mBluetoothService", null);
		if (board != null) {
			board.close();
		}
	}

	@Test
	public void tabsOpenTheirScreensAndBackFollowsThePath() throws Exception {
		openGroup();
		int[] tabs = {R.id.iv_selfstudy, R.id.iv_error, R.id.iv_setting, R.id.iv_help, R.id.iv_parameter};
		Class<?>[] screens = {SelfstudyActivity.class, ErrorActivity.class, ConfigurationActivity.class,
				HelpActivity.class, ParameterActivity.class};
		for (int i = 0; i < tabs.length; i++) {
			// Each tab swaps the group's current local activity. The order ends on Parameter so
			// the pager is in place for the next step.
			group.findViewById(tabs[i]).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(screens[i], current().getClass());
		}
		// Monitor row 6 opens a ParameterListActivity. The click passes a null view, which the
		// page's listener accepts.
		page(1).performItemClick(null, 6, 6);
		assertEquals(ParameterListActivity.class, current().getClass());
		current().onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals(ParameterActivity.class, current().getClass());
		current().onBackPressed();
		// Back on the Parameter screen does not leave the group; it asks to exit in a dialog
		// titled es_dlg_exit.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.es_dlg_exit),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.es_dialog_title)).getText().toString());
	}

	@Test
	public void monitorGroupListsLiveSignedValues() throws Exception {
		openGroup();
		board.set(0x6040, 1234, 2); // U6-00 12.34 Hz
		board.set(0x6042, 0xFFCC, 2); // U6-01 -5.2 A, a signed register
		page(1).performItemClick(null, 6, 6);
		ListView list = list();
		// 0xFFCC read as a signed 16-bit value is -52, shown with one decimal as -5.2. 1234 with
		// two decimals shows as 12.34.
		waitFor("U6 read", () -> "-5.2".equals(row(list, 1).get("currentvalue")));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("U6-00", text(row, R.id.listview_item_name_text));
		assertEquals("Output frequency", text(row, R.id.listview_item_desciption_text));
		assertEquals("12.34", text(row, R.id.listview_item_currentvalue_text));
		assertEquals("Hz", text(row, R.id.listview_item_currentvalue_unit));
	}

	@Test
	public void settingGroupAsksPasswordAndLongPressKeepsCommonParameters() throws Exception {
		openGroup();
		board.set(0xA028, 175, 2); // F1-00 1.75 m/s
		// Setting row 2 opens F1, but only after the password dialog.
		page(2).performItemClick(null, 2, 2);
		enterPassword("12345678");
		waitFor("F1 list", () -> current() instanceof ParameterListActivity);
		ListView list = list();
		waitFor("F1 read", () -> "1.75".equals(row(list, 0).get("currentvalue")));
		// Long press and confirm add F1-00 to the common parameters. Setting row 0 then lists it
		// as the only row, and removing it empties that list.
		longPress(list, 0);
		confirm();
		assertEquals(string(R.string.parmeter_add_success), ShadowToast.getTextOfLatestToast());

		back();
		page(2).performItemClick(null, 0, 0);
		waitFor("common list", () -> current() instanceof ParameterListActivity);
		ListView common = list();
		waitFor("common read", () -> common.getCount() == 1 && "1.75".equals(row(common, 0).get("currentvalue")));
		longPress(common, 0);
		confirm();
		assertEquals(string(R.string.parmeter_remove_success), ShadowToast.getTextOfLatestToast());
		assertEquals(0, common.getCount());

		back();
		page(2).performItemClick(null, 12, 12); // FB needs the factory level
		waitFor("refused", () -> ShadowToast.getTextOfLatestToast().equals(string(
				R.string.parmeter_setting_user_password_fb_or_fx_forbidden, string(R.string.parmeter_setting_fb))));
		assertEquals(ParameterActivity.class, current().getClass());
	}

	@Test
	public void editedValueIsWrittenAndOutOfRangeRefused() throws Exception {
		openGroup();
		board.set(0xA030, 30, 2); // F1-02 inspection speed 0.30, range 0.05 ~ 0.63
		openSettingGroup(2, "12345678");
		ListView list = list();
		waitFor("F1 read", () -> "0.30".equals(row(list, 2).get("currentvalue")));

		ParameterSettingActivity editor = openEditor(list, 2);
		// Wheel 1 at index 5 reads 0.50. Confirm writes 50 to the two-byte register, and the list
		// shows the new value.
		wheels(editor)[1].setCurrentItem(5, false); // 0.50
		clickText(editor.getWindow().getDecorView(), string(R.string.es_dlg_confirm));
		waitFor("written", () -> board.get(0xA030, 2) == 50);
		waitFor("list shows it", () -> "0.50".equals(row(list, 2).get("currentvalue")));

		editor = openEditor(list, 2);
		wheels(editor)[1].setCurrentItem(9, false); // 0.90 is above 0.63
		clickText(editor.getWindow().getDecorView(), string(R.string.es_dlg_confirm));
		// Idles for 300 ms so a write, if one were sent, would land before the register is
		// checked.
		idle(300);
		assertEquals(50, board.get(0xA030, 2));
	}

	@Test
	public void bitSwitchesAndFloorLimitAreKept() throws Exception {
		openGroup();
		board.set(0xA070, 0x5, 4); // F3-00 input types, edited as switches
		openSettingGroup(4, "12345678");
		ListView list = list();
		waitFor("F3 read", () -> "5".equals(String.valueOf(row(list, 0).get("currentvalue"))));
		ParameterSettingActivity editor = openEditor(list, 0);
		ListView switches = editor.getWindow().getDecorView().findViewById(R.id.lv_switcher);
		View switchRow = switches.getAdapter().getView(1, null, switches);
		((android.widget.CompoundButton) switchRow.findViewById(R.id.switch_btn)).setChecked(true);
		editor.findViewById(R.id.btn_confirm).performClick();
		waitFor("bit 1 set", () -> board.get(0xA070, 4) == 0x7);

		current().onBackPressed();
		ShadowLooper.idleMainLooper();
		board.set(0xA002, 1, 1); // F0-01 parking floor; total floors stay 10
		// Setting row 1 is F0. No password is entered here, because the earlier entry still
		// applies.
		page(2).performItemClick(null, 1, 1);
		waitFor("F0 list", () -> current() instanceof ParameterListActivity);
		ListView floors = list();
		waitFor("F0 read, rows capped at total floors + 5", () -> floors.getCount() == 15);
		editor = openEditor(floors, 1);
		// Wheels set to 1 and 2 make 12, which is above the 10 floors. The write is refused and
		// the register keeps 1.
		wheels(editor)[0].setCurrentItem(1, false); // 12
		wheels(editor)[1].setCurrentItem(2, false);
		clickText(editor.getWindow().getDecorView(), string(R.string.es_dlg_confirm));
		waitFor("refused", () -> string(R.string.cannot_more_than_total_floor).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, board.get(0xA002, 1));
	}

	@Test
	public void restoreDefaultsAndSaveToEepromReportTheBoardsAnswer() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		openGroup();
		// The first tap on row 17 only asks for a password; granting it sets PERMISSION to 2. A
		// second tap, with the group position set to 2, runs the restore behind a confirm.
		page(2).performItemClick(null, 17, 17);
		enterPassword("12345678");
		waitFor("granted", () -> ExpertSystemMobileActivityGroup.PERMISSION == 2);
		ParameterActivity.mGroupPosition = 2;
		page(2).performItemClick(null, 17, 17);
		confirm();
		waitFor("restored", () -> string(R.string.resume_default_value_success).equals(ShadowToast.getTextOfLatestToast()));
		// A successful restore ends with operation code 5 in the log.
		assertEquals(5, (int) board.operationLog.get(board.operationLog.size() - 1));

		// Operation 1 is answered with {1, 0} and then {3, 0}. The save on manage row 0 reports
		// this as the board's refusal and logs 1 last.
		board.operations.put(1, new int[][] {{1, 0}, {3, 0}});
		ParameterActivity.mGroupPosition = 4;
		page(4).performItemClick(null, 0, 0);
		confirm();
		waitFor("save refused", () -> string(R.string.resume_default_value_failure_elevator_board)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, (int) board.operationLog.get(board.operationLog.size() - 1));
	}

	@Test
	public void exportImportCheckAndDeleteAParameterFile() throws Exception {
		// Mounted storage and the write permission let the export create its file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		openGroup();
		board.set(0xA028, 175, 2);
		board.set(0xA070, 0x5, 4); // F3-00 input types, bits 0 and 2
		ParameterActivity.mGroupPosition = 4;
		page(4).performItemClick(null, 1, 1);
		enterPassword("12345678");
		waitFor("granted", () -> ExpertSystemMobileActivityGroup.PERMISSION == 2);
		page(4).performItemClick(null, 1, 1);
		ESDialog dialog = (ESDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.getView()).setText("stand");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Exporting to stand.bpb writes F1-00's value 175 (0xAF) as the line F1-00,AF00.
		File file = new File(ExportParametersCommand.getPath() + "stand.bpb");
		waitFor("exported", () -> string(R.string.es_txt_export_param_success).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath())).contains("F1-00,AF00\n"));

		// The register is changed to 100, so the import is seen to put 175 back.
		board.set(0xA028, 100, 2);
		page(4).performItemClick(null, 2, 2);
		pickFileAnd(DialogInterface.BUTTON_POSITIVE);
		waitFor("imported", () -> string(R.string.es_txt_import_param_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(175, board.get(0xA028, 2));

		page(4).performItemClick(null, 3, 3);
		pickFileAnd(DialogInterface.BUTTON_POSITIVE); // view: the file's parameters, a bit parameter's switches
		Activity viewer = Robolectric.buildActivity(ParListActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		ExpandableListView rows = viewer.findViewById(android.R.id.list);
		waitFor("file listed", () -> rows.getExpandableListAdapter() != null);
		ExpandableListAdapter groups = rows.getExpandableListAdapter();
		// Clicks F3-00 wherever it sits among the groups, which starts ParDetailActivity.
		for (int g = 0; g < groups.getGroupCount(); g++) {
			for (int c = 0; c < groups.getChildrenCount(g); c++) {
				if ("F3-00".equals(((String[]) groups.getChild(g, c))[0])) {
					((ExpandableListView.OnChildClickListener) groups).onChildClick(rows, null, g, c, c);
				}
			}
		}
		Activity bits = Robolectric.buildActivity(ParDetailActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		ListView switches = bits.findViewById(R.id.lv_switcher);
		// The exported 0x5 has bits 0 and 2 on and bit 1 off.
		for (int bit = 0; bit < 3; bit++) {
			View row = switches.getAdapter().getView(bit, null, switches);
			assertEquals(bit != 1, ((android.widget.CompoundButton) row.findViewById(R.id.switch_btn)).isChecked());
		}

		page(4).performItemClick(null, 3, 3);
		// The neutral button deletes the picked file after its own confirm.
		pickFileAnd(DialogInterface.BUTTON_NEUTRAL);
		confirm();
		assertEquals(string(R.string.parmeter_delete_success), ShadowToast.getTextOfLatestToast());
		assertFalse(file.exists());
	}

	@Test
	public void screensOpenedAgainLeaveOneReceiverEach() throws Exception {
		openGroup();
		// Opening Error and Parameter twice each must not stack broadcast receivers: each action
		// keeps exactly one registration.
		for (int i = 0; i < 2; i++) {
			for (int tab : new int[] {R.id.iv_error, R.id.iv_parameter}) {
				group.findViewById(tab).performClick();
				ShadowLooper.idleMainLooper();
			}
		}
		assertEquals(1, receiversFor("sylg.expertsystem.errorActivty.warningMode"));
		assertEquals(1, receiversFor("receive_online_help"));
	}

	@Test
	public void settingGroupShowsASignedDecimalAsNegative() throws Exception {
		openGroup();
		board.set(0x8200, 0xFFFF, 2); // F9-19 up torque offset -0.1 %
		openSettingGroup(10, "12345678");
		ListView list = list();
		waitFor("F9-19 read", () -> "-0.1".equals(row(list, 2).get("currentvalue")));
	}

	@Test
	public void aCommonParameterRemovedWhileTheGroupIsReadLeavesTheRest() throws Exception {
		openGroup();
		List<String> common = new ArrayList<>();
		// Field 9 of a pattern line is the parameter code. The F1 and F2 lines with more than ten
		// fields become the saved common set.
		for (String line : new ParamsDataUtil(group).getParamsByPattern(PrefUtil.getInstance(group).get("pattern"))) {
			String[] fields = line.split(",");
			if (fields.length > 10 && (fields[9].startsWith("F1-") || fields[9].startsWith("F2-"))) {
				common.add(line);
			}
		}
		SharedPreferencesHandler.putStringList(group.getSharedPreferences("common_params", 0).edit(), "commonParamSet", common).commit();
		openSettingGroup(0, "12345678");
		ListView list = list();
		longPress(list, 0); // at once, while the group's replies are still on their way
		confirm();
		idle(500);
		// Removing row 0 leaves one row fewer, even though replies for the other rows arrive
		// afterwards.
		assertEquals(common.size() - 1, list.getCount());
	}

	/** Free look, no board: a setting group opens for viewing, without asking the board for its password. */
	@Test
	public void aSettingGroupOpensWithoutABoard() throws Exception {
		group = HelpTabTest.freeLook();
		group.findViewById(R.id.iv_parameter).performClick();
		// Runs the tab's delayed grid update; its toasts are cleared next, so only toasts from the
		// tap are counted.
		ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
		ShadowToast.reset();
		page(2).performItemClick(null, 2, 2);
		ShadowLooper.idleMainLooper();
		assertEquals(ParameterListActivity.class, current().getClass());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void signedValuesAndBitFields() {
		ParameterSettingBaseActivity base = new ParameterSettingBaseActivity();
		// Two bytes of 0xFF read as signed give -1. The bytes 0x2C, 0x01 give 0x012C = 300, and
		// the byte past the length of 2 is ignored.
		assertEquals(-1, base.translateSignParameter(new byte[] {(byte) 0xFF, (byte) 0xFF}, 2));
		assertEquals(300, base.translateSignParameter(new byte[] {0x2C, 0x01, (byte) 0xFF}, 2));
		// getIntFromNum reads one bit: 0x8 has bit 3 set and bit 2 clear.
		assertEquals(1, base.getIntFromNum(0x8, 3));
		assertEquals(0, base.getIntFromNum(0x8, 2));
		// getNum(false, 2) clears bit 2, so 0x5 becomes 0x1. getNum(true, 1) sets bit 1, so 0x5
		// becomes 0x7.
		assertEquals(0x1, 0x5 & base.getNum(false, 2));
		assertEquals(0x7, 0x5 | base.getNum(true, 1));
	}

	// ---- helpers ----

	private void openGroup() throws Exception {
		board = new Board().install();
		service = Host.startBluetoothService();
		Application app = RuntimeEnvironment.getApplication();
		// Binding NetworkChangeService must resolve before the group connects.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, NetworkChangeService.class),
				new ComponentName(app, NetworkChangeService.class),
				Robolectric.setupService(NetworkChangeService.class).onBind(new Intent()));
		group = Host.connect(5000).get();
		// The customer number becomes non-negative once the board's password version has been
		// read.
		waitFor("password version", () -> Definition.customerNumber >= 0);
		ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS); // the Parameter tab's delayed grid update
		new File(com.talnoria.expertsystem.mobile.common.FilePath.SDCARD).mkdirs(); // the static path from an earlier test
	}

	/** Back inside the group; the Parameter tab takes the board link on its delayed grid update. */
	private void back() {
		current().onBackPressed();
		ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
	}

	private void openSettingGroup(int row, String password) throws Exception {
		page(2).performItemClick(null, row, row);
		enterPassword(password);
		waitFor("setting list", () -> current() instanceof ParameterListActivity);
	}

	private ParameterSettingActivity openEditor(ListView list, int position) {
		// The editor starts outside the group, so it is built from the application's next started
		// intent.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(ParameterSettingActivity.class, intent).setup().get();
	}

	private static WheelView[] wheels(Activity editor) {
		// The wheels belong to the WheelWidgetView that is the first child of final_root.
		return ((WheelWidgetView) ((ViewGroup) editor.findViewById(R.id.final_root)).getChildAt(0)).getWheelViews();
	}

	private void enterPassword(String password) {
		ESDialog dialog = (ESDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.getView()).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void confirm() {
		((ESDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the confirm's posted work so its toast or list change is visible to the next
		// assertion.
		ShadowLooper.idleMainLooper();
	}

	private static void pickFileAnd(int button) {
		ESDialog dialog = (ESDialog) ShadowDialog.getLatestDialog();
		// The file list is the first child of the dialog's view. Item 0 is picked before the
		// button is pressed.
		ListView files = (ListView) ((ViewGroup) dialog.getView()).getChildAt(0);
		files.performItemClick(null, 0, 0);
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void longPress(ListView list, int position) {
		// Calls the long-click listener directly with a built row, so the list needs no layout.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list),
				position, position);
	}

	private Activity current() {
		return group.getLocalActivityManager().getCurrentActivity();
	}

	private ListView list() {
		return current().findViewById(R.id.parameter_list);
	}

	/** A page of the Parameter tab's pager: 1 monitor, 2 setting, 3 debug, 4 manage groups. */
	private static ListView page(int index) throws Exception {
		java.lang.reflect.Field field = ParameterActivity.class.getDeclaredField("mParamListView");
		field.setAccessible(true);
		// mParamListView is a static array of the pager's page views, indexed by the given page
		// number.
		return (ListView) ((View[]) field.get(null))[index];
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> row(ListView list, int position) {
		// Returns an empty map until the adapter exists and holds the row, so waitFor conditions
		// can read it before the list fills.
		if (list.getAdapter() == null || list.getCount() <= position) {
			return java.util.Collections.emptyMap();
		}
		return (Map<String, Object>) list.getAdapter().getItem(position);
	}

	private static int receiversFor(String action) {
		int count = 0;
		for (org.robolectric.shadows.ShadowApplication.Wrapper receiver
				: shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			// Counts each registered receiver whose filter includes the action.
			count += receiver.getIntentFilter().hasAction(action) ? 1 : 0;
		}
		return count;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static boolean clickText(View view, String text) {
		// Depth-first: clicks the first Button whose text matches and reports whether any was
		// clicked.
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return view.performClick();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (clickText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static String string(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	private static void idle(long ms) throws InterruptedException {
		// Idles the looper about every 10 ms for the given wall-clock time, so the board thread's
		// replies get handled.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Runs up to 1000 rounds of idle plus a 10 ms sleep, about 10 s. The failure message
		// includes the latest toast.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertTrue(what + " (last toast: " + ShadowToast.getTextOfLatestToast() + ")", condition.getAsBoolean());
	}
}
