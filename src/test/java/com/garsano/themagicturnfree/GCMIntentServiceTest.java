/*
 * Checks the push path of GCMIntentService against the local server. The registration id that
 * MainActivity obtains must become the push token of a later turn. A push must refresh an open
 * turns screen or, once the screen is gone, post a notification that reopens it. Intents are
 * delivered by calling onHandleIntent directly on a created service, so each callback runs
 * synchronously on the test thread.
 */
package com.garsano.themagicturnfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class GCMIntentServiceTest extends AppTestBase {

	/**
	 * The action of an incoming GCM message; GCMBaseIntentService hands such intents to onMessage.
	 */
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private static void deliver(Intent intent) {
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	@Test
	public void theRegistrationFromTheMapBecomesThePushTokenOfLaterTurns() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// The first map start asks for registration by starting a service, which must be
		// GCMIntentService.
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());

		deliver(registration);

		String token = GCMRegistrar.getRegistrationId(app);
		assertTrue(token.length() > 0);
		assertEquals(token, _Global.TOKEN_PUSH);
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Once registered, a second map start starts no service.
		assertNull(shadowOf(app).getNextStartedService());
		new _Asynctasks(again).PostOrderNumber(again, DEVICE, "31", _Global.TOKEN_PUSH, "en");
		waitUntil(() -> !server.turnsOf(DEVICE).isEmpty());
		assertEquals(token, server.turnsOf(DEVICE).get(0).tokenPush);
	}

	@Test
	public void aPushUpdatesTheOpenTurnsAtOnceOrNotifiesAndReloadsThemWhenClosed() throws Exception {
		ActivityController<ShowMultiTicket> controller = openTurnsScreen("11");
		ShowMultiTicket turns = controller.get();
		// One call on queue 11 moves the turn from 2 people in front to 1, which the push must
		// bring to the screen.
		server.callNext("11");

		deliver(new Intent(RECEIVE));
		waitUntil(() -> "1".equals(text(turns, R.id.tv_PeopleInFrontExpanded)));

		// A push whose marker request fails leaves the timer polling
		idleFor(200);
		waitUntil(() -> _Global.FLAG_UPDATE);
		server.failingPath = "turnomarcadors";
		deliver(new Intent(RECEIVE));
		int polls = polls();
		// The failed marker request still counts as one poll.
		waitForAnsweredPolls(polls + 1);
		server.failingPath = null;
		// Ten seconds of looper time let the screen's timer fire, and one more poll shows that the
		// failure did not stop it.
		idleFor(10000);
		waitUntil(() -> polls() == polls + 2);

		controller.pause().stop().destroy();
		server.callNext("11");
		// With the screen destroyed, this push takes the notification branch.
		deliver(new Intent(RECEIVE));

		NotificationManager manager = app.getSystemService(NotificationManager.class);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(3, open.getIntExtra(_Global.SWITCH_OPTION, 0));
		server.requests.clear();
		ShowMultiTicket reopened = launch(open);
		// The reopened screen loads the device's turns from the server.
		waitUntil(() -> server.requests.contains("GET /api/v3/turnos/" + DEVICE));
		// After the second call nobody is in front, so the screen shows its you-are-next text.
		waitUntil(() -> reopened.getString(R.string.message_you_are_next).equals(text(reopened, R.id.tv_NotificationExpanded)));
	}
}
