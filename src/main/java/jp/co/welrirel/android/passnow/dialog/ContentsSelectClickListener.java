/*
 * Starts the content-select flow on click, guarded by the fragment's click flag so repeated taps
 * are dropped. The flag is set first, then the checks run in a fixed order. The first check that
 * shows a dialog or fails clears the flag and stops. Only when every check passes do pairing and
 * device connection start, and the flag stays set for the later result handling to clear.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.view.View;

class ContentsSelectClickListener implements View.OnClickListener {
	final TopFragment fragment;

	ContentsSelectClickListener(final TopFragment outer) {
		fragment = outer;
	}

	@Override
	public void onClick(final View view) {
		if(fragment.mClickFlg){
			jp.co.welrirel.android.passnow.util.DebugLog.logErrorMessage("Cancel continuous click the ContentsSelect button.");
			return;
		}
		fragment.setClickFlg(true);
		// 利用不可機能ダイアログ表示
		if(fragment.startUnAvailableFunctionDialogIfNeeded()){
			fragment.setClickFlg(false);
		}// テザリング使用ダイアログ表示
		else if(fragment.startUsingTetheringDialogIfNeeded()){
			fragment.setClickFlg(false);
		}// Wi-Fi ON ダイアログ表示
		else if(fragment.startWifiOnDialogIfNeeded()){
			fragment.setClickFlg(false);
		}// Pass Now アプリのWi-Fi ON ダイアログ表示
		else if(fragment.startNFPWifiOnDialogIfNeeded()){
			fragment.setClickFlg(false);
		} else if(fragment.mApplication.isBluetoothConnecting()){

			jp.co.welrirel.android.passnow.util.DebugLog.logErrorMessage("Failer, now btConnecting.");
			fragment.startFailedAlertDialogFragment();
			fragment.setClickFlg(false);
		} else if(jp.co.welrirel.android.passnow.util.ThumbnailGrid.isLollipopOrLater() && fragment.isUsedWifi5G()) {
			fragment.startFailedAlertDialogFragment_Wifi5G();
			fragment.setClickFlg(false);
		} else {
			fragment.startPairingDialogAndPairDeviceConnect();
		}
	}
}
