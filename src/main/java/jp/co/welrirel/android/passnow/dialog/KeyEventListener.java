/*
 * Key listener tied to an owning TopFragment that passes every key event on without consuming it.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.view.KeyEvent;
import android.view.View;

/**
 * キーイベントのリスナーです（イベントは消費しません）。
 */
class KeyEventListener implements View.OnKeyListener {

	/**
	 * オーナークラスです。
	 */
	final TopFragment owner;

	/**
	 * インスタンスを構築します。
	 *
	 * @param owner オーナークラスです。
	 */
	KeyEventListener(TopFragment owner) {

		this.owner = owner;
	}

	@Override
	public boolean onKey(final View v, int keyCode, KeyEvent event) {

		switch (event.getKeyCode()) {
		default:
			break;
		}
		// Returning false leaves the event to the view's normal handling; the switch on the key
		// code has only a default branch.
		return false;
	}
}
