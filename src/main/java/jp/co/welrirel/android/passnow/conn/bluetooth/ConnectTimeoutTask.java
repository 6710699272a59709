/*
 * Runs once on the retry timer's thread when 60 seconds pass without a connection.
 */
package jp.co.welrirel.android.passnow.conn.bluetooth;

import java.util.TimerTask;

import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.util.DebugLog;

/**
 * Runs when the outgoing connection attempt times out: the owner stops
 * retrying, a client reports the failure.
 */
class ConnectTimeoutTask extends TimerTask {
    ConnectionInfo connectionInfo = null;
    final BtConnectionManager manager;

    public ConnectTimeoutTask(BtConnectionManager manager, ConnectionInfo connectionInfo) {
        super();
        this.manager = manager;
        this.connectionInfo = connectionInfo;
    }

    public void run() {
        // For the owner it only sets the static flag that ConnectThread checks after its next
        // failed connect, which ends the retries. A client is reported at once through
        // notifyError, while ConnectThread may still be retrying.
        if (manager.getParentService().isOwner())  {
            if (DebugLog.verboseEnabled) DebugLog.logDebug("[Timer]BT ConnectionTimer run() owner --> stop retry");
            BtConnectionManager.isLimitedTimer = true;
        }else {
            if (DebugLog.verboseEnabled) DebugLog.logDebug("[Timer]BT ConnectionTimer run() client --> finish");
            manager.notifyError("ConnectionTimer timeout", connectionInfo);
        }
    }
}
