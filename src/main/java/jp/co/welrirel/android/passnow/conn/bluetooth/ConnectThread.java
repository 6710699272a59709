package jp.co.welrirel.android.passnow.conn.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.conn.ConnectionType;
import jp.co.welrirel.android.passnow.util.DebugLog;

/**
 * This thread runs while attempting to make an outgoing connection
 * with a device. It retries a few times; the connection either
 * succeeds or fails.
 */
class ConnectThread extends Thread {

    final BtConnectionManager manager;
    private ConnectionInfo connectionInfo;
    private boolean cancelled;

    private BluetoothSocket socket;
    private BluetoothDevice device;

    public ConnectThread(BtConnectionManager manager, BluetoothDevice device, ConnectionInfo connectionInfo) {
        super();
        this.manager = manager;

        DebugLog.logDebug("create()");

        this.device = device;
        BluetoothSocket tmp = null;
        cancelled = false;
        this.connectionInfo = connectionInfo;

        // Get a BluetoothSocket for a connection with the
        // given BluetoothDevice
        try {
            // Defaults to SERVICE_UUID. LEGACY_SERVICE_UUID is used only when the activity class is
            // missing and the stored value is 1..20002; 0 keeps the default.
            UUID uuid = BtConnectionManager.SERVICE_UUID;
            if(manager.application.isActivityClassMissing()) {
                int appVersion = manager.application.getPairVersionNumber() ;
                if (DebugLog.verboseEnabled) DebugLog.logDebug("mPair.mAppVersion = "+appVersion) ;
                // older peers listen on the second UUID
                if(appVersion > 0 && appVersion < 20003){
                    uuid = BtConnectionManager.LEGACY_SERVICE_UUID;
                }
            }
            // If this throws, socket stays null and run() reports the error on the first attempt.
            tmp = this.device.createRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            e.printStackTrace();
            DebugLog.logErrorWithThrowable("create() failed", e);
        }
        synchronized (BtConnectionManager.socketLock) {
            socket = tmp;
        }
        if (DebugLog.verboseEnabled) DebugLog.logDebug("mSocket=" + socket);

    }

    /**
     * Closes and clears the socket and sets cancelled. The loop checks cancelled only at the top
     * of each pass. The socket is closed before the lock is taken, because run() holds the lock
     * across the blocking connect and only the close makes that connect return.
     */
    public void cancel() {
        try {
            if (socket != null) {
                if (DebugLog.verboseEnabled) DebugLog.logDebug(" cancel() Socket Close -- mSocket=" + socket);
                socket.close();
            }
        } catch (IOException e) {
            DebugLog.logErrorWithThrowable(" close() of connect socket failed", e);
        }
        synchronized (BtConnectionManager.socketLock) {
            socket = null;
            cancelled = true;
        }
    }

    public void run() {
        if (DebugLog.verboseEnabled) DebugLog.logDebug("run() mSocket=" + socket);

        // Always cancel discovery because it will slow down a connection
        setName("BluetoothRequestThread");
        manager.bluetoothAdapter.cancelDiscovery();
        int loopCount = 0;

        int function = 0;
        if(connectionInfo != null)
            function = connectionInfo.getEffectiveMode();

        // Make a connection to the BluetoothSocket
        BtConnectionManager.isLimitedTimer = false;
        while (cancelled == false) {
            try {
                // With the adapter off, it goes straight to the next pass with no delay and no
                // retry counted.
                if (manager.bluetoothAdapter.isEnabled() == false) continue;

                // Only non-owners start a timeout, and only once until stopRetryTimer clears the
                // field.
                if ((manager.getParentService().isOwner() == false) && (manager.retryTimer == null)) {
                    manager.retryTimer = new ConnectRetryTimer(manager);
                    manager.retryTimer.startTimer(connectionInfo);
                }


                // Status 1 lets sendConnectionStart on the accepting side detect a both-way
                // conflict.
                manager.functionTable.setConnectStatus(function, 1);

                if (DebugLog.verboseEnabled) DebugLog.logDebug(" BT connect Start  mSocket=" + socket);

                synchronized(BtConnectionManager.socketLock) {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    if (socket == null) {
                        manager.notifyError("ConnectThread socket null", connectionInfo);
                        return;
                    }
                    if (DebugLog.verboseEnabled) DebugLog.markStartTime();

                    // bluetoothConnecting is true only across the blocking connect. The finally
                    // block also clears it when connect throws.
                    manager.application.setBluetoothConnecting(true);
                    socket.connect();
                    manager.application.setBluetoothConnecting(false);

                    if (DebugLog.verboseEnabled) DebugLog.stopTimer("[BT] Socket connect");
                    // The timer is stopped only on success; after a failure it keeps running.
                    manager.stopRetryTimer();
                }

                DebugLog.logDebug(" BT connect Success");

                break;
            } catch (IOException e) {
                e.printStackTrace();
                DebugLog.logDebug(" IOException ---- BT Connect");
                // Status 4 means the accept side found a both-way conflict for this function, so
                // this side gives up.
                if(manager.functionTable.getStatusFromFunction(function) == 4){
                    DebugLog.logErrorMessage(" IOException Conflict !!!");
                    manager.functionTable.clearFunction(function);
                    manager.getParentService().showConflictToast();
                    return;
                }

                boolean pairingRequestShown = manager.getParentService().isPairingRequestShown();
                boolean isCanceled = manager.getParentService().isCanceled();
                if (DebugLog.verboseEnabled) DebugLog.logDebug(" IOException mIsLimitedTimer=" + BtConnectionManager.isLimitedTimer + ", isPairingRequest="+pairingRequestShown+", isCancel="+isCanceled);
                // loopCount is checked before it is incremented: failures at counts 0..3 retry,
                // and the fifth failure (count 4) ends the attempt. A timeout, a shown pairing
                // request or a cancel ends it sooner.
                if ((loopCount > 3) || BtConnectionManager.isLimitedTimer || pairingRequestShown || isCanceled) {
                    DebugLog.logErrorMessage(" IOException ---- BT Connect Failed!!!");

                    manager.notifyError("BT Connect failed", connectionInfo);
                    return;
                }
                loopCount++;
                if (DebugLog.verboseEnabled) DebugLog.logDebug(" IOException ---- BT Connect retry count=" + loopCount + "/3");
            } finally {
                manager.application.setBluetoothConnecting(false);
            }
        }
        // Also reached when cancelled before an attempt. The socket is then null, and connected
        // reports it.
        manager.connected(socket, device, connectionInfo, ConnectionType.BT_CONNECT);
    }
}
