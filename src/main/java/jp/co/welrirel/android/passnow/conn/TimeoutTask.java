package jp.co.welrirel.android.passnow.conn;

import java.util.TimerTask;

import jp.co.welrirel.android.passnow.util.DebugLog;

/**
 * Runs on the Timer's thread. It reports the timeout through the connection's controller using the
 * connection's current function.
 */
class TimeoutTask extends TimerTask {
		AbstractConnectionThread thread;
		final PairConnection connection;

		TimeoutTask(PairConnection connection, AbstractConnectionThread thread) {
            this.connection = connection;
	        this.thread = thread;
		}

		public void run() {
			if (DebugLog.debugEnabled) {DebugLog.logDebug("[Timer]TimeFireTask run start "
			                    + " thread=" + thread);}
			connection.getController().cancelConnection(thread, connection.function);
		}
}
