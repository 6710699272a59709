package jp.co.welrirel.android.passnow.conn.wifi;

import android.net.wifi.p2p.WifiP2pManager;

import jp.co.welrirel.android.passnow.util.DebugLog;

class CreateGroupListener implements WifiP2pManager.ActionListener {
	final WifiConnector owner;

	CreateGroupListener(WifiConnector connector) {
		super();
		this.owner = connector;
	}

	@Override
	public void onFailure(int reason) {
		DebugLog.logErrorMessage("createGroup.onFailure() reason=" + reason);
		// On failure the session halts through the error path, then Wi-Fi is switched off and on
		// again.
		this.owner.haltWifiForError("createGroup.onFailure() reason=" + reason);
		this.owner.application.setWifiEnabled(false);
		this.owner.application.setWifiEnabled(true);
	}

	@Override
	public void onSuccess() {
		DebugLog.logInfo("createGroup.onSuccess()");

		// The group is marked created and the 30 s connect timeout starts.
		this.owner.isGroupCreated = true;
		this.owner.connectionTimer.startTimer();
	}

}
