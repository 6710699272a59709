package jp.co.welrirel.android.passnow.conn.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.UUID;

import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.conn.ConnectionController;
import jp.co.welrirel.android.passnow.conn.ConnectionFunctionManager;
import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.conn.AbstractConnectionThread;
import jp.co.welrirel.android.passnow.conn.ConnectionType;
import jp.co.welrirel.android.passnow.conn.NoOpConnectionController;
import jp.co.welrirel.android.passnow.conn.TemporaryResidentManager;
import jp.co.welrirel.android.passnow.conn.broadcast.ConnectionBroadcaster;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.MessageWriter;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommConflictBothMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommConflictConnMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommNgMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommStartMessage;
import jp.co.welrirel.android.passnow.protocol.paired.DeviceInfo;
import jp.co.welrirel.android.passnow.provider.NotifyItemDao;
import jp.co.welrirel.android.passnow.provider.PairDeviceDao;
import jp.co.welrirel.android.passnow.util.DebugLog;

/**
 * Holds the Bluetooth connection state, two listening server threads (one per service UUID) and
 * the outgoing connect thread. State changes and errors go to the context when it is a
 * ConnectionController.
 */
public class BtConnectionManager {
    protected Context context;
    PassnowApplication application;
    // Service record UUIDs
    static final UUID SERVICE_UUID = UUID.fromString("120a4dc0-189f-11e5-bed2-0002a5d5c51b");
    /**
     * Second service record. A separate AcceptThread listens on it, and ConnectThread dials it for
     * peers whose stored version is between 1 and 20002.
     */
    static final UUID LEGACY_SERVICE_UUID = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a67");

	// current connection state
	private int state;

	// BluetoothAdapter
	BluetoothAdapter bluetoothAdapter;

    private AcceptThread serverThread;
    private AcceptThread serverThreadSub;
    private ConnectThread connectThread;

    PairDeviceDao pairingProvider;

    ConnectionFunctionManager functionTable = ConnectionFunctionManager.getInstance();
    TemporaryResidentManager residentManager = TemporaryResidentManager.getInstance();

	public BtConnectionManager(Context context) {
	    if (DebugLog.verboseEnabled) DebugLog.logDebug("CONSTRACTOR");
		this.context = context;
		application = (PassnowApplication)context.getApplicationContext();
		state = 0;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		pairingProvider = new PairDeviceDao(application);
	}

	/***************************************************************************/
	// Global Setting
	/***************************************************************************/
	private static UUID serviceUuid = null;
	/**
	 * The first caller wins: later calls are ignored until clearServiceUuid. stopBtServer reads
	 * this to keep the server that accepted and close the other.
	 */
	public static synchronized void setServiceUuid(UUID uuid) {
	    if (getServiceUuid() == null) serviceUuid = uuid;
	}
	public static synchronized UUID getServiceUuid() {
	    return serviceUuid;
	}
	public static synchronized void clearServiceUuid() {
	    serviceUuid = null;
	}

	/**
     * Set the current state of the connection
     *
     * @param state An integer defining the current connection state
     */
    synchronized void setState(int state) {
    	if (DebugLog.verboseEnabled) {
    	    DebugLog.logDebug("setState() " + DebugLog.describeConnectionState(this.state) + " -> " + DebugLog.describeConnectionState(state));
            DebugLog.logDebug("setState() mIsFromSetting=" + getParentService().isBonding());
    	}

        // The state is stored before the broadcast, so listeners see the new value. Values used
        // here: start and stopSocket set 1, connect sets 2, connected sets 3.
        this.state = state;
        // Broadcasts go out only while bonding.
        if (getParentService().isBonding()) {
            ConnectionBroadcaster b = new ConnectionBroadcaster(context);
            b.sendStateConnected(state, getParentService().isOwner());
        }
    }

    /**
     * Return the current connection state.
     */
    final synchronized int getState() {
        return state;
    }

    /**
     * Does nothing when no paired device is stored. Otherwise it closes both servers and
     * disconnects.
     */
    final void cleanupIfPaired() {
        NotifyItemDao provider = new NotifyItemDao(context);
        if (provider.hasPairDevice()) {
            stopAllServers();
            getParentService().disconnect();
        }
    }

