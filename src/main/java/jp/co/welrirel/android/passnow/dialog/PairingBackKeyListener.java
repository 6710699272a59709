/*
 * Key listener for the pairing screen that inspects back key presses but takes no action on them.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.view.KeyEvent;
import android.view.View;

/**
 * 戻るキーのイベントを受け取るリスナです（イベントは消費しません）。
 */
class PairingBackKeyListener implements View.OnKeyListener {

	/**
	 * オーナークラスです。
	 */
	final PairingFragment owner;

	/**
	 * インスタンスを構築します。
	 *
	 * @param owner オーナークラスです。
	 */
	PairingBackKeyListener(PairingFragment owner) {

		this.owner = owner;
	}

	@Override
	public boolean onKey(final View v, int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
				break;
			case KeyEvent.ACTION_UP:
				break;
			}
		}
		// Always false: neither the down nor the up action of the back key is consumed, so the
		// system's back handling still runs.
		return false;
	}
}
