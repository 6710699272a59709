/*
 * Listens for incoming RFCOMM connections on one service UUID, and BtConnectionManager.start runs
 * two of these, one per UUID. When a socket is accepted, the thread stores its UUID in the
 * manager's static field and has the manager close the other listener. Then, holding the manager's
 * context as a lock, it checks the remote address against the stored pair. An accepted device gets
 * a function ID in the shared function table, a connected thread and a start or conflict message,
 * and any other device is sent an error message. The thread then listens again until a failed step
 * ends the loop.
 */
package jp.co.welrirel.android.passnow.conn.bluetooth;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.conn.ConnectionInfoFactory;
import jp.co.welrirel.android.passnow.conn.ConnectionType;
import jp.co.welrirel.android.passnow.provider.NotifyItemDao;
import jp.co.welrirel.android.passnow.util.DebugLog;
import jp.co.welrirel.android.passnow.util.FileUtils;

/**
 * This thread runs while listening for incoming connections. It keeps
 * accepting connections until the server socket is closed or fails.
 */
class AcceptThread extends Thread {
    /**
     * Null when the constructor could not create the listener, and run then skips its loop and
     * reports the error after it.
     */
    private final BluetoothServerSocket serverSocket;
    private UUID serviceUuid = null;
    final BtConnectionManager manager;

    public AcceptThread(BtConnectionManager manager, UUID uuid) {
        super();
        this.manager = manager;
        BluetoothServerSocket tmp = null;
        serviceUuid = uuid;

        // Cancel discovery
        manager.bluetoothAdapter.cancelDiscovery();
        if (DebugLog.verboseEnabled) DebugLog.markStartTime();

        // Create a new listening server socket
        try {
            tmp = manager.bluetoothAdapter.listenUsingRfcommWithServiceRecord(
                    "BluetoothConnection", serviceUuid);
        } catch (IOException e) {
            DebugLog.logErrorWithThrowable("Socket Type:listen() failed", e);
            // A fatal error is reported here only while bonding; otherwise the failure surfaces in
            // run, through the null server socket.
            if (manager.getParentService().isBonding()) {
                manager.getParentService().finalizeError("Bt IOException in ServerSocket -- create", true, 1, null, 0);
            }
        }
        serverSocket = tmp;
        if (DebugLog.verboseEnabled) DebugLog.stopTimer("[BT] create Server Socket");
    }

