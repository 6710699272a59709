/*
 * On click, clears the stored pair status, then reloads the connect state if Bluetooth is on, or
 * shows the dialog asking to turn Bluetooth on if it is off.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.view.View;

class BluetoothClickListener implements View.OnClickListener {
	final TopFragment fragment;

	BluetoothClickListener(final TopFragment outer) {
		fragment = outer;
	}

	@Override
	public void onClick(final View view) {
		fragment.mApplication.resetPairStatus();

		if(fragment.mApplication.isBluetoothEnabled()) {
			fragment.reloadConnectState();
		} else{
			// Bluetooth OFF ダイアログを表示
			fragment.startCommonAlertDialogFragmentForBluetooth();
		}
	}
}
