/*
 * Checks the Splash start-up path. Without the Play Store an alert closes the app, and on the
 * first run the tutorial opens. Otherwise the server's API version is checked first, and only an
 * equal version leads to fetching the device's turns. The fetched turns go into SingletonArray
 * with their state, people in front, notice and animation type. Splash then opens the turns
 * screen, or the map when there are none.
 */
package com.garsano.themagicturnfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.garsano.themagicturnfree.data.MultiTicketBusiness;
import com.garsano.themagicturnfree.data.SingletonArray;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashTest extends AppTestBase {

	@Test
	public void noTurnsOnTheServerOpensTheMap() {
		Intent next = startFromSplash();

		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(0, SingletonArray.NumberOfTurns());
	}

	@Test
	public void aTurnOnTheServerIsShownOnTheTurnsScreen() throws Exception {
		server.takeTurn(DEVICE, "11");

		Intent next = startFromSplash();

		assertEquals(ShowMultiTicket.class.getName(), next.getComponent().getClassName());
		// Turns found at start-up open ShowMultiTicket with SWITCH_OPTION 2, whereas a
		// notification opens it with 3.
		assertEquals(2, next.getIntExtra(_Global.SWITCH_OPTION, 0));
		ShowMultiTicket turns = launch(next);
		assertEquals("A013", text(turns, R.id.tv_NumberExpanded));
		assertEquals("Big Cafe", text(turns, R.id.tv_BusinessNameExpanded));
	}

	@Test
	public void turnsWaitingServedAndPassedAreStoredAsTheirStatesSay() {
		// The turns are stored in the order taken. On 11 the device is waiting, and two calls on
		// 31 reach its number, so it is being served. On 41 the device's turn is followed by
		// another's, and two calls move past it, so it is passed.
		server.takeTurn(DEVICE, "11");
		server.takeTurn(DEVICE, "31");
		server.callNext("31");
		server.callNext("31");
		server.takeTurn(DEVICE, "41");
		server.takeTurn("another device", "41");
		server.callNext("41");
		server.callNext("41");

		startFromSplash();

		MultiTicketBusiness waiting = SingletonArray.ARRAY_TURNS.get(0);
		// A waiting turn keeps its count and estimate, with no notice and animation type -1.
		assertEquals("2", waiting.getMarkerPeopleInFront());
		assertEquals("180'", waiting.getMarkerEstimateTime());
		assertNull(waiting.getNotificationMessage());
		assertEquals(-1, waiting.getAnimationType());
		MultiTicketBusiness served = SingletonArray.ARRAY_TURNS.get(1);
		assertEquals(2, served.getState());
		// A served turn (state 2) shows "-" in front, the "your turn" notice and animation type 0.
		assertEquals("-", served.getMarkerPeopleInFront());
		assertEquals(app.getString(R.string.message_your_turn), served.getNotificationMessage());
		assertEquals(0, served.getAnimationType());
		MultiTicketBusiness passed = SingletonArray.ARRAY_TURNS.get(2);
		assertEquals(3, passed.getState());
		// A passed turn (state 3) shows "-" as its estimate and the "passed turn" notice.
		assertEquals("-", passed.getMarkerEstimateTime());
		assertEquals(app.getString(R.string.passed_turn), passed.getNotificationMessage());
	}

	@Test
	public void theNextInLineIsToldSo() {
		server.takeTurn(DEVICE, "31");
		server.callNext("31");

		startFromSplash();

		// One call on 31 leaves 0 in front, which gives the "you are next" notice and animation
		// type 1.
		assertEquals("0", SingletonArray.ARRAY_TURNS.get(0).getMarkerPeopleInFront());
		assertEquals(app.getString(R.string.message_you_are_next), SingletonArray.ARRAY_TURNS.get(0).getNotificationMessage());
		assertEquals(1, SingletonArray.ARRAY_TURNS.get(0).getAnimationType());
	}

	@Test
	public void aServerErrorOnTheTurnsShowsTheErrorAlert() {
		// The tutorial is marked as seen so Splash goes to the server. Making every "turnos"
		// request fail then gives the network error alert and starts no screen.
		_Utility.setTutorialShowedInShared(app, true);
		server.failingPath = "turnos";

		Robolectric.buildActivity(Splash.class).setup();

		waitUntil(() -> app.getString(R.string.message_error_asynctask).equals(latestAlertMessage()));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void withoutThePlayStoreTheAlertClosesTheApp() {
		// With the Play Store package removed, Splash shows its alert before any server request,
		// and the positive button finishes it.
		shadowOf(app.getPackageManager()).removePackage("com.android.vending");

		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();

		assertEquals(splash.getString(R.string.message_google_play_not_installed), latestAlertMessage());
		clickAlertButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(splash.isFinishing());
		assertTrue(server.requests.isEmpty());
	}

	@Test
	public void theFirstRunOpensTheTutorialAfterASecondAndAHalfOrAtOnceWithTheButton() {
		Robolectric.buildActivity(Splash.class).setup();
		// On the first run nothing starts at 1400 ms, and the tutorial starts at 1500 ms, without
		// contacting the server.
		idleFor(1400);
		assertNull(shadowOf(app).getNextStartedActivity());
		idleFor(100);
		assertEquals(ShowTutorial.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(server.requests.isEmpty());

		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// The button opens the tutorial at once. Because Splash is finishing, the delayed start
		// does not open a second tutorial after it.
		splash.findViewById(R.id.btn_ShowTutorial).performClick();
		assertEquals(ShowTutorial.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		idleFor(2000);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aNewerServerVersionAsksForTheUpdateAndChecksNoTurns() {
		_Utility.setTutorialShowedInShared(app, true);
		// A server API version of "4" counts as newer. The update alert appears, and the turns are
		// never requested.
		server.versionApi = "4";

		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		waitUntil(() -> splash.getString(R.string.message_different_api_version).equals(latestAlertMessage()));

		// The positive button opens the Play Store link. On a second Splash the negative button
		// just finishes it.
		clickAlertButton(DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse(_Global.URL_GOOGLE_PLAY), store.getData());
		assertFalse(server.requests.toString().contains("turnos"));

		Splash other = Robolectric.buildActivity(Splash.class).setup().get();
		waitUntil(() -> other.getString(R.string.message_different_api_version).equals(latestAlertMessage()));
		clickAlertButton(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(other.isFinishing());
	}
}
