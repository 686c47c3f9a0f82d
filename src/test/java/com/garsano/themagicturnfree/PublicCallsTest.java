/*
 * Exercises _Asynctasks calls and adapter filters directly, outside any screen. Answer records
 * each callback, and await runs the looper until one arrives. await ends at the first operation of
 * 0 or more, so -1 marks that no answer has come yet. filter runs a Filter and waits for its
 * listener's count, since filtering happens on a worker thread and publishes on the main looper.
 * Turns and markers come from the QueueServer that AppTestBase starts.
 */
package com.garsano.themagicturnfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.widget.Filter;

import com.garsano.themagicturnfree.adapter.BusinessExpandableAdapter;
import com.garsano.themagicturnfree.adapter.SearchAdapter;
import com.garsano.themagicturnfree.data.AsynctaskInterface;
import com.garsano.themagicturnfree.data.Business;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import queueserver.QueueServer;

/** The calls that no screen makes yet: turn and marker look-ups, and the adapters' filters. */
public class PublicCallsTest extends AppTestBase {

	/** Keeps the last answer of a request. */
	private static class Answer implements AsynctaskInterface {
		String json;
		/**
		 * -1 until a callback arrives.
		 */
		int operation = -1, status;

		@Override
		public void asynctaskResponse(String json, int operation, int status) {
			this.json = json;
			this.operation = operation;
			this.status = status;
		}
	}

	private static Answer await(Answer answer) {
		waitUntil(() -> answer.operation >= 0);
		return answer;
	}

	@Test
	public void checkNumberFindsATurnByItsIdAndReportsAnUnknownOne() throws Exception {
		QueueServer.Turn turn = server.takeTurn(DEVICE, "11");
		_Asynctasks tasks = new _Asynctasks(app);

		Answer found = new Answer();
		// The turn is looked up by the id the server gave it, and the answer carries the turn's
		// number.
		tasks.CheckNumber(found, turn.id);
		await(found);
		assertEquals(AsynctaskInterface.OPERATION_CHECK_NUMBER, found.operation);
		assertEquals(200, found.status);
		assertEquals("013", new JSONObject(found.json).getString("numero"));

		Answer unknown = new Answer();
		// An id the server does not know gets a 400 answer and raises the app's global error flag.
		tasks.CheckNumber(unknown, "1");
		assertEquals(400, await(unknown).status);
		assertTrue(_Global.FLAG_ERROR_APP);
	}

	@Test
	public void getMarkerAnswersWithTheQueuesMarkerOrNothingWhenOffline() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		_Asynctasks tasks = new _Asynctasks(activity);

		Answer marker = new Answer();
		tasks.GetMarker(marker, "21");
		await(marker);
		assertEquals(AsynctaskInterface.OPERATION_GET_MARKER, marker.operation);
		assertEquals(200, marker.status);
		JSONObject json = new JSONObject(marker.json);
		// The marker has its own id, distinct from the queue id "21".
		assertEquals("m21", json.getString("id"));
		assertEquals("040", json.getString("num_actual"));

		// With no active network, GetMarker shows the no-internet alert at once and never calls
		// back, so operation is still -1 after 500 ms.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Answer offline = new Answer();
		tasks.GetMarker(offline, "21");
		assertEquals(activity.getString(R.string.message_no_internet),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		idleFor(500);
		assertEquals(-1, offline.operation);
	}

	private static int filter(Filter filter, String prefix) {
		final int[] count = {-1};
		// Filter.filter works on a background thread and reports through the listener on the
		// looper, hence the wait.
		filter.filter(prefix, c -> count[0] = c);
		waitUntil(() -> count[0] >= 0);
		return count[0];
	}

	@Test
	public void theFiltersMatchAPrefixOfTheNameOrOfAnyOfItsWords() {
		ArrayList<Business> businesses = new ArrayList<>(Arrays.asList(new Business("Big Cafe"),
				new Business("North Side Shop"), new Business("Cafeteria Sol")));
		SearchAdapter search = new SearchAdapter(app, businesses, R.layout.business_info_parent, R.id.tv_BusinessName);
		search.add(new Business("Sol Bakery"));
		assertEquals(4, search.getCount());

		// Matching ignores case: "caf" matches "Big Cafe" by its second word and "Cafeteria Sol"
		// by its name.
		assertEquals(2, filter(search.getFilter(), "caf"));
		assertEquals("Big Cafe", search.getItem(0).getBusinessName());
		assertEquals(1, search.getSeletedItem(search.getView(1, null, null)));
		// A prefix may span words: "north si" matches "North Side Shop" from its start, while
		// "ide" starts neither the name nor any of its words.
		assertEquals(1, filter(search.getFilter(), "north si"));
		assertEquals(0, filter(search.getFilter(), "ide"));
		// An empty prefix brings back all four items, including the one added after construction.
		assertEquals(4, filter(search.getFilter(), ""));

		// Only the list of businesses matters for filtering, so the other arguments are null or 0.
		BusinessExpandableAdapter expandable = new BusinessExpandableAdapter(app, null, businesses, null, 0, 0, null, null);
		assertEquals(1, filter(expandable.getFilter(), "SID"));
		assertEquals("North Side Shop", ((Business) expandable.getGroup(0)).getBusinessName());
		assertEquals(2, filter(expandable.getFilter(), "Caf"));
		// The group count follows the filtered result, not the full list.
		assertEquals(2, expandable.getGroupCount());
	}
}
