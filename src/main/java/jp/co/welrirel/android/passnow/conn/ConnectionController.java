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
	void startConnection2(final String name, final boolean save, final int action, final ConnectionAlgorithm conn,
			final int port);

	void setState(final ConnectionState state);

	void stop();

	void connectTo(final String name, final ConnectionAlgorithm conn, final ConnectionInfo info);

	boolean isRunning();

	void retryTask(final ConnectionAlgorithm conn);

	void handleStatus(final ConnectionAlgorithm conn, final TextProvider data);

	void runFunction(final int port, final ConnectionAlgorithm conn, final int result);

	void finishTask(final ConnectionAlgorithm conn);

	void reset();

	/**
	 * The wait timer calls this instead of startConnection2 when isBonding() is false, with the
	 * same thread and port.
	 */
	void executeWith(final ConnectionAlgorithm conn, final int port);

	void updateTask(final ConnectionAlgorithm conn);

	ConnectionBroadcaster getDatabase();

	PassnowNotifier getSettings();

	void onStateChanged(final int newState, final int oldState);

	void disable();

	boolean isConnected();

	void onFinished(ConnectionInfo info);

	void sendDataWith(final ConnectionAlgorithm conn, final String fileName, final int type, int arg1);

	void sendData(final ConnectionAlgorithm conn, final String fileName, int type);

	void resetTaskWithArgs(final ConnectionAlgorithm conn, final int port, final int result);

	void pauseTask(final ConnectionAlgorithm conn);

	void startTask(final ConnectionAlgorithm conn);

	int checkPairing(final ConnectionAlgorithm conn, final String addr, final String name);

	void disconnect();

	void setOwner(boolean probablyIsOwner);

	void cancelPairing(final TransferMessage mgr, final String name, final ConnectionAlgorithm conn);

	void resetTaskWith(final ConnectionAlgorithm conn, final int port);

	/**
	 * The enable-change wait timer reads isBonding() to choose between startConnection2 and
	 * executeWith.
	 */
	boolean isBonding();
	boolean isOwner();

	void executeWithArgs(final ConnectionAlgorithm conn, final int port, final int result);

	void handleEvent(final ConnectionAlgorithm conn, final IncomingCall status);

	void enable();

	void stopTaskWith(final ConnectionAlgorithm conn, final int port);

	boolean hasPeer();

	void sendCredentials(final ConnectionAlgorithm conn, final String fileName, final String account, final boolean passMine);

	void stopTaskWithArgs(final ConnectionAlgorithm conn, final int port, int arg1);

	void cancelTask(final ConnectionAlgorithm conn);

	void connectBackup(final String name, final ConnectionAlgorithm conn, final ConnectionInfo data);

	void stopTask(final ConnectionAlgorithm conn);

	void showMessage(final String message);

	void notifyItem(final ConnectionAlgorithm conn, final NotifyItemData item);

	void setEnabled(ConnectionAlgorithm conn, boolean isEnabled);

	void requestPairing(TransferMessage mgr, String addr, ConnectionAlgorithm conn);

	void requestPairingWith(TransferMessage mgr, String addr, ConnectionInfo info,
			ConnectionAlgorithm conn);

	void execute(final ConnectionAlgorithm conn);

	void start2();

	boolean isActive();

	void resumeTask3(final ConnectionAlgorithm conn);

	boolean matchesAddress(final String connectionId, final String addr);

	PairActivityLauncher getLauncher();
}
