package jp.co.welrirel.android.passnow.conn.wifi;

import java.util.Timer;

import jp.co.welrirel.android.passnow.util.DebugLog;

class ConnectionTimer {
	final WifiConnector connector;
	ConnectionTimerTask discoverTask;
	Timer timer;

	public ConnectionTimer(WifiConnector connector) {
		this.connector = connector;
		// Daemon timer, so a pending timeout does not keep the process alive.
		this.timer = new Timer(true);
	}

	public void startTimer(){
		// At most one task is pending; further startTimer calls are ignored until stopTimer clears
		// it.
		if (this.discoverTask == null){
			DebugLog.logInfo("TimerDiscoverPeers.start()");
			this.discoverTask = new ConnectionTimerTask(this.connector);
			this.timer.schedule( this.discoverTask, 30000L );
		}
	}

	public void stopTimer(){
		DebugLog.logInfo("TimerDiscoverPeers.stop()");
		// A cancelled TimerTask cannot be scheduled again, so startTimer always creates a new one.
		if( this.discoverTask != null ) this.discoverTask.cancel();
		this.discoverTask = null;
	}

	public void restartTimer() {
		stopTimer();
		startTimer();
	}
}
