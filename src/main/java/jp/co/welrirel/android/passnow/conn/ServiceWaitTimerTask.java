package jp.co.welrirel.android.passnow.conn;

import java.util.TimerTask;

import jp.co.welrirel.android.passnow.util.DebugLog;

/**
 * Runs on the timer thread once the 30 s wait expires.
 */
class ServiceWaitTimerTask extends TimerTask {

	final EnableChangeTimer owner;

	ServiceWaitTimerTask(final EnableChangeTimer enableTimer) {
		owner = enableTimer;
	}

	@Override
	public void run() {
		DebugLog.logDebug("[Timer]Service WaitTimer run start " + "getIsFromSetting()="
				+ owner.service.isBonding());

		// Picks the function whose status is 2 and looks up its thread; target can be null.
		final int function = owner.service.functionManager.getFunctionFromStatus(2);
		final AbstractConnectionThread target = owner.service.functionManager.getThreadFromFunction(function);
		DebugLog.logDebug("[Timer]Service WaitTimer run start function=" + function + " thread=" + target);

		// While bonding, the error is finalized with a reason text, broadcast true and reason 1;
		// otherwise the connection of the chosen thread and function is cancelled.
		if (owner.service.isBonding()) {
			owner.service.finalizeError("expiration WaitTimer", true,
					1, target, function);
		} else {
			owner.service.cancelConnection(target, function);
		}
	}

}
