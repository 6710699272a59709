/*
 * Dispatches broadcasts for the top screen by action, reading and writing the fragment's shared
 * state: mTimer, mTetherChanging, mIsRemovePairing, mCreateSessionWfFlg, endflg, the click flag
 * and the static sConnectState. It drives the content-select chain. Wi-Fi coming up stops the
 * timer and prepares the Wi-Fi session, a successful session requests the catalog, and a
 * successful catalog queries recent entries through CatalogQueryCallback. A matching thumbnail
 * then opens the contents screen. The non-1 create-session, catalog and thumbnail branches act
 * only while the loading dialog exists, so replies after a cancel are dropped.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.Switch;
import android.widget.Toast;

import jp.co.welrirel.android.passnow.R;

class WifiSessionReceiver implements jp.co.welrirel.android.passnow.receiver.IntentListener {
	final TopFragment fragment;

	WifiSessionReceiver(final TopFragment outer) {
		fragment = outer;
	}

	@Override
	public void handleIntent(final Intent intent) {
		String action = intent.getAction();
		jp.co.welrirel.android.passnow.util.DebugLog.logDebug(TopFragment.CURRENT_CLASS_TAG + "onReceive() action=" + action);
		if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

			WifiManager wifiManager = (WifiManager) fragment.mApplication.getSystemService(Context.WIFI_SERVICE);
			if(wifiManager != null) {
				// A missing extra gives WIFI_STATE_UNKNOWN, and the branch then does nothing.
				int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				if(wifiManager.isWifiEnabled() && wifistate == WifiManager.WIFI_STATE_ENABLED) {
					// A non-null mTimer means content select is waiting for Wi-Fi. Stopping and
					// clearing it before preCreateSessionWf keeps the failure task from firing
					// afterwards and makes later Wi-Fi broadcasts skip this step, so the session
					// is prepared once.
					if(fragment.mTimer != null) {
						if(jp.co.welrirel.android.passnow.util.DebugLog.debugEnabled) {
							jp.co.welrirel.android.passnow.util.DebugLog.logDebug("WIFI_STATE_CHANGED_ACTION wifienable=" + wifiManager.isWifiEnabled());
						}
						fragment.mTimer.stop();
						fragment.mTimer = null;
						fragment.preCreateSessionWf();
					}
				}
			}
		} else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
			WifiManager wifiManager = (WifiManager) fragment.mApplication.getSystemService(Context.WIFI_SERVICE);
			// A scan result with Wi-Fi enabled counts the same as the enabled state change;
			// whichever arrives first while mTimer is set starts the session.
			if(wifiManager.isWifiEnabled() && fragment.mTimer != null) {
				if(jp.co.welrirel.android.passnow.util.DebugLog.debugEnabled) {
					jp.co.welrirel.android.passnow.util.DebugLog.logDebug("wifienable=" + wifiManager.isWifiEnabled());
				}
				fragment.mTimer.stop();
				fragment.mTimer = null;
				fragment.preCreateSessionWf();
			} else {
				if(jp.co.welrirel.android.passnow.util.DebugLog.debugEnabled) {
					jp.co.welrirel.android.passnow.util.DebugLog.logDebug("SCAN_RESULTS_AVAILABLE_ACTION wifienable=" + wifiManager.isWifiEnabled() + " through");
				}
			}
		} else if (action.equals("jp.co.welrirel.android.passnow.ACTION_DISCONNECT_SESSION")) {
			// While a pair removal is in progress, a disconnect starts a pair sync instead of any
			// dialog or view change.
			if(fragment.mIsRemovePairing) {
				fragment.mConnectionWorker.startPairSync();
			} else if(intent.getIntExtra("jp.co.welrirel.android.passnow.ACTION_DISCONNECT_SESSION.device", 0) == 1) {
				// Only while the loading dialog is shown and function 13 is registered, the attempt is
				// stopped as the loading dialog's cancel does: a Wi-Fi session thread is disconnected,
				// otherwise the running requests are cancelled.
				boolean bLoad = fragment.hasFragment(CommonLoadingDialogFragment.class.getSimpleName());
				if (bLoad && fragment.mConnectionWorker.hasFunction(13)) {
					if (fragment.mConnectionWorker.isAnyFunctionConnected(2)) {
						fragment.mConnectionWorker.disconnectDevice(2);
					} else {
						fragment.mConnectionWorker.cancelExecutedFunctions();
					}
				}
				// The status views show CANCELED whether or not an attempt was stopped.
				fragment.refreshViews(TopFragment.CONNECT_STATE_CANCELED);
			} else {
				// Any other disconnect clears the click flag, loading dialog and wake lock before
				// showing the disconnect dialog, so content select can be tapped again.
				fragment.setClickFlg(false);
				fragment.stopCommonDialogFragment(CommonLoadingDialogFragment.class.getSimpleName());
				fragment.releaseWakeLock();
				fragment.startDisconnectCommonDialogFragment();
			}
		} else if(action.equals("jp.co.welrirel.android.passnow.ACTION_CREATE_SESSION")) {
			// A missing device extra reads as 0 and a missing result as -1, so an incomplete
			// broadcast is treated as a failed non-1 session.
			int device = intent.getIntExtra("jp.co.welrirel.android.passnow.ACTION_CREATE_SESSION.device", 0);

			int result = intent.getIntExtra("jp.co.welrirel.android.passnow.ACTION_CREATE_SESSION.result", -1);


			if(device == 1){

				// Device 1 only updates status: result 0 reloads the connect state, and any other
				// result shows NG.
				if(result == 0) {
					fragment.reloadConnectState();
				} else {
					fragment.refreshViews(TopFragment.CONNECT_STATE_NG);
				}
			} else {
				boolean bLoad = fragment.hasFragment(CommonLoadingDialogFragment.class.getSimpleName());
				jp.co.welrirel.android.passnow.util.AppLog.warn(TopFragment.CURRENT_CLASS_TAG + "find fragment =" + bLoad);
				// Without the loading dialog, for example after the user cancelled, the result is
				// dropped. Result 0 moves on to the catalog request, whose reply arrives as
				// ACTION_CATALOG, and any other code goes to failure handling with that code.
				if(bLoad){
					if (result == 0) {
						fragment.mConnectionWorker.startCatalogRequest();
					} else {
						fragment.aftercareForWifiConnectionFailed(result);
					}
				}
			}
		} else if(action.equals("jp.co.welrirel.android.passnow.ACTION_CATALOG")) {
			boolean bLoad = fragment.hasFragment(CommonLoadingDialogFragment.class.getSimpleName());
			jp.co.welrirel.android.passnow.util.AppLog.warn(TopFragment.CURRENT_CLASS_TAG + "find fragment =" + bLoad);
			if(bLoad) {

				int result = intent.getIntExtra("jp.co.welrirel.android.passnow.ACTION_CATALOG.result", -1);
				if(result == 0) {
					// The limit is the items per page minus one, passed as text; for example, 12
					// per page gives "11".
					String count = String.valueOf(jp.co.welrirel.android.passnow.util.ThumbnailGrid.getItemsPerPage(fragment.getActivity()) -1);
					jp.co.welrirel.android.passnow.query.EntryQuery queryEntry = new jp.co.welrirel.android.passnow.query.EntryQuery(fragment.getActivity().getContentResolver());
					// The callback gets this receiver to reach the fragment, and it opens the
					// contents screen itself when no thumbnail is missing.
					queryEntry.queryRecentWithLimit(count, new CatalogQueryCallback(this));
				} else {
					fragment.aftercareForWifiConnectionFailed(result);
				}
			}
		} else if(action.equals("jp.co.welrirel.android.passnow.ACTION_THUMBNAIL")) {
			boolean bLoad = fragment.hasFragment(CommonLoadingDialogFragment.class.getSimpleName());
			jp.co.welrirel.android.passnow.util.AppLog.warn(TopFragment.CURRENT_CLASS_TAG + "find fragment =" + bLoad);
			if(bLoad) {
				int result = intent.getIntExtra("jp.co.welrirel.android.passnow.ACTION_THUMBNAIL.result", -1);
				String hash = intent.getStringExtra("jp.co.welrirel.android.passnow.ACTION_THUMBNAIL.hashcode");

				// Only the thumbnail whose hash CatalogQueryCallback left in fragment.info closes
				// the loading dialog and opens the contents screen; replies for earlier rows leave
				// the dialog up.
				if(hash.equals(fragment.info.getHashCode())) {
					jp.co.welrirel.android.passnow.util.AppLog.warn(TopFragment.CURRENT_CLASS_TAG + "created. go contentselect.");
					fragment.setClickFlg(false);
					fragment.stopCommonDialogFragment(CommonLoadingDialogFragment.class.getSimpleName());
					fragment.releaseWakeLock();
					fragment.startContentsFragment();
				}
			}
		} else if (action.equals("jp.co.welrirel.android.passnow.ACTION_CONNECT_ERROR")) {
			// mTetherChanging was set by TetherSwitchListener. A connect error during a toggle
			// re-enables the switch, resets it to the app's stored state, shows the failure toast
			// and marks CANCELED.
			if(fragment.mTetherChanging) {
				fragment.mTetherChanging = false;
				Switch switch_on_off = (Switch)fragment.getView().findViewById(R.id.top_switch_on_off);
				if(switch_on_off.isEnabled() == false) {
					switch_on_off.setEnabled(true);
					// Because the checked value equals the stored state, TetherSwitchListener
					// sends no new request.
					switch_on_off.setChecked(fragment.mApplication.isPairTetherEnabled());
					Toast.makeText(fragment.getActivity(), R.string.Passnow_Toast_NFPTetheringreadfailure, Toast.LENGTH_SHORT).show();
					fragment.refreshViews(TopFragment.CONNECT_STATE_CANCELED);
				}
			}
			// Without a loading dialog, only the status views update. With one, the first matching
			// check picks a single outcome: search-before failure, END_NONE failure, or END_REMOVE_YES
			// pair-removed alert.
			boolean bLoad = fragment.hasFragment(CommonLoadingDialogFragment.class.getSimpleName());
			jp.co.welrirel.android.passnow.util.AppLog.warn(TopFragment.CURRENT_CLASS_TAG + "find fragment =" + bLoad);
			if(!bLoad) {
				// These two checks are independent; if both hold, the view is set to CANCELED and
				// then to NG, leaving NG.
				if(fragment.mApplication.isPairStatusReceived()) {
					fragment.refreshViews(TopFragment.CONNECT_STATE_CANCELED);
				}
				if(fragment.isConnecting()) {
					fragment.refreshViews(TopFragment.CONNECT_STATE_NG);
				}
			} else if (fragment.isSearchBeforeDialogExecuting()) {
				fragment.startFailedAlertDialogFragment();
				// The flag is cleared after the alert, so a later ACTION_SEARCH_END does not show
				// it again.
				fragment.setSearchBeforeDialogExecuting(false);
			} else if (fragment.endflg == TopFragment.END_NONE) {
				// -1 is the same code the Wi-Fi timer task passes.
				fragment.aftercareForWifiConnectionFailed(-1);
			} else if(fragment.endflg == TopFragment.END_REMOVE_YES) {
				fragment.startRemovedPairingAlertDialogFragment();
			}
		} else if (action.equals("jp.co.welrirel.android.passnow.ACTION_CONNECT_COMPLETE")) {
			// 何もしない。
		} else if (action.equals("jp.co.welrirel.android.passnow.ACTION_DEVICE_INFO")) {
			// With mCreateSessionWfFlg set, device info is a step before the Wi-Fi session and the
			// click flag is cleared. If pair status arrived, the switch is synced and either the
			// tethering dialog shows (closing the loading dialog) or createSessionWf runs. Without
			// pair status, loading stops and the failure alert shows.
			if(fragment.mCreateSessionWfFlg) {

				fragment.setClickFlg(false);
				if(fragment.mApplication.isPairStatusReceived()) {
					Switch switch_on_off = (Switch)fragment.getView().findViewById(R.id.top_switch_on_off);
					// トグルボタン設定
					switch_on_off.setChecked(fragment.mApplication.isPairTetherEnabled());
					if(fragment.startNFPUsingTetheringDialogIfNeeded()) {
						fragment.stopCommonDialogFragment(CommonLoadingDialogFragment.class.getSimpleName());
					} else {
						fragment.createSessionWf();
					}
				} else {
					jp.co.welrirel.android.passnow.util.DebugLog.logErrorMessage("Application.isPairDeviceDeviceInfoRecieved is false.");
					fragment.stopCommonDialogFragment(CommonLoadingDialogFragment.class.getSimpleName());
					fragment.startFailedAlertDialogFragment();
				}
			} else {
				// Otherwise, device info completes a tether toggle: the switch is re-enabled and a
				// toast reports the state the app now holds. The views then show OK or NG
				// depending on pair status.
				if(fragment.mTetherChanging) {
					fragment.mTetherChanging = false;
					Switch switch_on_off = (Switch)fragment.getView().findViewById(R.id.top_switch_on_off);
					if(switch_on_off.isEnabled() == false) {
						switch_on_off.setEnabled(true);
						int resid = fragment.mApplication.isPairTetherEnabled() ? R.string.Passnow_Toast_NFPTetheringon : R.string.Passnow_Toast_NFPTetheringoff;
						Toast.makeText(fragment.getActivity(), resid, Toast.LENGTH_SHORT).show();
					}
				}
				if(fragment.mApplication.isPairStatusReceived()) {
					fragment.refreshViews(TopFragment.CONNECT_STATE_OK);
				} else {
					fragment.refreshViews(TopFragment.CONNECT_STATE_NG);
				}
			}
		} else if(action.equals("jp.co.welrirel.android.passnow.ACTION_REMOVE_PAIR_SETTING")) {
			// A missing result reads as -1. The branch acts only during a pair removal or on
			// result 0. For example, -1 with no removal in progress is ignored, while -1 during a
			// removal clears the flag and shows the pair-removed alert. 0 or any other code calls
			// backSummaryFragment.
			int result = intent.getIntExtra("jp.co.welrirel.android.passnow.ACTION_REMOVE_PAIR_SETTING.result",-1);
			if(fragment.mIsRemovePairing || result == 0) {
				fragment.setClickFlg(false);
				fragment.stopCommonDialogFragment(CommonAlertDialogFragment.class.getSimpleName());
				fragment.stopCommonDialogFragment(CommonLoadingDialogFragment.class.getSimpleName());
				fragment.releaseWakeLock();

				if(result == -1){//失敗

					if(fragment.mIsRemovePairing) {

						fragment.mIsRemovePairing = false;
						fragment.startRemovedPairingAlertDialogFragment();
					}
				} else{//成功と一部成功
					fragment.backSummaryFragment();
				}
			}
		} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			// A missing state extra reads as 0 from the Bundle, which matches neither STATE_ON nor
			// STATE_OFF.
			int btstate =intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
			// With Bluetooth on, only connect states BT_ENABLE and CANCELED reload on STATE_ON. When
			// it turns off, OK shows CANCELED, CANCELED is left as is, and all others show NG.
			if(fragment.mApplication.isBluetoothEnabled()){
				switch (TopFragment.sConnectState) {
				case TopFragment.CONNECT_STATE_BT_ENABLE:
				case TopFragment.CONNECT_STATE_CANCELED:
					if(btstate == BluetoothAdapter.STATE_ON){
						fragment.reloadConnectState();
					}
					break;
				}
			}else{
				if(btstate == BluetoothAdapter.STATE_OFF){// Bluetooth OFF
					// Pair status is reset on every switch-off, whatever the connect state.
					fragment.mApplication.resetPairStatus();
					if(TopFragment.sConnectState == TopFragment.CONNECT_STATE_OK) {
						fragment.refreshViews(TopFragment.CONNECT_STATE_CANCELED);
					}else if(TopFragment.sConnectState != TopFragment.CONNECT_STATE_CANCELED) {
						fragment.refreshViews(TopFragment.CONNECT_STATE_NG);
					}
				}
			}
		} else if(action.equals("jp.co.welrirel.android.passnow.ACTION_SEARCH_START")) {

			// A missing result reads as 0, so it takes the non-failure path.
			int result = intent.getIntExtra("jp.co.welrirel.android.passnow.ACTION_SEARCH_START.result", 0);
			if(result == -1){
				// On -1 the loading dialog always closes, but the failure alert appears only for a
				// pair-device search.
				fragment.stopCommonDialogFragment(CommonLoadingDialogFragment.class.getSimpleName());
				if(fragment.isSearchPairDeviceExecuting()) {
					fragment.startFailedAlertDialogFragment();
				}
			} else{
				// The searching dialog shows only when the issender extra is true; a missing extra
				// reads as false.
				boolean bSender = intent.getBooleanExtra("jp.co.welrirel.android.passnow.ACTION_SEARCH_START.issender", false);
				if(bSender) {
					fragment.startSerchingDialog();
				}
			}
		} else if(action.equals("jp.co.welrirel.android.passnow.ACTION_SEARCH_END")) {
			// Each search end releases the wake lock and clears the search-before flag. A pending
			// search-before check becomes the failure alert; otherwise the loading dialog just
			// closes.
			fragment.releaseWakeLock();
			if (fragment.isSearchBeforeDialogExecuting()) {
				fragment.startFailedAlertDialogFragment();
			} else {
				fragment.stopCommonDialogFragment(CommonLoadingDialogFragment.class.getSimpleName());
			}
			fragment.setSearchBeforeDialogExecuting(false);
		}
	}
}
