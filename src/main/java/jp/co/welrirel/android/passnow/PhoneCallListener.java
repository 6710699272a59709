/*
 * Forwards each call-state change to its CallBaseActivity. Its stateChanged() decides whether the
 * change, a move into ringing or off-hook, ends the session.
 */
package jp.co.welrirel.android.passnow;

import android.telephony.PhoneStateListener;

/**
 * 通話状態の変化を監視し、状態が変わった時にセッションを終了する。
 *
 */
class PhoneCallListener extends PhoneStateListener {

	final CallBaseActivity owner;

	PhoneCallListener(CallBaseActivity owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		// IDLE/RINGING/OFFHOOK の順に来る、または IDLE/OFFHOOKである。
		if ( owner.stateChanged(state) ) {
			owner.endSession();
		}
	}
}
