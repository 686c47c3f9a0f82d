/*
 * Activity with no screen of its own that starts an external QR scanner and turns its answer into
 * a trip back to MainActivity. onCreate sends the scan request. onActivityResult keeps only codes
 * made of _Global.URL_WEB, a slash and a non-empty queue id, then uses SingletonArray to refuse an
 * id already held or a full turn list. Every path ends in goToMainActivity, which carries the
 * queue id only on success. A missing scanner, a cancel, a bad code and each refusal return with
 * no id; the refusals do so after an alert the user must confirm.
 */
package com.garsano.themagicturnfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.garsano.themagicturnfree.data.SingletonArray;

/**
 * Asks the device's QR scanner app for a queue code (URL_WEB + "/" + queue id) and hands the
 * queue id to MainActivity, which takes the turn.
 */
public class ScanQR extends Activity {

	public static final String EXTRA_QUEUE_ID = "QUEUE_ID";

	private static final int REQUEST_SCAN = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both singletons are created here so the checks in onActivityResult find _Global.URL_WEB
		// and the turn list in place.
		_Global.getInstance();
		SingletonArray.getInstance();

		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		try {
			startActivityForResult(intent, REQUEST_SCAN);
		} catch (ActivityNotFoundException e) {
			_Logs.MessageLogs("ScanQR", "No QR scanner app", "w", _Global.LOG_STATE);
			// Without a scanner app the activity would stay open with nothing on screen, so it
			// returns to the map at once.
			goToMainActivity(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK || data == null) {
			goToMainActivity(null);
			return;
		}

		String code = data.getStringExtra("SCAN_RESULT");
		String prefix = _Global.URL_WEB + "/";
		_Logs.SystemLog("QRCode read: " + code, _Global.LOG_STATE);

		// For a prefix P, the code P + "21" yields queue id "21"; P alone is refused by the length
		// check, and "hello" by startsWith.
		if (code == null || !code.startsWith(prefix) || code.length() == prefix.length()) {
			showAlertAndGoBack(R.string.message_not_valid_qr);
		} else {
			String queueId = code.substring(prefix.length());

			// The same checks as the queue button of the map's list
			if (SingletonArray.ExistIdInArray(queueId)) {
				showAlertAndGoBack(R.string.message_exist_turn_in_array);
			} else if (SingletonArray.NumberOfTurns() == SingletonArray.NUM_MAX_ITEMS) {
				showAlertAndGoBack(R.string.message_array_full);
			} else {
				goToMainActivity(queueId);
			}
		}
	}

	private void showAlertAndGoBack(int message) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.warning)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				goToMainActivity(null);
			}
		})
		.show();
	}

	private void goToMainActivity(String queueId) {
		Intent i = new Intent(this, MainActivity.class);
		// CLEAR_TOP brings an existing MainActivity in the task forward, closing what lies above
		// it, instead of stacking a second map.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (queueId != null) {
			i.putExtra(EXTRA_QUEUE_ID, queueId);
		}
		startActivity(i);
		// Finishing keeps Back on the map from landing on this empty activity.
		finish();
	}
}
