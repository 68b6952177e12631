/*
 * Checks the debugging experience list, detail and feedback pages against a local WebServer seeded
 * with thirteen door experiences, reached from grid cell 11 of a freeLook() group. openList()
 * clicks the cell and waits until the server's first page fills the adapter. rows() reaches the
 * ListView inside the PullDownView; its adapter count includes footer views, which the expected
 * counts add back. The tests cover paging on scroll, opening a row's detail, and posting feedback
 * that the server stores with the device id set in setUp.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugexperience;

import static com.talnoria.expertsystem.mobile.activities.more.HelpTabTest.freeLook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.host.WebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** IBL6 grid cell 11 -> the debugging experience list, its detail page and the feedback page. */
@RunWith(RobolectricTestRunner.class)
public class DebugExperienceTest {

	/**
	 * Started fresh in setUp for each test.
	 */
	private WebServer server;
	private ExpertSystemMobileActivityGroup group;

	@Before
	public void setUp() throws Exception {
		server = WebServer.start();
		// Thirteen entries give one full page of ten plus a second page of three; added oldest
		// first, so Question 13 is the newest.
		for (int i = 1; i <= 13; i++) {
			server.addExperience("Question " + i, "Answer " + i, "door");
		}
		// The feedback post sends this ANDROID_ID as deviceId, which feedbackIsPostedAndListed
		// checks.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-3");
		// The returned group's current screen holds the grid that openList() clicks.
		group = freeLook();
	}

	private Activity openList() throws Exception {
		Activity parameter = group.getLocalActivityManager().getCurrentActivity();
		GridView grid = parameter.findViewById(R.id.gridview);
		grid.performItemClick(null, 11, 11);
		// Lets the click start the list screen before it is read.
		ShadowLooper.idleMainLooper();
		Activity list = group.getLocalActivityManager().getCurrentActivity();
		// Waits for the server reply, since the adapter has its server rows only after the reply
		// arrives.
		WebServer.awaitReply(() -> rows(list).getAdapter().getCount() > 1);
		return list;
	}

	private static ListView rows(Activity list) {
		return ((PullDownView) list.findViewById(R.id.pull_down_view)).getListView();
	}

	/** Ten rows a page, newest first; the next page is asked for once the end is in view. */
	@Test
	public void listsPageByPage() throws Exception {
		Activity list = openList();
		ListView rows = rows(list);
		// Ten items plus footers, so only the first page has loaded.
		assertEquals(10 + rows.getFooterViewsCount(), rows.getAdapter().getCount());
		assertEquals("Question 13", ((ExperienceItem) rows.getAdapter().getItem(0)).getQuestion());
		// scrolled to the end: the footer comes into view
		((PullDownView) list.findViewById(R.id.pull_down_view)).onScroll(rows, 5, 6, rows.getAdapter().getCount());
		// The second page adds the last three: 13 items plus footers, with the oldest, Question 1,
		// at index 12.
		WebServer.awaitReply(() -> rows.getAdapter().getCount() == 13 + rows.getFooterViewsCount());
		assertEquals("Question 1", ((ExperienceItem) rows.getAdapter().getItem(12)).getQuestion());
	}

	@Test
	public void aRowOpensItsDetail() throws Exception {
		ListView rows = rows(openList());
		// Counting down from Question 13, row 2 is Question 11.
		rows.performItemClick(null, 2, 2);
		ShadowLooper.idleMainLooper();
		Activity detail = group.getLocalActivityManager().getCurrentActivity();
		assertEquals("Question 11", ((TextView) detail.findViewById(R.id.tv_question)).getText().toString());
		assertEquals("Answer 11", ((TextView) detail.findViewById(R.id.tv_answer)).getText().toString());
	}

	/** An empty text is refused by the server; a question is stored and then listed first. */
	@Test
	public void feedbackIsPostedAndListed() throws Exception {
		openList().findViewById(R.id.btn_ask).performClick();
		ShadowLooper.idleMainLooper();
		Activity feedback = group.getLocalActivityManager().getCurrentActivity();
		// Sending with the text still empty must bring up the upload_failed toast.
		feedback.findViewById(R.id.send).performClick();
		String failed = feedback.getString(R.string.upload_failed);
		WebServer.awaitReply(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		((TextView) feedback.findViewById(R.id.feedback_text)).setText("Door reopens at floor 3");
		feedback.findViewById(R.id.send).performClick();
		// One stored question, because the empty first send stored none.
		WebServer.awaitReply(() -> server.questions.size() == 1);
		assertEquals("device-3", server.questions.get(0).get("deviceId"));
		// Going back reloads the list, so the new question comes first, followed by the older
		// rows, more than ten in all.
		feedback.onBackPressed();
		ShadowLooper.idleMainLooper();
		Activity list = group.getLocalActivityManager().getCurrentActivity();
		WebServer.awaitReply(() -> rows(list).getAdapter().getCount() > 1);
		assertEquals("Door reopens at floor 3", ((ExperienceItem) rows(list).getAdapter().getItem(0)).getQuestion());
		assertTrue(rows(list).getAdapter().getCount() > 10);
	}
}
