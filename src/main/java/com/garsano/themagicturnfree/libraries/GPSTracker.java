/*
 * Takes one snapshot of the last known location in the constructor and never asks for updates, so
 * a tracker's values stay fixed for its whole life; a fresher fix needs a new tracker.
 * canGetLocation tells whether that snapshot exists, and callers must check it before reading
 * latitude or longitude. showSettingsAlert offers the system location settings and keeps
 * _Global.FLAG_SHOWING_GPS_ALERT raised while the alert is up.
 */
package com.garsano.themagicturnfree.libraries;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.garsano.themagicturnfree.R;
import com.garsano.themagicturnfree._Global;

/**
 * Reads the device's last known location, from the GPS provider first and then from the network.
 */
public class GPSTracker {

	private Context context;
	private Location location;

	public GPSTracker(Context context) {
		this.context = context;

		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The GPS fix is preferred; the network provider is asked only when GPS has none, and
		// location stays null if both are empty.
		location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
	}

	public boolean canGetLocation() {
		return location != null;
	}

	public double getLatitude() {
		// Throws NullPointerException when canGetLocation is false.
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	/**
	 * Offers the location settings; the flag keeps a second alert away while this one shows.
	 */
	public void showSettingsAlert() {
		_Global.FLAG_SHOWING_GPS_ALERT = true;

		// The context must be able to show a dialog, which means an Activity.
		new AlertDialog.Builder(context)
		.setTitle(R.string.warning)
		.setMessage(R.string.message_gps_disabled)
		.setNegativeButton(android.R.string.cancel, null)
		.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		})
		.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Runs on every dismissal, whether by Cancel, Settings or Back, so the flag is
				// always lowered.
				_Global.FLAG_SHOWING_GPS_ALERT = false;
			}
		})
		.show();
	}
}
