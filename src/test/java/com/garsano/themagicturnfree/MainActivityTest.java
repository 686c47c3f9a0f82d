/*
 * Drives MainActivity against the local QueueServer. It covers loading saved businesses, searching
 * around the map's centre or by name, marker taps, and taking turns from the queue buttons or a
 * scanned code. It also covers the My Turns and Back buttons and the use of the device location.
 * The map is read through the fields of the MapFragment's GoogleMap: markers, circles and the
 * marker listener. The list is read through rows built from its ExpandableListAdapter. The app's
 * traffic is read from server.requests, where each entry is a method and a path. With no location
 * set on the shadow, searches use 0.0 for latitude and longitude.
 */
package com.garsano.themagicturnfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garsano.themagicturnfree.data.SingletonArray;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class MainActivityTest extends AppTestBase {

	private MainActivity openMap() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static GoogleMap map(Activity activity) {
		return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static ExpandableListView list(Activity activity) {
		return (ExpandableListView) activity.findViewById(R.id.expandableBusinessList);
	}

	private void waitForRequest(String request) {
		waitUntil(() -> server.requests.contains(request));
		// 50 ms of looper time after the server saw the request lets the app handle the answer.
		idleFor(50);
	}

	private static String groupName(Activity activity, int group) {
		ExpandableListView list = list(activity);
		// A fresh row is built from the adapter with no recycled view, so names can be read
		// whether or not the list is laid out or visible.
		View row = list.getExpandableListAdapter().getGroupView(group, false, null, list);
		return ((TextView) row.findViewById(R.id.tv_BusinessName)).getText().toString();
	}

	private static int groupIndex(Activity activity, String name) {
		for (int i = 0; i < list(activity).getExpandableListAdapter().getGroupCount(); i++) {
			if (groupName(activity, i).equals(name)) {
				return i;
			}
		}
		// -1 means no group has that name; passing it on fails inside the adapter.
		return -1;
	}

	/** Waits for the search at the default centre, which the map's first camera move starts. */
	private static void waitForBusinessesAround(Activity activity) {
		// The adapter is null until the first results arrive; three groups are what the server
		// holds around the default centre.
		waitUntil(() -> list(activity).getExpandableListAdapter() != null
				&& list(activity).getExpandableListAdapter().getGroupCount() == 3);
	}

	private static void tapQueue(Activity activity, int group, int child) {
		ExpandableListView list = list(activity);
		View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
		// The queue button is looked up by a view id equal to the queue's position, so the
		// adapter's buttons must carry ids 0, 1 and so on.
		row.findViewById(child).performClick();
	}

	private void setLocation(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// GPSTracker reads the GPS provider first, so this fix is the one the app uses.
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	@Test
	public void opensWithTheSavedBusinessesAndTheirMarkers() {
		// The saved ids are sent to the server in one POST instead of starting a search around a
		// point.
		_Utility.setArrayBusinessToShared(app, new ArrayList<>(Arrays.asList("4", "1")));

		MainActivity activity = openMap();
		waitForRequest("POST /api/v3/negocios");

		ExpandableListAdapter adapter = list(activity).getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		assertEquals("Dunes Bakery", groupName(activity, 0));
		assertEquals(2, adapter.getChildrenCount(1));
		// Saved businesses keep their markers even far outside the circle
		assertEquals(2, map(activity).markers.size());
		assertTrue(map(activity).markers.get(0).isVisible() && map(activity).markers.get(1).isVisible());
	}

	@Test
	public void savedBusinessesTheServerDoesNotKnowFallBackToASearch() {
		// An id the server does not know leaves nothing to show, so the app searches around 0.0,
		// 0.0 instead.
		_Utility.setArrayBusinessToShared(app, new ArrayList<>(Arrays.asList("99")));

		openMap();

		waitForRequest("GET /api/v3/negocios/lat/0.0/long/0.0");
	}

	@Test
	public void anEmptyFirstSearchHidesTheListAndTheMapsCentreSearchShowsItAgain() {
		MainActivity activity = openMap();
		waitForRequest("GET /api/v3/negocios/lat/0.0/long/0.0");
		// The empty answer hides the list, and the list button's text switches to btn_show_map.
		waitUntil(() -> list(activity).getVisibility() == View.GONE);
		Button listButton = (Button) activity.findViewById(R.id.btn_BusinessInfo);
		assertEquals(activity.getString(R.string.btn_show_map), listButton.getText().toString());

		// The map's first camera move (to the default centre) searches there, 1 s after it stops
		waitForBusinessesAround(activity);
		assertEquals(View.VISIBLE, list(activity).getVisibility());
		assertEquals(activity.getString(R.string.btn_hide_map), listButton.getText().toString());
		// The search circle sits at the default centre, checked to within 1e-4 degrees.
		assertEquals(28.1173607, map(activity).circles.get(0).getCenter().latitude, 1e-4);

		listButton.performClick();
		// One second of looper time lets the hiding run its course.
		idleFor(1000);
		assertEquals(View.GONE, list(activity).getVisibility());
		assertEquals(activity.getString(R.string.btn_show_map), listButton.getText().toString());
	}

	@Test
	public void movingTheMapSearchesAtItsCentreASecondLater() {
		MainActivity activity = openMap();
		waitForBusinessesAround(activity);
		server.requests.clear();

		map(activity).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(27.76, -15.586)));
		// Half a second after the move no search has gone out yet, because the search waits for a
		// full second without movement.
		idleFor(500);
		assertTrue(server.requests.isEmpty());

		waitUntil(() -> server.requests.contains("GET /api/v3/negocios/lat/27.76/long/-15.586"));
		waitUntil(() -> groupIndex(activity, "Dunes Bakery") == 0);
		// The circle follows the new centre.
		assertEquals(27.76, map(activity).circles.get(0).getCenter().latitude, 1e-6);

		// Text typed while the wait for a map move runs is searched too
		map(activity).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(28.1, -15.42)));
		((EditText) activity.findViewById(R.id.et_Search)).setText("Hall");
		// The name search keeps 0.0 coordinates although the camera moved.
		waitUntil(() -> server.requests.contains("GET /api/v3/negocios/lat/0.0/long/0.0/name/Hall"));
	}

	@Test
	public void typingSearchesByNameAndTheSearchButtonNeedsText() {
		MainActivity activity = openMap();
		EditText search = (EditText) activity.findViewById(R.id.et_Search);
		Button listButton = (Button) activity.findViewById(R.id.btn_BusinessInfo);

		search.setText("Pharmacy");
		// Typing alone starts the search; no button press is needed.
		waitUntil(() -> server.requests.contains("GET /api/v3/negocios/lat/0.0/long/0.0/name/Pharmacy"));
		waitUntil(() -> list(activity).getExpandableListAdapter().getGroupCount() == 1
				&& groupName(activity, 0).equals("Central Pharmacy"));

		search.setText("");
		waitUntil(() -> !activity.isFinishing() && server.requests.size() >= 1);
		server.requests.clear();
		// Touching the field turns the list button into a search button.
		search.performClick();
		assertEquals(activity.getString(R.string.btn_search_map), listButton.getText().toString());
		listButton.performClick();
		// With the field empty the button only warns, and no name search follows.
		assertEquals(activity.getString(R.string.message_empty_input), latestAlertMessage());
		idleFor(100);
		assertFalse(server.requests.toString().contains("/name/"));
	}

	@Test
	public void tappingAMarkerShowsThatBusinessAlone() {
		MainActivity activity = openMap();
		waitForBusinessesAround(activity);
		Marker marker = map(activity).markers.get(0);
		// The marker's title holds the business id, used below to look up the server's name for
		// it.
		String id = marker.getTitle();

		// Returning true means the click was consumed, so the map's own marker behaviour is
		// skipped; the camera move checked next comes from the app.
		assertTrue(map(activity).onMarkerClickListener.onMarkerClick(marker));

		assertEquals(1, list(activity).getExpandableListAdapter().getGroupCount());
		assertEquals(server.businesses.get(id).nombre, groupName(activity, 0));
		assertEquals(marker.getPosition().latitude, map(activity).getCameraPosition().target.latitude, 1e-9);
	}

	@Test
	public void aQueueButtonTakesATurnAndOpensTheTurns() {
		MainActivity activity = openMap();
		waitForBusinessesAround(activity);

		tapQueue(activity, groupIndex(activity, "Big Cafe"), 0);

		Intent next = nextStartedActivity();
		assertEquals(ShowMultiTicket.class.getName(), next.getComponent().getClassName());
		// Taking a turn opens the turns screen with option 1; My Turns uses 2, and the push
		// notification uses 3.
		assertEquals(1, next.getIntExtra(_Global.SWITCH_OPTION, 0));
		assertEquals("POST /api/v3/turnos", server.requests.get(server.requests.size() - 1));
		assertEquals(1, server.turnsOf(DEVICE).size());
		assertEquals("11", SingletonArray.ARRAY_TURNS.get(0).getQueueId());
		assertEquals("013", SingletonArray.ARRAY_TURNS.get(0).getQueueNumber());
		assertEquals("2", SingletonArray.ARRAY_TURNS.get(0).getMarkerPeopleInFront());
		// The business of the new turn is saved, so the next map start reloads it.
		assertEquals("1", _Utility.getArrayBusinessFromShared(app).get(0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aQueueButtonRefusesATurnHeldTwiceOrAFourthOneAndReportsServerAnswers() {
		MainActivity activity = openMap();
		waitForBusinessesAround(activity);
		int cafe = groupIndex(activity, "Big Cafe");
		int hall = groupIndex(activity, "Town Hall");

		// A turn already held on queue 11 makes the first queue button refuse without sending any
		// request.
		SingletonArray.AddTurn("11", "013", "A", "Bar", "Big Cafe", null, "m11", "010", "010", "2", "2", "3'",
				new String[] {"011", "012", "013"}, "d", null, 1, -1, false);
		server.requests.clear();
		tapQueue(activity, cafe, 0);
		assertEquals(activity.getString(R.string.message_exist_turn_in_array), latestAlertMessage());

		SingletonArray.AddTurn("31", "007", "", "Counter", "Central Pharmacy", null, "m31", "005", "005", "1", "1",
				"2'", new String[] {"006", "007"}, "d", null, 1, -1, false);
		SingletonArray.AddTurn("41", "002", "P", "Bread", "Dunes Bakery", null, "m41", "001", "001", "0", "0",
				"1'", new String[] {"002"}, "d", null, 1, -1, false);
		// Three turns held fill the list, so a different queue is refused too.
		tapQueue(activity, cafe, 1);
		assertEquals(activity.getString(R.string.message_array_full), latestAlertMessage());
		assertFalse(server.requests.contains("POST /api/v3/turnos"));

		// Freeing a slot lets the request go out, and the server answers that this queue is
		// inactive.
		SingletonArray.RemoveTurn(2);
		tapQueue(activity, hall, 1);
		waitUntil(() -> activity.getString(R.string.message_inactive_queue).equals(latestAlertMessage()));

		// With the server stopped the request fails: the error alert shows and no turn is added,
		// leaving two.
		server.stop();
		tapQueue(activity, hall, 0);
		waitUntil(() -> activity.getString(R.string.message_error_asynctask).equals(latestAlertMessage()));
		assertEquals(2, SingletonArray.NumberOfTurns());
	}

	@Test
	public void aScannedQueueCodeTakesThatTurn() throws Exception {
		MainActivity activity = openMap();
		// The take-turn button opens ScanQR, which at once asks for the scanner.
		activity.findViewById(R.id.Layout_TakeTurn).performClick();
		ScanQR scan = launch(nextStartedActivity());
		Intent scanner = shadowOf(scan).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
		assertEquals("QR_CODE_MODE", scanner.getStringExtra("SCAN_MODE"));

		// The scanner answers with the code of queue 21, so ScanQR returns to MainActivity
		// carrying that id.
		shadowOf(scan).receiveResult(scanner, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", _Global.URL_WEB + "/21"));
		// The map takes the turn from the extra and moves on to the turns screen.
		MainActivity back = launch(nextStartedActivity());

		Intent next = nextStartedActivity();
		assertEquals(ShowMultiTicket.class.getName(), next.getComponent().getClassName());
		assertEquals("21", SingletonArray.ARRAY_TURNS.get(0).getQueueId());
		assertEquals("053", SingletonArray.ARRAY_TURNS.get(0).getQueueNumber());
		assertTrue(back.isFinishing());
	}

	@Test
	public void aCancelledOrForeignScanGoesBackToTheMap() throws Exception {
		ScanQR scan = Robolectric.buildActivity(ScanQR.class).setup().get();
		Intent scanner = shadowOf(scan).getNextStartedActivityForResult().intent;
		// A cancel returns to the map with no queue id.
		shadowOf(scan).receiveResult(scanner, Activity.RESULT_CANCELED, null);
		Intent next = nextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertNull(next.getStringExtra(ScanQR.EXTRA_QUEUE_ID));

		scan = Robolectric.buildActivity(ScanQR.class).setup().get();
		scanner = shadowOf(scan).getNextStartedActivityForResult().intent;
		// A code without the web prefix gets the not-valid alert, and OK leads back to the map.
		shadowOf(scan).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "hello"));
		assertEquals(scan.getString(R.string.message_not_valid_qr), latestAlertMessage());
		clickAlertButton(DialogInterface.BUTTON_POSITIVE);
		next = nextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertNull(next.getStringExtra(ScanQR.EXTRA_QUEUE_ID));
	}

	@Test
	public void myTurnsOpensTheTurnsOnlyWithTurnsAndBackAsksBeforeClosing() {
		MainActivity empty = openMap();
		// With no turns held, the My Turns entry is disabled.
		assertFalse(empty.findViewById(R.id.Layout_MyTurns).isEnabled());

		SingletonArray.AddTurn("31", "007", "", "Counter", "Central Pharmacy", null, "m31", "005", "005", "1", "1",
				"2'", new String[] {"006", "007"}, "d", null, 1, -1, false);
		MainActivity activity = openMap();
		View myTurns = activity.findViewById(R.id.Layout_MyTurns);
		assertTrue(myTurns.isEnabled());
		myTurns.performClick();
		Intent next = nextStartedActivity();
		assertEquals(ShowMultiTicket.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra(_Global.SWITCH_OPTION, 0));

		MainActivity other = openMap();
		// Back is consumed and only asks; the activity closes after the positive answer.
		assertTrue(other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(other.isFinishing());
		assertEquals(other.getString(R.string.message_close_app), latestAlertMessage());
		clickAlertButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(other.isFinishing());
	}

	@Test
	public void aKnownLocationCentresTheMapAndNoneOffersTheSettings() {
		setLocation(28.1, -15.42);
		ShadowLocationManager locationManager = shadowOf(app.getSystemService(LocationManager.class));
		// A full lifecycle leaves no location listener registered, and a new open registers
		// exactly one.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		assertTrue(locationManager.getLocationUpdateListeners().isEmpty());
		MainActivity activity = openMap();
		assertEquals(1, locationManager.getLocationUpdateListeners().size());
		// After 4.1 s of looper time the camera sits at the device's fix, and a toast says the
		// last search is shown.
		idleFor(4100);
		assertEquals(28.1, map(activity).getCameraPosition().target.latitude, 1e-9);
		assertEquals(activity.getString(R.string.message_showing_last_search), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		openMap();
		// A later open in the same run no longer shows the toast.
		assertNull(ShadowToast.getTextOfLatestToast());

		// With neither provider holding a fix, the map offers the location settings, and the
		// alert's positive button opens them.
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		MainActivity noLocation = openMap();
		assertEquals(noLocation.getString(R.string.message_gps_disabled), latestAlertMessage());
		clickAlertButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStartedActivity().getAction());
	}
}
