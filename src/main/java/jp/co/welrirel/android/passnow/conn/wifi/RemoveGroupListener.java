package jp.co.welrirel.android.passnow.conn.wifi;

import android.net.wifi.p2p.WifiP2pManager;

import jp.co.welrirel.android.passnow.util.DebugLog;

/**
 * Result of removeGroup. A failure is only logged, so isGroupCreated stays true and
 * requestConnectionInfo will not create a new group.
 */
class RemoveGroupListener implements WifiP2pManager.ActionListener {
	final WifiConnector connector;

	RemoveGroupListener(WifiConnector connector) {
		super();
		this.connector = connector;
	}

	@Override
	public void onFailure(int reason) {
		if (DebugLog.debugEnabled) DebugLog.logDebug("[WiFiP2PManager][CB] onFailure( Reason:" + DebugLog.describeP2pError(reason) + " ) -- removeGroup() P2P disconnect NG");
	}

	@Override
	public void onSuccess() {
		if (DebugLog.debugEnabled) DebugLog.logDebug("[WiFiP2PManager][CB] onSuccess() -- removeGroup()  P2P disconnect OK" );
		this.connector.isGroupCreated = false;
	}

}
