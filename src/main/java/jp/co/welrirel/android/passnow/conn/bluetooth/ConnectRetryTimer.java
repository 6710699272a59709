/*
 * Wraps a daemon java.util.Timer that runs a ConnectTimeoutTask once, 60 seconds after startTimer,
 * for an outgoing connection attempt. stopTimer cancels the pending task, and
 * BtConnectionManager.stopRetryTimer also drops this object.
 */
package jp.co.welrirel.android.passnow.conn.bluetooth;

import java.util.Timer;

import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.util.DebugLog;

/**
 * Schedules a 60 second timeout for an outgoing connection attempt.
 */
class ConnectRetryTimer {
    final BtConnectionManager manager;

    Timer timer;
    ConnectTimeoutTask timerTask;
    /**
     * Guards timerTask so that start and stop from different threads see one task. startTimer
     * ignores calls while a task is pending, so the first call's connection info is used.
     */
    Object lock;

    public ConnectRetryTimer(BtConnectionManager manager) {
        this.manager = manager;
        lock = new Object();
        if (DebugLog.verboseEnabled) DebugLog.logDebug("[Timer]BT : TimerConection()");
        timer = new Timer(true);
    }

    public void stopTimer() {
        synchronized (lock) {
            if (timerTask != null) {
                if (DebugLog.verboseEnabled) DebugLog.logDebug("[Timer]BT :TimerConection stop timer");
                timerTask.cancel();
            }
            timerTask = null;
        }
    }

    public void startTimer(ConnectionInfo connectionInfo) {
        synchronized (lock) {
            if (timerTask == null) {
                if (DebugLog.verboseEnabled) DebugLog.logDebug("[Timer]BT : TimerConection start 60sec timer");
                timerTask = new ConnectTimeoutTask(manager, connectionInfo);
                timer.schedule(timerTask, 60000);
            }
        }
   }
}
