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
	 * name is free-form text; the wait timer passes "expiration WaitTimer" here with save true,
	 * action 1 and the port it chose for function 2.
	 */
	void finalizeError(final String name, final boolean save, final int action, final AbstractConnectionThread conn,
			final int port);

	void setState(final ConnectionState state);

	void startConnectingTimer();

	void onPairConnectionFailed(final String name, final AbstractConnectionThread conn, final ConnectionInfo info);

	boolean hasNoWifiConnector();

	void onRemovePairRecvCompleted(final AbstractConnectionThread conn);

	void onDialRecvCompleted(final AbstractConnectionThread conn, final TextProvider data);

	void onStorageFull(final int port, final AbstractConnectionThread conn, final int result);

	void onTetherChangeSendCompleted(final AbstractConnectionThread conn);

	void stopConnectingTimer();

	/**
	 * The wait timer calls this instead of finalizeError when isBonding() is false, with the
	 * same thread and port.
	 */
	void cancelConnection(final AbstractConnectionThread conn, final int port);

	void onDialIncomingSendCompleted(final AbstractConnectionThread conn);

	ConnectionBroadcaster getBroadcaster();

	PassnowNotifier getNotifier();

	void onStateChanged(final int newState, final int oldState);

	void showConflictToast();

	boolean isCanceled();

	void startBtConnection(ConnectionInfo info);

	void onBookmarkRecvCompleted(final AbstractConnectionThread conn, final String fileName, final int type, int arg1);

	void onSmsSendCompleted(final AbstractConnectionThread conn, final String fileName, int type);

	void onBookmarkSendCompleted(final AbstractConnectionThread conn, final int port, final int result);

	void onNotifySendCompleted(final AbstractConnectionThread conn);

	void onActionViewSendCompleted(final AbstractConnectionThread conn);

	int sendSms(final AbstractConnectionThread conn, final String addr, final String name);

	void disconnect();

	void setOwner(boolean probablyIsOwner);

	void onPairSettingSaved(final TransferMessage mgr, final String name, final AbstractConnectionThread conn);

	void finalizeCancel(final AbstractConnectionThread conn, final int port);

	/**
	 * The enable-change wait timer reads isBonding() to choose between finalizeError and
	 * cancelConnection.
	 */
	boolean isBonding();
	boolean isOwner();

	void endSearchTask(final AbstractConnectionThread conn, final int port, final int result);

	void onDialIncomingRecvCompleted(final AbstractConnectionThread conn, final IncomingCall status);

	void restoreWifiOff();

	void finalizeConnection(final AbstractConnectionThread conn, final int port);

	boolean hasTurnedWifiOn();

	void onActionViewRecvCompleted(final AbstractConnectionThread conn, final String fileName, final String account, final boolean passMine);

	void stopTaskWithArgs(final AbstractConnectionThread conn, final int port, int arg1);

	void onRemovePairSendCompleted(final AbstractConnectionThread conn);

	void onPairDeviceNotfound(final String name, final AbstractConnectionThread conn, final ConnectionInfo data);

	void stopTask(final AbstractConnectionThread conn);

	void setPartnerIpAddress(final String message);

	void onNotifyRecvCompleted(final AbstractConnectionThread conn, final NotifyItemData item);

	void onTetherChangeRecvCompleted(AbstractConnectionThread conn, boolean isEnabled);

	void onPairSettingCreateCompleted(TransferMessage mgr, String addr, AbstractConnectionThread conn);

	void onPairConnectionCompleted(TransferMessage mgr, String addr, ConnectionInfo info,
			AbstractConnectionThread conn);

	void cancelAccept(final AbstractConnectionThread conn);

	void stopWifiConnector();

	boolean isActive();

	void onDialSendCompleted(final AbstractConnectionThread conn);

	boolean connectToAdhocAccessPoint(final String connectionId, final String addr);

	PairActivityLauncher getLauncher();
}
