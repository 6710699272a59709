/*
 * Runs on the timer's background thread when the 30-second wait from WifiOnTimer ends, and reports
 * the Wi-Fi connection as failed with code -1, the same code the receiver uses for a connect
 * error.
 */
package jp.co.welrirel.android.passnow.dialog;

import java.util.TimerTask;

class WifiOnTimerTask extends TimerTask {
	final TopFragment fragment;

	WifiOnTimerTask(final TopFragment outer) {
		fragment = outer;
	}

	@Override
	public void run() {
		if(jp.co.welrirel.android.passnow.util.DebugLog.debugEnabled) {
			jp.co.welrirel.android.passnow.util.DebugLog.logDebug("[Timer]TimerWiFiOn TimeFireTask run start TopFragment");
		}
		fragment.aftercareForWifiConnectionFailed(-1);
	}
}
