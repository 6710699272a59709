/*
 * Closes the incoming screen once the phone rings or goes off-hook, stopping the screen's alerts
 * before finishing it; an idle state leaves the screen open.
 */
package jp.co.welrirel.android.passnow;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * 通話状態を受け取るコールバック。着信中・通話中なら画面を閉じる。
 */
class CallStateListener extends PhoneStateListener {

	final PassnowIncomingShowActivity outer;

	CallStateListener(PassnowIncomingShowActivity a) {
		outer = a;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		boolean isFinishing = false;
		// Any other state value matches no case and leaves isFinishing false.
		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
		case TelephonyManager.CALL_STATE_OFFHOOK:
			isFinishing = true;
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			break;
		}
		if (isFinishing) {
			outer.stopIncomingAlerts();
			outer.finish();
		}
	}
}
