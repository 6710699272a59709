/*
 * Waits for Bluetooth to come on. On each broadcast it checks the application's Bluetooth flag
 * and, once it is enabled, unregisters the activity's bluetoothReceiver, clears that field and
 * shows the summary or pairing screen.
 */
package jp.co.welrirel.android.passnow;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PairWaitReceiver extends BroadcastReceiver {
	final PassNowActivity activity;
	private final Activity ownerActivity;

	PairWaitReceiver(PassNowActivity a, Activity b) {
		activity = a;
		ownerActivity = b;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		PassnowApplication app = (PassnowApplication) activity
				.getApplication();
		if (app.isBluetoothEnabled()) {
			// Unregistered through ownerActivity, which must be the context that registered the
			// receiver, or unregisterReceiver throws IllegalArgumentException.
			this.ownerActivity.unregisterReceiver(activity.bluetoothReceiver);
			activity.bluetoothReceiver = null;

			this.activity.showSummaryOrPairingFragment();
		}
	}
}
