/*
 * Turns a tethering switch change into a request to the connection worker. It then disables the
 * switch and sets mTetherChanging until a broadcast answers.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.widget.CompoundButton;
import android.widget.Switch;

class TetherSwitchListener implements CompoundButton.OnCheckedChangeListener {
	final TopFragment fragment;

	private final Switch switchView;

	TetherSwitchListener(final TopFragment outer, final Switch switchView) {
		fragment = outer;
		this.switchView = switchView;
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		boolean bApp = fragment.mApplication.isPairTetherEnabled();

		// Only a change away from the app's stored state sends a request. When the receiver resets
		// the switch to the stored value with setChecked, isChecked equals it and nothing is sent.
		if(isChecked != bApp){
			// その場で無効化。
			switchView.setEnabled(false);
			// テザリングON/OFFを要求。
			fragment.mConnectionWorker.startTethering(isChecked);
			fragment.mTetherChanging = true;
			//アプリ側のテザリングの状態更新はサービス側の完了コールバックを待つ。
		}
	}
}
