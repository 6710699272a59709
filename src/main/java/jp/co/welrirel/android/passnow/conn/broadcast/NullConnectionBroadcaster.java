/*
 * Supplies a ConnectionBroadcaster that callers can hold when no broadcasts should be sent, shared
 * through one lazily created instance.
 */
package jp.co.welrirel.android.passnow.conn.broadcast;

import android.net.wifi.p2p.WifiP2pGroup;

import jp.co.welrirel.android.passnow.protocol.ContentInfo;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;
import jp.co.welrirel.android.passnow.protocol.entry.WifiInfoRequest;

/**
 * Broadcaster whose overridden send methods do nothing. Inherited methods such as
 * sendCreateSession, sendUiAction and sendSearchStart still run the base code with the null
 * context passed here. Where those call sendContent or sendThumbnail, the empty overrides run
 * instead.
 */
public class NullConnectionBroadcaster extends ConnectionBroadcaster {

	/**
	 * Set on the first getInstance call and kept in this static field from then on.
	 */
	private static NullConnectionBroadcaster instance = null;

	public NullConnectionBroadcaster() {
		super(null);
	}

	/**
	 * Synchronized on the class, so concurrent first calls create only one shared instance; the
	 * public constructor can still make further instances outside this method.
	 */
	synchronized public static NullConnectionBroadcaster getInstance() {
		if (instance == null) {
			instance = new NullConnectionBroadcaster();
		}

		return instance;
	}

	@Override
	public void sendCancelResolved() {
	}

	@Override
	public void sendPairInfoIntent(int execFunction) {
	}

	@Override
	public void sendThumbnail(int result, long commandId, String hashcode, long id) {
		return;
	}

	@Override
	public void sendContent(int result, long id, String hashcode, String outputpath) {
		return;
	}

	/**
	 * Overriding this as well skips the target id and target item reads that the base version
	 * performs on info.
	 */
	@Override
	public void sendContentEntry(int result, ContentInfo info) {
	}

	@Override
	public void sendStateConnected(int commandId, boolean isSender) {
	}

	@Override
	public void sendWifiGroup(WifiP2pGroup wifiGroup) {
	}

	@Override
	public void sendAction(String action) {
	}

	/**
	 * Skips the base version's support check and ContentInfo cast, so any message is accepted
	 * without effect.
	 */
	@Override
	public void sendDataTransferred(TransferMessage transferMessage, long imageId) {
	}

	@Override
	public void sendWifiGroupEntry(final WifiInfoRequest entry) {
	}

	@Override
	public void sendInvalidVersion() {
	}

	@Override
	public void sendWakeLockUnlock(int function) {
	}

	@Override
	public void sendCatalog(int result) {
	}

	@Override
	public void sendDisconnectSession(int device) {
	}

	@Override
	public void sendTransferFileError(int execFunction) {
	}

	@Override
	public void sendRemovePairSetting(int result) {
	}

}
