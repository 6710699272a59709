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
	void startConnection2(final String name, final boolean save, final int action, final AbstractConnectionThread conn,
			final int port);

	void setState(final ConnectionState state);

	void stop();

	void connectTo(final String name, final AbstractConnectionThread conn, final ConnectionInfo info);

	boolean isRunning();

	void retryTask(final AbstractConnectionThread conn);

	void handleStatus(final AbstractConnectionThread conn, final TextProvider data);

	void runFunction(final int port, final AbstractConnectionThread conn, final int result);

	void finishTask(final AbstractConnectionThread conn);

	void reset();

	/**
	 * The wait timer calls this instead of startConnection2 when isBonding() is false, with the
	 * same thread and port.
	 */
	void cancelConnection(final AbstractConnectionThread conn, final int port);

	void updateTask(final AbstractConnectionThread conn);

	ConnectionBroadcaster getDatabase();

	PassnowNotifier getSettings();

	void onStateChanged(final int newState, final int oldState);

	void disable();

	boolean isCanceled();

	void startBtConnection(ConnectionInfo info);

	void onBookmarkRecvCompleted(final AbstractConnectionThread conn, final String fileName, final int type, int arg1);

	void onSmsSendCompleted(final AbstractConnectionThread conn, final String fileName, int type);

	void onBookmarkSendCompleted(final AbstractConnectionThread conn, final int port, final int result);

	void onNotifySendCompleted(final AbstractConnectionThread conn);

	void startTask(final AbstractConnectionThread conn);

	int sendSms(final AbstractConnectionThread conn, final String addr, final String name);

	void disconnect();

	void setOwner(boolean probablyIsOwner);

	void onPairSettingSaved(final TransferMessage mgr, final String name, final AbstractConnectionThread conn);

	void finalizeCancel(final AbstractConnectionThread conn, final int port);

	/**
	 * The enable-change wait timer reads isBonding() to choose between startConnection2 and
	 * executeWith.
	 */
	boolean isBonding();
	boolean isOwner();

	void endSearchTask(final AbstractConnectionThread conn, final int port, final int result);

	void onDialIncomingRecvCompleted(final AbstractConnectionThread conn, final IncomingCall status);

	void enable();

	void stopTaskWith(final AbstractConnectionThread conn, final int port);

	boolean hasPeer();

	void onActionViewRecvCompleted(final AbstractConnectionThread conn, final String fileName, final String account, final boolean passMine);

	void stopTaskWithArgs(final AbstractConnectionThread conn, final int port, int arg1);

	void cancelTask(final AbstractConnectionThread conn);

	void connectBackup(final String name, final AbstractConnectionThread conn, final ConnectionInfo data);

	void stopTask(final AbstractConnectionThread conn);

	void showMessage(final String message);

	void onNotifyRecvCompleted(final AbstractConnectionThread conn, final NotifyItemData item);

	void onTetherChangeRecvCompleted(AbstractConnectionThread conn, boolean isEnabled);

	void requestPairing(TransferMessage mgr, String addr, AbstractConnectionThread conn);

	void requestPairingWith(TransferMessage mgr, String addr, ConnectionInfo info,
			AbstractConnectionThread conn);

	void cancelAccept(final AbstractConnectionThread conn);

	void start2();

	boolean isActive();

	void onDialSendCompleted(final AbstractConnectionThread conn);

	boolean matchesAddress(final String connectionId, final String addr);

	PairActivityLauncher getFunctionTable();
}
