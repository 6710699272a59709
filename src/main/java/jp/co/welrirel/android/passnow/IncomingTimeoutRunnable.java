package jp.co.welrirel.android.passnow;

import jp.co.welrirel.android.passnow.util.DebugLog;

/**
 * 着信表示のタイムアウト処理。
 */
class IncomingTimeoutRunnable implements Runnable {
	final PassnowIncomingShowActivity outer;

	IncomingTimeoutRunnable(PassnowIncomingShowActivity a) {
		outer = a;
	}

	/**
	 * タイムアウト時の処理。
	 */
	@Override
	public void run() {
		if (DebugLog.debugEnabled) {
			DebugLog.logDebug("Incoming: Handler#run");
		}
		// Skipped while quickReplyShown is true, which the quick reply dialog sets, so an open reply is
		// not closed.
		if (!outer.app.isQuickReplyShown()) {
			outer.stopRingtone();
			outer.stopVibration();
			outer.releaseWakeLock();
			outer.finish();
		}
	}
}