    /**
     * Compare the given address with the address of the paired device.
     *
     * @param btMacAddress The address of the remote device
     * @return 0 if no device is paired, 1 if the address matches, 2 if it does not
     */
    public int checkPairedAddress(String btMacAddress) {
        // The comparison is exact, so a null or differently formatted address counts as a mismatch
        // (2) whenever a pair exists.
        int ret = 0;
        DeviceInfo info = application.getPairInfo();
        String pairedAddress = null;
        if (info != null) pairedAddress = info.btMacAddress;
        if (pairedAddress != null && !pairedAddress.isEmpty()) {
            if (pairedAddress.equals(btMacAddress)) {
                ret = 1;
            } else {
                ret = 2;
            }
        }
        return ret;
    }

	/**
     * Start the ConnectedThread to begin managing a Bluetooth connection
     *
     * @param socket The BluetoothSocket on which the connection was made
     * @param remoteDevice The BluetoothDevice that has been connected
     * @param sendItems The connection information
     * @param operation How the connection was made
     */
    public synchronized Thread connected(BluetoothSocket socket, BluetoothDevice remoteDevice, ConnectionInfo sendItems, ConnectionType operation) {
        if (DebugLog.verboseEnabled) DebugLog.logDebug("connected() socket=" + socket);

        // Start the thread to manage the connection and perform transmissions
        Thread connectedThread = null;
        // A null socket is reported and null is returned. AcceptThread treats null as a reason to
        // stop listening.
        if (socket == null) {
            DebugLog.logErrorMessage("connected() BluetoothSocket null");
            notifyError("socket is null this=" + this, sendItems);
        } else {
            // The thread is registered under the effective mode, and that function is then marked
            // with status 2.
            int function = sendItems.getEffectiveMode();
            connectedThread = functionTable.startBluetoothThread(context, socket, remoteDevice, sendItems, operation, function);
            functionTable.setConnectStatus(function, 2);

            setState(3);
        }

        return connectedThread;
    }

    /**
     * Stop the connection retry timer
     */
    public void stopRetryTimer() {
        // With no timer this does nothing. Clearing the field lets ConnectThread create a new
        // timer on its next attempt.
        if (retryTimer != null) retryTimer.stopTimer();
        retryTimer = null;
    }

    ConnectRetryTimer retryTimer;

    /**
     * getRemoteDevice throws IllegalArgumentException for a malformed address, before any thread
     * starts.
     */
    public synchronized void connect(String btMacAddress, ConnectionInfo sendItems) {
        if (DebugLog.verboseEnabled) DebugLog.logDebug("BT connect  btMacAddress=" + btMacAddress);

        getParentService().startBtConnection(sendItems);

        // Get the BLuetoothDevice object

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(btMacAddress);

        // Start the thread to connect with the given device
        connectThread = new ConnectThread(this, device, sendItems);
        connectThread.start();

        // State 2 is set after start(), so the thread may already be running when it changes.
        setState(2);
    }

    /**
     * Start the Bluetooth Server.
     * This method starts a thread to listen on a BluetoothServerSocket.
     */
    public synchronized void start() {
        if (DebugLog.verboseEnabled) DebugLog.logDebug("BT start");
        // Only missing server threads are created. The function table is cleared only when at
        // least one is missing, so a call while both run keeps it.
        setState(1);

        // Start the thread to listen on a BluetoothServerSocket
        if (serverThread == null || serverThreadSub == null) {
            DebugLog.logDebug("start:mServerThread create");
            functionTable.clearAllFunctions();
            if (serverThread == null) {
                serverThread = new AcceptThread(this, SERVICE_UUID);
                serverThread.start();
            }
            if (serverThreadSub == null) {
                serverThreadSub = new AcceptThread(this, LEGACY_SERVICE_UUID);
                serverThreadSub.start();
            }
        }
    }

    // Handler for error handling
    public void notifyError(String cause, ConnectionInfo sendItems) {
        // A function in status 1 is reported first. The passed items are used only when nothing is
        // in status 1 and their mode is 10. A null sendItems is allowed.
        ConnectionInfo items = functionTable.getSendItemsFromStatus(1);
        if (items==null && sendItems!=null && sendItems.getMode()==10) {
            items = sendItems;
        }

        getParentService().onPairDeviceNotfound(cause, null, items);
    }

