/*
 * Receives the result of createGroup for a connector acting as group owner. Success marks the
 * group as created and starts the 30 s timeout. Failure halts the session and then turns Wi-Fi off
 * and on through the application.
 */
package jp.co.welrirel.android.passnow.conn.wifi;

import android.net.wifi.p2p.WifiP2pManager;

import jp.co.welrirel.android.passnow.util.DebugLog;

class CreateGroupListener implements WifiP2pManager.ActionListener {
	final WifiConnector connector;

	CreateGroupListener(WifiConnector connector) {
		super();
		this.connector = connector;
	}

	@Override
	public void onFailure(int reason) {
		DebugLog.logErrorMessage("createGroup.onFailure() reason=" + reason);
		this.connector.haltWifiForError("createGroup.onFailure() reason=" + reason);
		// The Wi-Fi toggle runs only after haltWifiForError has stopped the timer and threads and
		// notified the controller.
		this.connector.application.setWifiEnabled(false);
		this.connector.application.setWifiEnabled(true);
	}

	@Override
	public void onSuccess() {
		DebugLog.logInfo("createGroup.onSuccess()");

		// requestConnectionInfo reads this flag, and stopWifiConnection needs it to call
		// removeGroup.
		this.connector.isGroupCreated = true;
		this.connector.connectionTimer.startTimer();
	}

}
