/*
 * Schedules one ServiceWaitTimerTask 30 seconds ahead on a daemon Timer; start does nothing while
 * waitTask is set, and restart resets the countdown. A task that has already fired stays in
 * waitTask, so start stays a no-op until stop or restart clears it.
 */
package jp.co.welrirel.android.passnow.conn;

import java.util.Timer;

import jp.co.welrirel.android.passnow.util.DebugLog;

class EnableChangeTimer {
	final AbstractConnectionService service;
	ServiceWaitTimerTask waitTask;
	Timer timer;

	public EnableChangeTimer(final AbstractConnectionService service) {
		this.service = service;
		timer = new Timer(true);
	}

	public void start() {
		if(waitTask == null){
			DebugLog.logDebug("[Timer]Service EnableChangeTimer start 30000msec timer");
			waitTask = new ServiceWaitTimerTask(this);
			timer.schedule(waitTask, 30000L); // 30s 以降に処理を開始
		}
	}

	public void stop() {
		if (waitTask != null) {
			DebugLog.logDebug("[Timer]Service EnableChangeTimer stop timer");
			waitTask.cancel();
		}
		waitTask = null;
	}

	public void restart() {
		stop();
		start();
	}
}
