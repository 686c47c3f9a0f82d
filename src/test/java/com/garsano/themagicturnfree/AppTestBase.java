/*
 * Prepares every test. The app's singletons are reset through their static instance fields and
 * rebuilt, a local QueueServer is started and _Global.URL_BASE_API is pointed at it, and the
 * shadowed device gets the Play Store package, the DEVICE id and playable media. After each test
 * the server stops and Universal Image Loader is destroyed. The helpers work with Robolectric's
 * paused main looper: the app's requests finish on background threads while their results land on
 * the looper, so waitUntil alternates looper time with real sleeping. The turn and dialog helpers
 * are built on waitUntil.
 */
package com.garsano.themagicturnfree;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.garsano.themagicturnfree.data.SingletonArray;
import com.nineoldandroids.animation.ValueAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import queueserver.QueueServer;

/**
 * Runs each test against a fresh queue server stand-in, with the app's singletons reset and the
 * device set up as the app expects it: Play Store present, a device id, sounds that can play.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * The id the telephony shadow reports; the server keys the device's turns by it, as in
	 * server.turnsOf(DEVICE).
	 */
	protected static final String DEVICE = "356938035643809";
	/** The turns screen's marker poll, as the server records it. */
	protected static final String POLL = "POST /api/v3/turnomarcadors";

	protected QueueServer server;
	protected Application app;

	@Before
	public void setUpDeviceAndServer() throws Exception {
		// Animations are kept in static lists that would otherwise carry over from the previous
		// test.
		ValueAnimator.clearAllAnimations();
		// Static fields outlive a single test, so each singleton is set to null first to make
		// getInstance build a new one.
		resetSingleton(_Global.class);
		resetSingleton(SingletonArray.class);
		_Global.getInstance();
		SingletonArray.getInstance();

		server = QueueServer.start();
		// Every API request of the app now goes to this server.
		_Global.URL_BASE_API = server.baseUrl();

		app = RuntimeEnvironment.getApplication();
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(app.getPackageManager()).installPackage(store);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(DEVICE);
		// Gives every data source a 200 ms duration and no preparation delay, so the app's sounds
		// prepare and play instead of failing.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
	}

	@After
	public void stopServer() {
		server.stop();
		// ImageLoader keeps its first configuration until destroyed, so destroying it lets the
		// next test initialise it afresh.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	/**
	 * The class must have a static field named instance; otherwise NoSuchFieldException fails the
	 * set-up.
	 */
	private static void resetSingleton(Class<?> type) throws Exception {
		Field instance = type.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Runs the main looper on, with real time for the background requests, until the condition holds. */
	protected static void waitUntil(BooleanSupplier condition) {
		// Ten seconds of wall-clock time, not looper time.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// 20 ms of looper time runs due callbacks and timers; without it, results posted by
			// request threads would never be handled. The sleep then lets those threads work in
			// real time without the loop spinning.
			idleFor(20);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	protected int polls() {
		int count = 0;
		for (String request : server.requests) {
			// Exact match, so only marker polls are counted and other requests are not.
			if (request.equals(POLL)) {
				count++;
			}
		}
		return count;
	}

	/** Waits until the server saw that many polls and the app has handled the last answer. */
	protected void waitForAnsweredPolls(int count) {
		waitUntil(() -> polls() == count && _Global.FLAG_UPDATE);
	}

	/** Moves the main looper's clock on, running what falls due. */
	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits for the next activity the app starts. */
	protected Intent nextStartedActivity() {
		final Intent[] started = new Intent[1];
		// The one-element array lets the lambda keep the intent it pulled, since a lambda cannot
		// assign a local.
		waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		return started[0];
	}

	/** The message of the alert on screen, or null when none shows. */
	protected static String latestAlertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed dialog stays the latest one, so isShowing is checked before its message is
		// read.
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	/** Presses a button of the alert on screen and lets its handler run. */
	protected static void clickAlertButton(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idleFor(10);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Starts the app as a returning user does; Splash opens the next screen with the device's turns. */
	protected Intent startFromSplash() {
		_Utility.setTutorialShowedInShared(app, true);
		Robolectric.buildActivity(Splash.class).setup();
		return nextStartedActivity();
	}

	/**
	 * Takes the turns on the server, then opens the turns screen as Splash does and waits for the
	 * answer to its first marker poll, so that later server changes reach the next poll.
	 */
	protected ActivityController<ShowMultiTicket> openTurnsScreen(String... queueIds) {
		for (String queueId : queueIds) {
			server.takeTurn(DEVICE, queueId);
		}
		ActivityController<ShowMultiTicket> controller =
				Robolectric.buildActivity(ShowMultiTicket.class, startFromSplash()).setup();
		// Looper time first lets work started during setup fall due before the wait on
		// FLAG_UPDATE.
		idleFor(200);
		waitUntil(() -> _Global.FLAG_UPDATE);
		return controller;
	}

	/** Starts the activity that an intent of the app names, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
		// The unchecked cast trusts the caller's T; a mismatch shows up as a ClassCastException
		// where the result is used.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
