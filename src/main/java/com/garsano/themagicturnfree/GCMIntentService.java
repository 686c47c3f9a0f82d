/*
 * Handles the GCM callbacks. A registration id is kept in _Global.TOKEN_PUSH, while errors and
 * unregistrations are only logged. Each push message either refreshes the open turns screen or
 * raises a notification. The choice rests on _Global.SHOW_MULTI_TICKET: when it holds a
 * ShowMultiTicket, its pushUpdate runs on the main thread; when it is null, showNotification posts
 * one notification whose tap opens ShowMultiTicket with switch option 3.
 */
package com.garsano.themagicturnfree;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives the GCM registration id and the push messages that tell of a change in the turns.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String CHANNEL_ID = "turns";
	private static final int NOTIFICATION_ID = 1;

	static {
		// A static initializer runs once when the class loads, before any constructor, so the
		// _Global instance exists by the time the constructor hands _Global.SENDER_ID to the base
		// class.
		_Global.getInstance();
	}

	public GCMIntentService() {
		super(_Global.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		_Logs.MessageLogs("GCM", "Registered: " + registrationId, "i", _Global.LOG_STATE);
		// Kept only in memory; later turn requests send whatever this field holds as the push
		// token.
		_Global.TOKEN_PUSH = registrationId;
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		_Logs.MessageLogs("GCM", "Unregistered: " + registrationId, "i", _Global.LOG_STATE);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		_Logs.MessageLogs("GCM", "Message received", "i", _Global.LOG_STATE);

		// Read once into a final local, so the posted Runnable updates the screen that is open
		// now, even if the global is cleared before the Runnable runs.
		final ShowMultiTicket showMultiTicket = _Global.SHOW_MULTI_TICKET;
		if (showMultiTicket != null) {
			// GCMBaseIntentService calls onMessage on its worker thread, so the screen update is
			// posted to the main looper, where views may be touched.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					showMultiTicket.pushUpdate();
				}
			});
		} else {
			showNotification(context);
		}
	}

	@Override
	protected void onError(Context context, String errorId) {
		_Logs.MessageLogs("GCM", "Error: " + errorId, "e", _Global.LOG_STATE);
	}

	private void showNotification(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent i = new Intent(context, ShowMultiTicket.class);
		// This path always uses option 3, and a screen opened with it loads the device's turns
		// from the server.
		i.putExtra(_Global.SWITCH_OPTION, 3);
		// FLAG_UPDATE_CURRENT lets a later push reuse the same pending intent with fresh extras;
		// FLAG_IMMUTABLE is required by recent Android versions when a pending intent is created.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification.Builder builder;
		// Notification channels exist only from Android O; creating the channel again on every
		// push is harmless because an existing id is kept.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}

		builder.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(context.getString(R.string.app_name))
		.setContentText(context.getString(R.string.push_title))
		.setContentIntent(pendingIntent)
		.setAutoCancel(true);

		// A fixed id means each new push replaces the earlier notification instead of adding
		// another; setAutoCancel removes it once tapped.
		manager.notify(NOTIFICATION_ID, builder.build());
	}
}