    /**
     * Closing the listener makes a blocked accept() in run throw, which ends its loop through the
     * exception handler.
     */
    public void cancelServer() {
        if (DebugLog.verboseEnabled) DebugLog.logDebug("cancelServer() " + this);
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            DebugLog.logErrorWithThrowable("cancelServer() failed", e);
        }
    }

    public void run() {
        if (DebugLog.verboseEnabled) DebugLog.logDebug(" BEGIN " + this);
        setName("BluetoothServerThread");

        BluetoothSocket socket = null;

        // Listen while the server socket exists
        while (serverSocket != null) {
            // serverSocket is final, so the loop condition never changes and every exit is a
            // break. Each pass sets the manager's state back to 1 before blocking in accept.
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                manager.setState(1);
                if (DebugLog.verboseEnabled)  DebugLog.logDebug("BT listen Start");

                socket = serverSocket.accept();
                if (DebugLog.verboseEnabled) DebugLog.logDebug("BT accept !!! socket=" + socket);

                // setServiceUuid keeps only the first UUID stored, so the earlier of the two
                // listeners wins. stopBtServer then closes whichever listener does not match that
                // UUID and leaves this one running.
                BtConnectionManager.setServiceUuid(this.serviceUuid);
                manager.stopBtServer();
            } catch (IOException excp) {
                // A stored UUID means the other listener accepted and stopBtServer closed this
                // one, so the UUID is cleared and the thread exits without reporting.
                // stopAllServers clears the UUID before closing, so its closes take the error path
                // below.
                if (BtConnectionManager.getServiceUuid() != null) {
                    BtConnectionManager.clearServiceUuid();
                } else {
                    DebugLog.logErrorWithThrowable("BT accept() failed", excp);
                    NotifyItemDao provider = new NotifyItemDao(manager.context);
                    // cleanupIfPaired acts only when a paired device is stored, so when none is
                    // stored only finalizeError has an effect here.
                    if (manager.getParentService().isBonding() || !provider.hasPairDevice()) {
                        manager.getParentService().finalizeError("Bt IOException in ServerSocket -- accept", true, 1, null, 0);
                        manager.cleanupIfPaired();
                    }
                }
                break;
            }

            if (DebugLog.verboseEnabled) {
                DebugLog.logDebug("mState=" + DebugLog.describeConnectionState(manager.getState())
                            + " mIsFromSetting=" + manager.getParentService().isBonding());
                DebugLog.markStartTime();
            }

            // If a connection was accepted
            if (socket == null) {
                DebugLog.logErrorMessage("accept socket is NULL");
                break;
            }
            // Both listeners lock the same context, so their accepted sockets are handled one at a
            // time. checkPairedAddress gives 0 with no stored pair, 1 for a match and 2 otherwise,
            // and that value goes into the start or error message.
            synchronized (manager.context) {
            	String btMacAddress = socket.getRemoteDevice().getAddress();
                int settingState = manager.checkPairedAddress(btMacAddress);
                if (DebugLog.verboseEnabled) DebugLog.logDebug("accept connectAddress=" + btMacAddress
                            + " settingState=" + DebugLog.describeMatchResult(settingState));

                ConnectionInfo connectionInfo = ConnectionInfoFactory.createInfo((PassnowApplication)manager.context.getApplicationContext());

                if (manager.isCurrentConnectAccepted(btMacAddress)) { //matched

                    //set function & status
                    int function = manager.functionTable.getFunctionFromStatus(3);
                    // Here function is 0. When ID 0 is already in the table, a temporary ID from
                    // 100 to 104 is taken instead.
                    if(function == 0) {
                        if(manager.functionTable.isExistFunction(0)) {   //Connectingが存在しない、functionに0が存在している。
                            int newFunction = 100;
                            //100 - 104の空きを探す
                            for (int idx = 0; idx <5 ; idx++, newFunction++) {
                                if(manager.functionTable.isExistFunction(newFunction)) {
                                    continue;
                                } else {
                                    break;
                                }
                            }

                            if (DebugLog.verboseEnabled) DebugLog.logErrorMessage("Conflict! Set Temporary FunctionID:" + DebugLog.describeMessageType(newFunction));
                            connectionInfo.setMode(newFunction);
                            manager.functionTable.setNewFunction(newFunction, 1, false);
                        }else {
                            connectionInfo.setMode(function);
                            manager.functionTable.setNewFunction(function, 1, false);
                        }
                        manager.functionTable.setConnectStatus(connectionInfo.getMode(), 1);

                    } else {
                        connectionInfo.setMode(function);
                        manager.functionTable.setStatusToFunction(function, 1);
                    }
                    Thread connectedThread = manager.connected(socket, socket.getRemoteDevice(),
                            connectionInfo, ConnectionType.BT_ACCEPT);
                    // A null thread ends the loop, and the socket is then closed after it.
                    if (connectedThread == null) {
                        DebugLog.logDebug("accept() connected ignore");
                        break;
                    }

                    manager.getParentService().startBtConnection(connectionInfo);

                    // sendConnectionStart may replace the start message with a conflict message,
                    // depending on the function table. A send failure reports the error and stops
                    // listening.
                    try {
                        // Start to Send Message
                        manager.sendConnectionStart(connectedThread, settingState);
                    } catch (IOException e) {
                        e.printStackTrace();
                        manager.notifyError("IOException when send <pairing Start Message>", connectionInfo);
                        manager.cleanupIfPaired();
                        break;
                    }
                } else {
                    try {
                        DebugLog.logDebug("different pair bluetoothMacAddress");

                        manager.sendErrorMessage(socket, settingState);

                        // The refused socket is not closed here. The next accept replaces the
                        // reference, and only the last one is closed after the loop.
                        FileUtils.sleep(1000);

                    } catch (IOException e) {
                        e.printStackTrace();
                        manager.notifyError("IOException when send <pairing Error Message>", connectionInfo);
                        manager.cleanupIfPaired();
                    }
                }
            }
            if (DebugLog.verboseEnabled) DebugLog.stopTimer("[BT] accept");
        }

        // Reached only when the constructor failed to create the listener, since the loop never
        // runs then.
        if (serverSocket == null) { //ServerSocket is null.
            manager.getParentService().finalizeError("ServerSocket is null. -- accept", true, 1, null, 0);
            manager.cleanupIfPaired();
            return;
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (DebugLog.infoEnabled) DebugLog.logInfo("END");
    }
}
