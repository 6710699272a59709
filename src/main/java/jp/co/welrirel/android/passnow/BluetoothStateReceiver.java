/*
 * Closes the incoming-call screen when Bluetooth turns off. onReceive reads the adapter state from
 * the broadcast and, on STATE_OFF, cancels the activity's pending timeout task on its handler,
 * then finishes the activity.
 */
package jp.co.welrirel.android.passnow;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.welrirel.android.passnow.util.DebugLog;

/**
 * Bluetooth OFF のイベントを本画面でも受け取る処理。
 */
class BluetoothStateReceiver extends BroadcastReceiver {
	final PassnowIncomingShowActivity outer;

	BluetoothStateReceiver(PassnowIncomingShowActivity a) {
		outer = a;
	}

	/**
	 * Bluetooth 状態変化時のコールバック。
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// An intent without EXTRA_STATE falls back to STATE_OFF, so it also closes the screen.
		final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.STATE_OFF);
		switch (state) {
		case BluetoothAdapter.STATE_OFF:
			if (DebugLog.debugEnabled) {
				DebugLog.logDebug("Incoming: onReceive -> BT STATE_OFF");
			}
			// The timeout task is removed before finish so it cannot run against an activity that
			// is already closing.
			outer.handler.removeCallbacks(outer.timeoutTask);
			outer.finish();
			break;

		default:
			break;
		}
	}
}