	/**
	 * Never returns null: without a ConnectionController context, callers get the no-op controller.
	 */
	protected ConnectionController getParentService() {
	    return (context != null && context instanceof ConnectionController) ?
                (ConnectionController) context :
                NoOpConnectionController.getInstance();
	}

	/**
     * Determine if current connection is accepted based on bluetooth mac address.
     * @param btMacAddress of the connecting device.
     * @return true if accepted, false if not.
     */
    boolean isCurrentConnectAccepted(String btMacAddress) {
        // In resident-keep mode, any non-null address except the one PairDeviceDao stores is
        // accepted. Resident mode ends whatever the result, so it covers one call only. Otherwise
        // the address must match the pair; with no pair, any non-null address is accepted only
        // while bonding.
        boolean ret = false;
        DeviceInfo info = application.getPairInfo();
        String pairedAddress = null;
        if (info != null) pairedAddress = info.btMacAddress;

        //check temporary resident manager flag
        if(residentManager.isResidentKeep(application)){

            if (btMacAddress != null) {
                DebugLog.logDebug("[BTTemporaryResidentManager]isCurrentConnectAccepted");
                DebugLog.logDebug("[BTTemporaryResidentManager]bluetoothmacaddress:"+btMacAddress);
                DebugLog.logDebug("[BTTemporaryResidentManager]pairedmacaddress:"+pairedAddress);
                // Don't want to accept remain paired device.
                if (pairingProvider.getPairDeviceInfo()==null || !btMacAddress.equals(pairingProvider.getPairDeviceInfo().btMacAddress))
                    ret = true;
                else
                    ret = false;
            }
            residentManager.endResident(application);
        }else{
            if (pairedAddress != null && !pairedAddress.isEmpty()) {
                if (pairedAddress.equals(btMacAddress)) {
                    ret = true;
                }
            } else {
                if (btMacAddress != null && getParentService().isBonding()) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Shared by all instances. ConnectThread assigns, connects and clears its socket under this
     * lock; cancel closes it before taking the lock.
     */
    static Object socketLock = new Object();
    /**
     * Set by ConnectTimeoutTask for the owner and cleared at the start of ConnectThread.run; it
     * ends retries after the next failure.
     */
    static boolean isLimitedTimer;

    /**
     * Cancel the outgoing connection attempt.
     */
    public synchronized void stopSocket() {
        DebugLog.logDebug("stopSocket");
    	if (connectThread != null) {
    		DebugLog.logDebug("stopSocket:mConnectThread cancel");
    		connectThread.cancel();
    		connectThread = null;
    	}

        setState(1);
    }

    public synchronized void stopAllServers() {
        DebugLog.logDebug("stopAllBtServer");
        // The UUID is cleared first, so accept() failures from the closed servers take the error
        // branch in AcceptThread.
        clearServiceUuid();
        if (serverThread != null) {
            if (DebugLog.verboseEnabled) DebugLog.logDebug("stopAllBtServer:mServerThread cancel");
            serverThread.cancelServer();
            serverThread = null;
        }
        if (serverThreadSub != null) {
            if (DebugLog.verboseEnabled) DebugLog.logDebug("stopAllBtServerr:mServerThreadSub cancel");
            serverThreadSub.cancelServer();
            serverThreadSub = null;
        }
    }

    /**
     * Keeps the server whose UUID was recorded and closes the other. Does nothing when no UUID is
     * recorded. The closed server's failure then finds the UUID set and exits quietly.
     */
    public synchronized void stopBtServer() {
        UUID uuid = getServiceUuid();
        if (uuid != null) {
            DebugLog.logDebug("stopBtServer UUID:" + uuid);
            if (!uuid.equals(SERVICE_UUID) && serverThread != null) {
                if (DebugLog.verboseEnabled) DebugLog.logDebug("stopBtServer:mServerThread cancel");
                serverThread.cancelServer();
                serverThread = null;
            }
            if (!uuid.equals(LEGACY_SERVICE_UUID) && serverThreadSub != null) {
                if (DebugLog.verboseEnabled) DebugLog.logDebug("stopBtServer:mServerThreadSub cancel");
                serverThreadSub.cancelServer();
                serverThreadSub = null;
            }
        }
    }

	/**
	 * Picks one message: conflict-both if a sending function is in status 1; otherwise start;
	 * otherwise conflict-conn when more than one function is registered, with the listed
	 * exceptions for two functions.
	 */
	void sendConnectionStart(Thread connectedThread, int settingState) throws IOException {
        int function;
        int status;
        boolean isSender;

        if (DebugLog.verboseEnabled) DebugLog.logDebug("sendConnectionStart() thread=" + connectedThread);

        int bonding = getParentService().isBonding() ? 1 : 0;
		TransferMessage msg = new CommStartMessage(settingState, bonding);

        Iterator<Integer> functions = this.functionTable.getFunctionKeys();
		if (functions != null) {
            while (functions.hasNext()) {
                function = functions.next();
                status = functionTable.getConnectStatus(function);
                isSender = functionTable.isSender(function);

                if (DebugLog.verboseEnabled)
                    DebugLog.logDebug("sendConnectionStart() function=" + DebugLog.describeMessageType(function)
                            + " status=" + DebugLog.describeConnection(status)
                            + " isSender=" + isSender);

                if ((isSender) &&
                        (status == 1)) {
                    // ConnectThread reads status 4 after a failed connect and then gives up
                    // instead of retrying.
                    functionTable.setStatusToFunction(function, 4);
                    msg = new CommConflictBothMessage(settingState, bonding);
                    break;
                }
            }
        }

        // Reached with a start message only when no both-way conflict was found above.
        if (msg.getMESSAGE_TYPE() == MessageType.CONN_COMM_START) {
            int mapsize = functionTable.getFunctionMapSize();
            if (mapsize > 1) {
                int conflictFlag = 0;
                boolean isOwner = getParentService().isOwner();
                function = functionTable.getFunctionFromStatus(2);
                if (DebugLog.verboseEnabled)
                    DebugLog.logDebug("sendConnectionStart() getParentService().isOwner()=" + getParentService().isOwner() + " function=" + DebugLog.describeMessageType(function) + " mapsize=" + mapsize);
                if (!isOwner && mapsize == 2 &&
                        (function == 2 || function == 13)) {
                    DebugLog.logWarning("sendConnectionStart() through for Wi-Fi Direct AdHoc Connectoin");
                } else if (mapsize == 2 && function == 13) {
                    DebugLog.logWarning("sendConnectionStart() through for Wi-Fi Direct Disconnect req");
                } else {
                    if (functionTable.isExistStatus(2) == true) {
                        // Flag 1 tells the peer a function already holds status 2.
                        conflictFlag = 1;
                    }
                    msg = new CommConflictConnMessage(settingState, bonding, conflictFlag);
                }
            }
        }

		// Throws ClassCastException unless the thread is an AbstractConnectionThread.
		((AbstractConnectionThread) connectedThread).send(msg);
	}

    /**
     * Send error message.
     * @param socket BluetoothSocket.
     * @param settingState Result of checkPairedAddress for the remote device.
     * @throws IOException When some error occurred.
     */
    void sendErrorMessage(BluetoothSocket socket, int settingState) throws IOException {
        // A write failure is reported and cleaned up, not thrown, and the check below still runs.
        try {
            CommNgMessage err = new CommNgMessage(settingState);

            OutputStream outputStream = socket.getOutputStream();

            MessageWriter writer = new MessageWriter(context);
            writer.sendMessage(context, outputStream, err);

        } catch (IOException e) {
            DebugLog.logErrorWithThrowable("temp sockets not created", e);
            notifyError("temp sockets not created", null);

            cleanupIfPaired();
        }

        // The error action is sent only while bonding and only when function 2 is not registered.
        if ((!functionTable.isExistFunction(2)) &&
                (getParentService().isBonding())) {
            getParentService().getBroadcaster().sendAction("jp.co.welrirel.android.passnow.ACTION_CONNECT_ERROR");
        }
    }
}
