/*
 * Holds at most one pending 30-second task that reports a Wi-Fi connection failure to the
 * fragment. start schedules the task if none is pending, and stop cancels and forgets it.
 */
package jp.co.welrirel.android.passnow.dialog;

import java.util.Timer;

class WifiOnTimer {
	final TopFragment fragment;
	WifiOnTimerTask task;
	Timer timer;

	WifiOnTimer(final TopFragment outer) {
		fragment = outer;
		// The Timer runs on a daemon thread and is reused across start and stop, since stop
		// cancels only the task.
		timer = new Timer(true);
	}

	void start() {

		if(task == null) {
			if(jp.co.welrirel.android.passnow.util.DebugLog.debugEnabled) {
				jp.co.welrirel.android.passnow.util.DebugLog.logDebug("[Timer]TimerWiFiOn() start 30000msec timer");
			}
			task = new WifiOnTimerTask(fragment);
			timer.schedule(task, 30000);
		}
	}

	void stop() {
		if(task != null) {
			if(jp.co.welrirel.android.passnow.util.DebugLog.debugEnabled) {
				jp.co.welrirel.android.passnow.util.DebugLog.logDebug("[Timer]TimerWiFiOn stop timer");
			}
			task.cancel();
		}
		task = null;
	}
}
