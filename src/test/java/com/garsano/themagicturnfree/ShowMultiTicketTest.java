/*
 * Drives the ShowMultiTicket screen against the test server. It checks the layout: the first turn
 * shown expanded, the others as list rows and an empty slot as an add-turn row. It follows the
 * marker poll as the queue is called, with its notices, vibrations and sound, and checks that the
 * poll slows and stops. It also covers cancelling turns, the banner or paid image, and restoring
 * turns after the screen is recreated. The server is changed first and the clock is then advanced
 * with idleFor, so each poll sees the new queue state.
 */
package com.garsano.themagicturnfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garsano.themagicturnfree.data.SingletonArray;
import com.google.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class ShowMultiTicketTest extends AppTestBase {

	private ActivityController<ShowMultiTicket> controller;

	/**
	 * Keeps the controller so a test can later pause, save and destroy the same activity.
	 */
	private ShowMultiTicket openTurns(String... queueIds) {
		controller = openTurnsScreen(queueIds);
		return controller.get();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static ListView list(ShowMultiTicket activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/**
	 * Asks the adapter for a fresh view with no view to recycle, so the row shows what the adapter
	 * builds for that position even when it is off screen.
	 */
	private static View row(ShowMultiTicket activity, int position) {
		return list(activity).getAdapter().getView(position, null, list(activity));
	}

	/**
	 * The last pattern handed to the system Vibrator, so each check sees only the most recent
	 * alert.
	 */
	private long[] vibration() {
		return shadowOf(app.getSystemService(Vibrator.class)).getPattern();
	}

	@Test
	public void theFirstTurnIsExpandedTheOthersAreRowsAndEmptySlotsAddATurn() throws Exception {
		// Queue 21 is taken first and fills the expanded view. Queue 31 becomes row 1, and slot 2
		// stays empty.
		ShowMultiTicket activity = openTurns("21", "31");

		assertEquals("Town Hall", text(activity, R.id.tv_BusinessNameExpanded));
		assertEquals("Registry", text(activity, R.id.tv_QueueNameExpanded));
		assertEquals("R053", text(activity, R.id.tv_NumberExpanded));
		assertEquals("12", text(activity, R.id.tv_PeopleInFrontExpanded));
		assertEquals("300'", text(activity, R.id.tv_EstimateTimeExpanded));
		View row = row(activity, 1);
		assertEquals("Central Pharmacy", text(row, R.id.tv_BusinessNameItem));
		assertEquals("007", text(row, R.id.tv_NumberItem));
		assertEquals("1", text(row, R.id.tv_PeopleInFrontItem));
		assertNotNull(row(activity, 2).findViewById(R.id.layout_AddTurn));
		// Scrolled into view, the empty slot gets a row of its own kind, not a recycled other one
		list(activity).scrollListBy(100);
		idleFor(100);
		assertNotNull(list(activity).getChildAt(list(activity).getChildCount() - 1).findViewById(R.id.layout_AddTurn));

		// Clicking a row swaps it with the expanded turn, in the array as well: Town Hall moves to
		// slot 1.
		list(activity).performItemClick(row, 1, 1);
		idleFor(100);
		assertEquals("Central Pharmacy", text(activity, R.id.tv_BusinessNameExpanded));
		assertEquals("Town Hall", SingletonArray.ARRAY_TURNS.get(1).getBusinessName());

		// The empty slot leads to MainActivity, where another turn can be taken.
		list(activity).performItemClick(row(activity, 2), 2, 2);
		assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

		// With no turns, both the left arrow and the volume-up key go back to MainActivity, and
		// the key also finishes the screen.
		activity = openTurns();
		activity.findViewById(R.id.ib_LeftArrow).performClick();
		assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		activity = openTurns();
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theMarkerPollFollowsTheQueueUntilTheTurnIsServedAndPassed() {
		List<MediaPlayer> sounds = new ArrayList<>();
		// Records every MediaPlayer that is created, so the test can check that the alert sound is
		// released after it plays.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
		ShowMultiTicket activity = openTurns("11");
		assertEquals("2", text(activity, R.id.tv_PeopleInFrontExpanded));
		int polls = polls();

		// One call on queue 11 lowers the people in front from 2 to 1 on the next tick. This gives
		// one short vibration of 500 ms, and the sound player reaches END within 300 ms.
		server.callNext("11");
		idleFor(10000);
		waitUntil(() -> polls() == polls + 1 && "1".equals(text(activity, R.id.tv_PeopleInFrontExpanded)));
		assertEquals("3'", text(activity, R.id.tv_EstimateTimeExpanded));
		assertArrayEquals(new long[] {0, 500}, vibration());
		idleFor(300);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sounds.get(0)).getState());

		// The next call leaves nobody in front, so the "you are next" notice appears and its panel
		// is made visible.
		server.callNext("11");
		idleFor(10000);
		waitUntil(() -> activity.getString(R.string.message_you_are_next).equals(text(activity, R.id.tv_NotificationExpanded)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.LinearLayout_NotificationExpanded).getVisibility());

		// Once the turn is being served, the vibration becomes four 600 ms pulses with 300 ms
		// pauses.
		server.callNext("11");
		idleFor(10000);
		waitUntil(() -> activity.getString(R.string.message_your_turn).equals(text(activity, R.id.tv_NotificationExpanded)));
		assertArrayEquals(new long[] {0, 600, 300, 600, 300, 600, 300, 600}, vibration());

		// Another device takes a turn that is then called, which moves the queue past this turn.
		// The turn becomes passed, state 3.
		server.takeTurn("another device", "11");
		server.callNext("11");
		idleFor(10000);
		waitUntil(() -> activity.getString(R.string.passed_turn).equals(text(activity, R.id.tv_NotificationExpanded)));
		assertEquals(3, SingletonArray.ARRAY_TURNS.get(0).getState());
	}

	@Test
	public void aTurnPastTheMarkersListCountsThePeopleInFrontByTheNumbers() {
		// With a marker list of only five numbers, a turn 12 places back lies outside it. Its
		// count must then come from the difference between the ticket numbers: three calls take 12
		// to 9.
		server.markerListSize = 5;
		server.queues.get("21").tiempoEstimado = 150;
		ShowMultiTicket activity = openTurns("21");
		assertEquals("12", text(activity, R.id.tv_PeopleInFrontExpanded));

		server.callNext("21");
		server.callNext("21");
		server.callNext("21");
		idleFor(10000);
		waitUntil(() -> "9".equals(text(activity, R.id.tv_PeopleInFrontExpanded)));
		assertEquals("22'", text(activity, R.id.tv_EstimateTimeExpanded));
	}

	@Test
	public void theTurnsOpenedFromANotificationArePolledByOneTimer() {
		server.markerListSize = 5;
		server.takeTurn(DEVICE, "21");
		// SWITCH_OPTION 3 opens the screen as a notification does.
		Intent fromNotification = new Intent(app, ShowMultiTicket.class).putExtra(_Global.SWITCH_OPTION, 3);
		ShowMultiTicket activity;
		synchronized (server) {
			// The server answers the turns only after onResume's first tick, as on a slow network
			activity = Robolectric.buildActivity(ShowMultiTicket.class, fromNotification).setup().get();
			idleFor(5000);
		}
		// After the late answer, the next ten seconds must bring exactly one more poll. Two
		// running timers would add more.
		waitUntil(() -> "12".equals(text(activity, R.id.tv_PeopleInFrontExpanded)));
		idleFor(200);
		waitUntil(() -> _Global.FLAG_UPDATE);
		int polls = polls();

		idleFor(5000);
		waitUntil(() -> _Global.FLAG_UPDATE);
		idleFor(5000);
		waitUntil(() -> _Global.FLAG_UPDATE);
		assertEquals(polls + 1, polls());
	}

	@Test
	public void aNewSessionOfTheQueuePassesTheTurn() {
		ShowMultiTicket activity = openTurns("11");

		// A new session start on the queue makes the earlier turn count as passed, state 3,
		// without any call.
		server.restartSession("11", "2026-12-17 08:00:00");
		idleFor(10000);

		waitUntil(() -> activity.getString(R.string.passed_turn).equals(text(activity, R.id.tv_NotificationExpanded)));
		assertEquals(3, SingletonArray.ARRAY_TURNS.get(0).getState());
	}

	@Test
	public void theMarkerPollSlowsToAMinuteWithMoreThanTenInFrontAndStopsOnAnAppError() {
		ShowMultiTicket activity = openTurns("21");
		// One call takes queue 21 from 12 to 11 in front, which is above ten, so the poll should
		// slow down.
		server.callNext("21");
		idleFor(10000);
		waitUntil(() -> "11".equals(text(activity, R.id.tv_PeopleInFrontExpanded)));
		// The tick already due keeps the old pace once more
		int pollsAtUpdate = polls();
		idleFor(10000);
		waitForAnsweredPolls(pollsAtUpdate + 1);
		int polls = polls();

		// No poll comes in the next 50 seconds, and one comes within the following 10, which gives
		// a one-minute pace.
		idleFor(50000);
		assertEquals(polls, polls());
		idleFor(10000);
		waitForAnsweredPolls(polls + 1);

		// With the error flag set and the server stopped, the failing poll shows the app-error
		// alert. No further poll is made in the next two minutes.
		_Global.FLAG_ERROR_APP = true;
		server.stop();
		idleFor(60000);
		waitUntil(() -> activity.getString(R.string.message_error_app).equals(latestAlertMessage()));
		int pollsAtError = polls();
		idleFor(120000);
		assertEquals(pollsAtError, polls());
	}

	@Test
	public void cancellingTheTurnsDeletesThemAndTheLastOneLeavesForTheMap() {
		ShowMultiTicket activity = openTurns("11", "31");
		int polls = polls();

		// A refused removal keeps the turn, and the turns are polled again
		server.failingPath = "turnos/" + DEVICE + "/bidinegocios";
		activity.findViewById(R.id.ib_TrashExpanded).performClick();
		activity.findViewById(R.id.btn_ConfirmRemove).performClick();
		// A refused removal still leads to a new poll, and both turns stay in the array.
		waitForAnsweredPolls(polls + 1);
		assertEquals(2, SingletonArray.NumberOfTurns());
		server.failingPath = null;

		// Confirming again deletes the expanded turn (11) on the server. Queue 31's turn then
		// moves into the expanded view, and one turn is left on the server.
		activity.findViewById(R.id.btn_ConfirmRemove).performClick();
		waitUntil(() -> server.requests.contains("DELETE /api/v3/turnos/" + DEVICE + "/bidinegocios/11"));
		waitUntil(() -> SingletonArray.NumberOfTurns() == 1);
		assertEquals("Central Pharmacy", text(activity, R.id.tv_BusinessNameExpanded));
		assertEquals(1, server.turnsOf(DEVICE).size());
		waitForAnsweredPolls(polls + 2);

		// Removing the last turn empties the server list, opens MainActivity and finishes the
		// screen.
		activity.findViewById(R.id.btn_ConfirmRemove).performClick();
		assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertTrue(server.turnsOf(DEVICE).isEmpty());
	}

	@Test
	public void aFreeTurnGetsTheBannerAndAPaidOneItsOwnImage() {
		// Queue 11's free turn gets an AdView in the banner frame, with the frame and the image
		// both hidden.
		ShowMultiTicket free = openTurns("11");
		FrameLayout adContainer = (FrameLayout) free.findViewById(R.id.FrameLayout_AdView);
		assertTrue(adContainer.getChildAt(0) instanceof AdView);
		assertEquals(View.GONE, adContainer.getVisibility());
		assertEquals(View.GONE, free.findViewById(R.id.iv_ImageAds).getVisibility());

		server.turns.clear();
		// Queue 12's paid turn fetches /img/ad.png and shows it, with no banner added. Queue 31
		// gets neither.
		ShowMultiTicket paid = openTurns("12");
		waitUntil(() -> server.requests.contains("GET /img/ad.png"));
		waitUntil(() -> paid.findViewById(R.id.iv_ImageAds).getVisibility() == View.VISIBLE);
		assertEquals(0, ((FrameLayout) paid.findViewById(R.id.FrameLayout_AdView)).getChildCount());

		server.turns.clear();
		ShowMultiTicket none = openTurns("31");
		assertEquals(0, ((FrameLayout) none.findViewById(R.id.FrameLayout_AdView)).getChildCount());
		assertEquals(View.GONE, none.findViewById(R.id.iv_ImageAds).getVisibility());
	}

	@Test
	public void theTurnsAreStoredOnLeavingAndReloadedWhenTheScreenIsRecreated() {
		openTurns("31");
		Bundle saved = new Bundle();
		// The activity goes through the full teardown, saving its state. The array is then
		// cleared, so only the saved data can bring the turn back in the screen rebuilt from the
		// same intent and bundle.
		controller.pause().saveInstanceState(saved).stop().destroy();
		SingletonArray.ResetAllItems();

		ShowMultiTicket recreated = Robolectric.buildActivity(ShowMultiTicket.class, controller.getIntent()).setup(saved).get();

		assertEquals(1, SingletonArray.NumberOfTurns());
		assertEquals("Central Pharmacy", text(recreated, R.id.tv_BusinessNameExpanded));
	}
}
