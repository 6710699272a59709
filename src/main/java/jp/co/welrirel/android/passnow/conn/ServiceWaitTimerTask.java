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

		// Picks the port for function type 2 and looks up its thread; target can be null.
		final int port = owner.service.functionManager.getFunctionFromStatus(2);
		final AbstractConnectionThread target = owner.service.functionManager.getThreadFromFunction(port);
		DebugLog.logDebug("[Timer]Service WaitTimer run start function=" + port + " thread=" + target);

		// While bonding, the connection restarts with a reason text, save true and action 1;
		// otherwise the chosen thread is executed directly.
		if (owner.service.isBonding()) {
			owner.service.finalizeError("expiration WaitTimer", true,
					1, target, port);
		} else {
			owner.service.cancelConnection(target, port);
		}
	}

}
