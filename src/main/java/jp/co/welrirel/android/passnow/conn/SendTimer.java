/*
 * Arms a single 30-second TimeoutTask on a daemon Timer; when it fires, the task asks the
 * connection's controller to cancel the thread. A fired task stays referenced, so schedule re-arms
 * only after cancelTask clears it. cancelTimer must come last, because it nulls the timer that
 * schedule uses.
 */
package jp.co.welrirel.android.passnow.conn;

import java.util.Timer;

import jp.co.welrirel.android.passnow.util.DebugLog;

class SendTimer {
	final PairConnection connection;
	Timer timer;
    TimeoutTask task;
    AbstractConnectionThread thread;

    SendTimer(PairConnection connection, AbstractConnectionThread thread) {
	this.connection = connection;
	timer = new Timer(true);
        this.thread = thread;
    }

    void schedule() {
        // A pending task makes repeated calls do nothing, so the 30 seconds count from the first
        // call, not the latest.
        if (task == null) {
	    if (DebugLog.debugEnabled) {DebugLog.logDebug("[Timer]TimerSendAndReceive() start 30000msec timer");}
    	    task = new TimeoutTask(connection, thread);
	    timer.schedule(task, 30 * 1000);
        }
    }

    void cancelTask() {
	if (task != null) {
	    if (DebugLog.debugEnabled) {DebugLog.logDebug("[Timer]TimerSendAndReceive stop timer");}
	    task.cancel();
	}
	task = null;
    }

    void cancelTimer() {
	if (timer != null) {
		timer.cancel();
	}
	timer = null;
    }
}
