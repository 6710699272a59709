package jp.co.welrirel.android.passnow.conn;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

import jp.co.welrirel.android.passnow.util.DebugLog;

/**
 * Receives the group info requested after ACTION_CREATE_WIFI_GROUP_SUCCESS.
 */
class GroupInfoCallback implements WifiP2pManager.GroupInfoListener {

	final WifiBroadcastReceiver receiver;

	GroupInfoCallback(final WifiBroadcastReceiver receiver){
		this.receiver = receiver;
	}

	@Override
	public void onGroupInfoAvailable(final WifiP2pGroup group) {
		if (group != null) {
			// wifiGroupHandled makes the ad hoc connect and group broadcast run once; later
			// groups are ignored while it stays set.
			if(!receiver.owner.wifiGroupHandled){
				receiver.owner.wifiGroupHandled = true;
				receiver.owner.startWifiDirectAdhocConnect(group);
				receiver.owner.broadcaster.sendWifiGroup(group);
			}
		} else {
			DebugLog.logErrorMessage("onGroupInfoAvailable() get group failed");
		}
	}

}
