/*
 * Runs one 30-second connection timeout for a WifiConnector on a daemon Timer thread. When the
 * timeout fires, ConnectionTimerTask calls haltWifiDisconnect on that connector.
 */
package jp.co.welrirel.android.passnow.conn.wifi;

import java.util.Timer;

import jp.co.welrirel.android.passnow.util.DebugLog;

class ConnectionTimer {
	final WifiConnector connector;
	ConnectionTimerTask timeoutTask;
	Timer timer;

	public ConnectionTimer(WifiConnector connector) {
		this.connector = connector;
		this.timer = new Timer(true);
	}

	public void startTimer(){
		// A task that has already fired still counts as pending. Only stopTimer or restartTimer
		// lets a new one be scheduled.
		if (this.timeoutTask == null){
			DebugLog.logInfo("TimerDiscoverPeers.start()");
			this.timeoutTask = new ConnectionTimerTask(this.connector);
			// 30000L is 30 s.
			this.timer.schedule( this.timeoutTask, 30000L );
		}
	}

	public void stopTimer(){
		DebugLog.logInfo("TimerDiscoverPeers.stop()");
		if( this.timeoutTask != null ) this.timeoutTask.cancel();
		this.timeoutTask = null;
	}

	public void restartTimer() {
		stopTimer();
		startTimer();
	}
}
