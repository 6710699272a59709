/*
 * Declares what connection threads need from the object that holds the link between two devices.
 * It covers completion callbacks for feature sends and receives (dial, SMS, bookmark, notify,
 * action view, tether change, search end, pair removal) and pairing outcomes. It also covers the
 * ways a session for a given thread and function ends: finalizeConnection, finalizeCancel,
 * finalizeError and cancelConnection. Connection state, Bluetooth and Wi-Fi controls and a
 * connecting timer are exposed too, along with the broadcaster, notifier and launcher that reach
 * the rest of the app. Most methods receive the reporting AbstractConnectionThread, which ties
 * each call to one session.
 */
package jp.co.welrirel.android.passnow.conn;

import jp.co.welrirel.android.passnow.conn.broadcast.ConnectionBroadcaster;
import jp.co.welrirel.android.passnow.conn.broadcast.PairActivityLauncher;
import jp.co.welrirel.android.passnow.conn.broadcast.PassnowNotifier;
import jp.co.welrirel.android.passnow.notify.NotifyItemData;
import jp.co.welrirel.android.passnow.protocol.IncomingCall;
import jp.co.welrirel.android.passnow.protocol.TextProvider;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

/**
 * 二台間の接続を保持し、処理を提供するインターフェース
 */
public interface ConnectionController {

	/**
	 * error is free-form text; the wait timer passes "expiration WaitTimer" here with isBroadcast
	 * true, reason 1 and the function it found with status 2.
	 */
	void finalizeError(final String error, final boolean isBroadcast, final int reason, final AbstractConnectionThread conn,
			final int function);

	/**
	 * In the Wi-Fi receiver, a status of WAIT or any WFDI_* value lets a Wi-Fi P2P disable halt
	 * Wi-Fi, and WFDI_EXCH skips connectAdhoc.
	 */
	void setState(final ConnectionState state);

	void startConnectingTimer();

	void onPairConnectionFailed(final String error, final AbstractConnectionThread conn, final ConnectionInfo info);

	boolean hasNoWifiConnector();

	void onRemovePairRecvCompleted(final AbstractConnectionThread conn);

	void onDialRecvCompleted(final AbstractConnectionThread conn, final TextProvider data);

	void onStorageFull(final int errsub, final AbstractConnectionThread conn, final int function);

	void onTetherChangeSendCompleted(final AbstractConnectionThread conn);

	void stopConnectingTimer();

	/**
	 * The wait timer calls this instead of finalizeError when isBonding() is false, with the
	 * same thread and function.
	 */
	void cancelConnection(final AbstractConnectionThread conn, final int function);

	void onDialIncomingSendCompleted(final AbstractConnectionThread conn);

	ConnectionBroadcaster getBroadcaster();

	PassnowNotifier getNotifier();

	void onStateChanged(final int transportType, final int mode);

	void showConflictToast();

	boolean isCanceled();

	void startBtConnection(ConnectionInfo info);

	void onBookmarkRecvCompleted(final AbstractConnectionThread conn, final String url, final int option, int result);

	void onSmsSendCompleted(final AbstractConnectionThread conn, final String number, int result);

	void onBookmarkSendCompleted(final AbstractConnectionThread conn, final int option, final int result);

	void onNotifySendCompleted(final AbstractConnectionThread conn);

	void onActionViewSendCompleted(final AbstractConnectionThread conn);

	/**
	 * Returns an int result straight to its caller, while the other send paths report back through
	 * void completion callbacks such as onSmsSendCompleted.
	 */
	int sendSms(final AbstractConnectionThread conn, final String number, final String text);

	void disconnect();

	void setOwner(boolean isOwner);

	void onPairSettingSaved(final TransferMessage message, final String address, final AbstractConnectionThread conn);

	void finalizeCancel(final AbstractConnectionThread conn, final int function);

	/**
	 * The enable-change wait timer reads isBonding() to choose between finalizeError and
	 * cancelConnection.
	 */
	boolean isBonding();
	/**
	 * The receiver reads the service's owner flag to choose between owner-side and client-side
	 * handling of a failed bond (BOND_NONE).
	 */
	boolean isOwner();

	void onSearchEndRecvCompleted(final AbstractConnectionThread conn, final int function, final int result);

	void onDialIncomingRecvCompleted(final AbstractConnectionThread conn, final IncomingCall call);

	void restoreWifiOff();

	void finalizeConnection(final AbstractConnectionThread conn, final int function);

	boolean hasTurnedWifiOn();

	void onActionViewRecvCompleted(final AbstractConnectionThread conn, final String filePath, final String mimeType, final boolean showCompletedToast);

	void onSearchEndSendCompleted(final AbstractConnectionThread conn, final int function, int result);

	void onRemovePairSendCompleted(final AbstractConnectionThread conn);

	void onPairDeviceNotfound(final String error, final AbstractConnectionThread conn, final ConnectionInfo info);

	void ensureWifiSession(final AbstractConnectionThread conn);

	void setPartnerIpAddress(final String ipAddress);

	void onNotifyRecvCompleted(final AbstractConnectionThread conn, final NotifyItemData item);

	void onTetherChangeRecvCompleted(AbstractConnectionThread conn, boolean isEnabled);

	void onPairSettingCreateCompleted(TransferMessage message, String address, AbstractConnectionThread conn);

	void onPairConnectionCompleted(TransferMessage message, String address, ConnectionInfo info,
			AbstractConnectionThread conn);

	void cancelAccept(final AbstractConnectionThread conn);

	void stopWifiConnector();

	/**
	 * The receiver sets the service's pairing-request flag on ACTION_PAIRING_REQUEST and clears it
	 * after bond results. A set flag blocks pairing retries and is required before a BONDED result
	 * resumes a connection.
	 */
	boolean isPairingRequestShown();

	void onDialSendCompleted(final AbstractConnectionThread conn);

	boolean connectToAdhocAccessPoint(final String networkName, final String passphrase);

	PairActivityLauncher getLauncher();
}
