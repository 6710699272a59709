/*
 * Finishes the owning activity when Bluetooth turns off, or when one of the app's search-end,
 * connect-complete or connect-error broadcasts arrives. CallBaseActivity registers it for exactly
 * these four actions.
 */
package jp.co.welrirel.android.passnow;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.welrirel.android.passnow.util.DebugLog;

/**
 * 通話アクティビティで使用するブロードキャスト受信機。
 *
 */
public class CallEventReceiver extends BroadcastReceiver {

	Activity activity = null;

	public CallEventReceiver(Activity act) {
		this.activity = act;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A receiver built with a null activity ignores every broadcast.
		if ( this.activity==null ) {
			return;
		}

		String action = intent.getAction();
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			// A missing extra defaults to STATE_OFF, so such a broadcast also finishes the
			// activity. Turning-on, turning-off and on states are ignored.
			int state = intent.getIntExtra(
					BluetoothAdapter.EXTRA_STATE,
					BluetoothAdapter.STATE_OFF);

			if (state == BluetoothAdapter.STATE_OFF) {
				if (DebugLog.debugEnabled) {
					DebugLog.logDebug("Call: onReceive -> BT STATE_OFF");
				}
				activity.finish();
			}

		} else if ("jp.co.welrirel.android.passnow.ACTION_SEARCH_END".equals(action)
				|| "jp.co.welrirel.android.passnow.ACTION_CONNECT_ERROR".equals(action)
				|| "jp.co.welrirel.android.passnow.ACTION_CONNECT_COMPLETE".equals(action)) {
			if (DebugLog.debugEnabled) {
				DebugLog.logDebug("Call: onReceive finish()");
			}
			activity.finish();
		}

	}

}
