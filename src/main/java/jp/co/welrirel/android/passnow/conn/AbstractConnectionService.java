/*
 * Runs a long-lived Android service that turns incoming command intents into paired-device
 * sessions, first over Bluetooth and, for some functions, then over a Wi-Fi P2P link.
 * onStartCommand first rewrites the requested action from the threads already open, then asks the
 * shared function manager whether it conflicts with running work. It then pairs or bonds the
 * device, starts a Bluetooth connection with a ConnectionInfo, or sends a request over an existing
 * session. The same object is the controller that session threads call back on completion, failure
 * or cancel. Every such path ends in finalizeConnection, finalizeError or finalizeCancel, which
 * use handleErrorState and resetConnection to tear down state held in status, the flags, the Wi-Fi
 * connector, the queued intents and the wake and Wi-Fi locks. Subclasses supply the abstract
 * hooks, which onCreate calls last and the notification path calls later.
 */
package jp.co.welrirel.android.passnow.conn;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.Queue;

import jp.co.welrirel.android.passnow.CommandFilter;
import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.PassnowBroadcastReceiver;
import jp.co.welrirel.android.passnow.conn.bluetooth.BtConnectionManager;
import jp.co.welrirel.android.passnow.conn.broadcast.ConnectionBroadcaster;
import jp.co.welrirel.android.passnow.conn.broadcast.EntryStore;
import jp.co.welrirel.android.passnow.conn.broadcast.MediaSyncAction;
import jp.co.welrirel.android.passnow.conn.broadcast.NullConnectionBroadcaster;
import jp.co.welrirel.android.passnow.conn.broadcast.NullNotifier;
import jp.co.welrirel.android.passnow.conn.broadcast.PairActivityLauncher;
import jp.co.welrirel.android.passnow.conn.broadcast.PassnowNotifier;
import jp.co.welrirel.android.passnow.conn.broadcast.ToastNotifier;
import jp.co.welrirel.android.passnow.conn.wifi.WifiConnector;
import jp.co.welrirel.android.passnow.notify.NotifyItemData;
import jp.co.welrirel.android.passnow.protocol.IncomingCall;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TextProvider;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CONN_REQUEST2_INCOMEEntry;
import jp.co.welrirel.android.passnow.protocol.entry.CatalogRequestEntry;
import jp.co.welrirel.android.passnow.protocol.entry.ContentMessage;
import jp.co.welrirel.android.passnow.protocol.entry.DeviceInfoReqEntry;
import jp.co.welrirel.android.passnow.protocol.entry.EmptyEntry;
import jp.co.welrirel.android.passnow.protocol.entry.IncomeRequestMessage;
import jp.co.welrirel.android.passnow.protocol.entry.NotifyRequestMessage;
import jp.co.welrirel.android.passnow.protocol.entry.PhoneRequestMessage;
import jp.co.welrirel.android.passnow.protocol.entry.SendSmsResEntry;
import jp.co.welrirel.android.passnow.protocol.entry.TetherReqEntry;
import jp.co.welrirel.android.passnow.protocol.entry.ThumbReqEntry;
import jp.co.welrirel.android.passnow.protocol.entry.WifiInfoRequest;
import jp.co.welrirel.android.passnow.protocol.paired.DeviceInfo;
import jp.co.welrirel.android.passnow.provider.NotifyItemDao;
import jp.co.welrirel.android.passnow.provider.PairDeviceDao;
import jp.co.welrirel.android.passnow.resources.ResourceIds;
import jp.co.welrirel.android.passnow.util.DebugLog;
import jp.co.welrirel.android.passnow.util.FileUtils;

/**
 * Abstract base of the connection service; it owns the per-service connection state, and the
 * session threads report back to it through the ConnectionController methods.
 */
@SuppressLint("HandlerLeak")
public abstract class AbstractConnectionService extends Service implements
        ConnectionController {

    /**
     * Set to this in onCreate; intents, DAOs and activity launches below go through this
     * reference.
     */
    Context context;
    PassnowApplication application;
    /**
     * Holds, per function id, the running threads, a status number and the ConnectionInfo to send;
     * every conflict check, rekeying and teardown in this class reads or changes it.
     */
    ConnectionFunctionManager functionManager = ConnectionFunctionManager
            .getInstance();
    /**
     * Starts and ends the resident mode around the function 10 paths and the end of pairing setup.
     */
    TemporaryResidentManager residentManager = TemporaryResidentManager
            .getInstance();

    /**
     * Restarted when startActualConnection switches Wi-Fi on, stopped by resetConnection and set
     * to null in onDestroy.
     */
    EnableChangeTimer enableTimer;

    /**
     * Holds action-5 intents that arrive while queueBusy is set; onNotifySendCompleted drains one
     * per completion. It can become null after resetConnection or onDestroy, which is why case 5
     * creates it again on demand.
     */
    Queue<Intent> intentQueue;

    /**
     * Set by doPairing when it starts a bond for a device that was not bonded; resetConnection
     * sets it back to null.
     */
    Intent pendingIntent;

    /**
     * Created on the first startWifiP2pConnection, reused by later calls, and set to null by
     * resetConnection; many controller methods do nothing while it is null.
     */
    WifiConnector wifiConnection;

    /**
     * Registered in onCreate and unregistered and set to null in onDestroy.
     */
    WifiBroadcastReceiver wifiReceiver = null;

    /**
     * Replaced with a new lock on each acquire while none is held, and set to null only when a
     * held lock is released.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Static, so every instance of this service takes the same monitor around the wake and Wi-Fi
     * lock fields.
     */
    private static final Object lock = new Object();
    /**
     * Follows the same rules as wakeLock, under the same static monitor.
     */
    WifiManager.WifiLock wifiLock;

    /**
     * The bonding flag that isBonding() returns. It travels as the "fromSetting" extra through
     * disconnect() and comes back in case 1.
     */
    boolean fromSetting = false;
    /**
     * Wi-Fi Direct owner role: read from the intent in cases 2 and startConnection, from the
     * application in case 1003 and startBtConnection, or set by setOwner. It is then passed to a
     * new WifiConnector.
     */
    boolean isOwner = false;
    /**
     * Cleared in onCreate, by resetConnection and by onPairConnectionCompleted;
     * isPairingRequestShown() reports it.
     */
    boolean pairingRequestShown = false;
    boolean bondInProgress = false;
    /**
     * While true, new action-5 intents are queued and not connected; it is set by the first one
     * and cleared by resetConnection or by handleErrorState for function 5.
     */
    boolean queueBusy = false;
    /**
     * Read and written only through the synchronized setCanceled, isCanceled and resetCanceled.
     */
    boolean isCanceled = false;
    /**
     * Set to false each time the Wi-Fi connection is stopped.
     */
    boolean wifiGroupHandled = false;
    /**
     * True only while this service itself switched Wi-Fi on in startActualConnection;
     * resetConnection and restoreWifiOff() turn Wi-Fi off again and clear it.
     */
    boolean turnedWifiOn = false;

    /**
     * False both when no lock was ever created and when the last one was released and dropped.
     */
    boolean isWifiLockHeld() {
        if (wifiLock == null) {
            return false;
        } else {
            return wifiLock.isHeld();
        }
    }

    /**
     * Both start as the instances from the Null classes, so the fields are not null before
     * onCreate assigns the real broadcaster and notifier.
     */
    ConnectionBroadcaster broadcaster = NullConnectionBroadcaster
            .getInstance();
    PassnowNotifier notifier = NullNotifier.getInstance();
    PairActivityLauncher launcher;
    ToastNotifier toastNotifier;
    BtConnectionManager btConnection;

    /**
     * The service-wide connection phase. It is changed through setState, except by
     * startConnectingTimer, which writes it directly. handleErrorState treats NONE as nothing left
     * to tear down.
     */
    ConnectionState status = ConnectionState.NONE;

    /**
     * Static monitor for waitMillis and notifyWaiters. It is kept apart from the instance monitor,
     * so a timed wait does not block the synchronized callbacks.
     */
    private final static Object waitLock = new Object();

    /**
     * Returning null means clients can only start the service with intents and cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DebugLog.logDebug("onCreate()");

        // These resets happen on every create; the order below builds the Bluetooth manager and
        // the Wi-Fi receiver first and the notifiers after them, so the subclass hooks at the end
        // see every field set.
        context = this;
        isOwner = false;
        pairingRequestShown = false;
        intentQueue = new LinkedList<Intent>();
        pendingIntent = null;

        application = (PassnowApplication) getApplication();
        btConnection = new BtConnectionManager(this);
        wifiReceiver = new WifiBroadcastReceiver(this, context);
        // Paired with unregisterReceiver in onDestroy; the receiver is live for the whole service
        // lifetime.
        wifiReceiver.registerReceiver();

        enableTimer = new EnableChangeTimer(this);

        toastNotifier = new ToastNotifier(this);
        launcher = new PairActivityLauncher(this);
        broadcaster = new ConnectionBroadcaster(this);
        notifier = new PassnowNotifier(this);
        // The abstract hooks run last, after every field they could use has been assigned.
        initComponents();
        initHandlers();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PassnowApplication myApplication = this.application;
        BluetoothAdapter myAdapter = BluetoothAdapter.getDefaultAdapter();

        Bundle bundle = null;

        // DB更新中防止
        if (myApplication.isDatabaseUpgradePending(this)) {
            // While the database upgrade is pending the whole intent is dropped, not deferred; the
            // START_STICKY return only keeps the service alive.
            DebugLog.logWarning("onStartCommand() not execute.(DB Updating...)");
            return Service.START_STICKY;
        }

        if (intent != null) {
            bundle = intent.getExtras();
        }

        // A sticky restart by the system delivers a null intent, which ends here too.
        if (bundle == null) {
            DebugLog.logWarning("onStartCommand() not execute.(Service Intent or intent.getExtras() is null.)");
            return Service.START_STICKY;
        }

        // The action is rewritten before the conflict check, so an action such as 3 becomes 1007
        // when a receive session already exists, and it is then judged and dispatched as a request
        // over that session.
        int serviceAction = resolveAction(bundle);
        int function;

        // The function id is read unchanged from the extras, even when resolveAction rewrote the
        // action.
        function = bundle.getInt("execFunction");
        String pairaddress = myApplication.getPairAddress();

        // Only actions that CommandFilter accepts go through conflictJudge; all others skip
        // straight to the dispatch switch and register no function.
        if (CommandFilter.isServiceCommand(serviceAction)) {
            int conflict = functionManager.conflictJudge(bundle, function);

            if (DebugLog.debugEnabled) {
                DebugLog.logDebug("onStartCommand() conflictStatus="
                        + DebugLog.describeConflictState(conflict));
            }

            // Results 1 and 2 reject with a conflict toast, and 2 also shows the default error.
            // Result 3 shows only the error, and 5 drops the command silently. Result 4 continues
            // to dispatch without registering, and any other value registers the function and
            // continues.
            switch (conflict) {
            case 1:
            case 2: {
                showConflictToast();

                if (conflict == 2) {
                    showDefaultError();
                }

                // A rejected function 20 still gets a search-start broadcast with -1, and a
                // rejected 19 gets an SMS failure toast naming the number from the bundle.
                if (function == 20) {
                    broadcaster.sendSearchStart(-1, true);
                }
                if (function == 19) {
                    String smsError = bundle.getString("smsnumber", null);
                    // SMSエラーToast
                    showErrorToast(smsError);
                }

                // UIアクション送信
                broadcaster.sendUiAction(2, function, isBonding());

                // A rejected command ends here after the cancel-style UI action 2, which carries
                // the current bonding flag.
                return Service.START_STICKY;
            }
            case 3: {
                showDefaultError();
                return Service.START_STICKY;
            }
            // For result 4, action 4 is not handled now; startNotifyConnection posts it again
            // later with a higher retry count.
            case 4: {
                if (serviceAction == 4) {
                    startNotifyConnection(bundle);
                    return Service.START_STICKY;
                }

                // This cast runs for every action that reaches result 4 other than 4; only action
                // 5 reads the item, and only when FileUtils.isDialerPackage accepts its package
                // name does it post a local notification.
                NotifyItemData itemData = (NotifyItemData) bundle
                        .getParcelable("passnow_notify_itemdata");

                if (serviceAction == 5
                        && FileUtils.isDialerPackage(itemData.getPackageName())) {
                    FileUtils.postNotification(getApplicationContext(),
                            itemData);
                }

                // An action 12 whose continuous thread is holding a disconnect is answered with UI
                // action 2 and not dispatched, so a second request does not start while the first
                // is closing.
                if (serviceAction == 12) {
                    // 二重リクエスト防止判定
                    ConnectionThread thread = functionManager
                            .getContinuousThreadFromFunction(serviceAction);
                    if (thread != null && thread.isDisconnectHeld()) {
                        broadcaster.sendUiAction(2, function, isBonding());
                        return Service.START_STICKY;
                    }
                }
                // The break moves on to the dispatch switch without setNewFunction, unlike the
                // default branch.
                break;
            }
            case 5: {
                return Service.START_STICKY;
            }
            default: {
                // The 1 passed here marks the function as registered from a command; case 1003 and
                // ensureWifiSession register function 13 with 2 instead.
                functionManager.setNewFunction(function, 1, true);
                break;
            }
            }
        }

        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onStartCommand() serviceAction="
                    + DebugLog.describeMessageType(serviceAction));
        }

        switch (serviceAction) {
        // Listen mode: state goes to NONE and then BT_LISN, and the Bluetooth manager starts
        // listening. When the adapter is off, the state stays NONE and no listener starts.
        case 1: {
            setState(ConnectionState.NONE);
            isOwner = false;
            setBonding(bundle.getBoolean("fromSetting"));

            if (btConnection == null) {
                btConnection = new BtConnectionManager(this);
            }

            if (myAdapter.isEnabled()) {
                if (DebugLog.debugEnabled) {
                    DebugLog.logDebug("onStartCommand() Bluetooth enabled="
                            + myAdapter.isEnabled());
                }

                // Discovery starts before the listener and the BT_LISN state.
                myAdapter.startDiscovery();
                setState(ConnectionState.BT_LISN);
                btConnection.start();
            }
            break;
        }
        // Pairing started from the setting screen: the bonding flag is forced on and the partner
        // MAC and owner role come from the extras.
        case 2: {
            setBonding(true);
            setState(ConnectionState.BT_CONN);

            String macAddress = bundle.getString("PartnerMacAddress");
            isOwner = bundle.getBoolean("IsOwner");
            // The retry counter is written to the intent itself, because doPairing reads that
            // intent and may keep it in pendingIntent.
            intent.putExtra("passnow_pairing_retryCount", 0);

            // startConnection runs only when doPairing reports bonded or bonding; when a new bond
            // had to be started, this call ends without a connection.
            if (doPairing(intent, macAddress)) {
                startConnection(bundle, function);
            }
            break;
        }
        // These actions each open a new Bluetooth session to the stored pair address, after the
        // two short-circuits below.
        case 3:
        case 4:
        case 6:
        case 7:
        case 10:
        case 12:
        case 15:
        case 19:
        case 20:
        case 21:
        case 1005: {
            // A second action 12 while its thread is already registered is answered with
            // sendCreateSession(1, 0) and opens nothing new.
            if (serviceAction == 12
                    && functionManager.getThreadFromFunction(12) != null) {
                broadcaster.sendCreateSession(1, 0);
                break;
            }
            // A search with Bluetooth disabled reports -1 at once and does not try to pair.
            if (serviceAction == 20 && !application.isBluetoothEnabled()) {
                broadcaster.sendSearchStart(-1, true);
                break;
            }
            setState(ConnectionState.BT_CONN);

            if (doPairing(intent, pairaddress)) {
                startConnection(bundle, function);
            }
            break;
        }
        // Notify sends are serialized. For example, with two action-5 intents in a row, the first
        // sets queueBusy and connects, the second is queued, and onNotifySendCompleted starts it
        // after the first completes.
        case 5: {
            setState(ConnectionState.BT_CONN);

            if (queueBusy) {
                DebugLog.logDebug("onStartCommand() mQueue add");
                // The queue can be null here after resetConnection or onDestroy, so it is created
                // again before use.
                if (intentQueue == null) {
                    intentQueue = new LinkedList<Intent>();
                }

                intentQueue.add(intent);
            } else {
                queueBusy = true;

                if (doPairing(intent, myApplication.getPairAddress())) {
                    startConnection(bundle, function);
                }
            }
            break;
        }
        // Actions 8, 9, 11 and 14 control existing state and open no connection.
        case 8: {
            cancelExecutedFunctions(bundle);
            break;
        }
        // stopSelf leads to onDestroy, which tears down through finalizeError.
        case 9: {
            stopSelf();
            break;
        }
        case 11: {
            setBonding(false);
            break;
        }
        case 14: {
            disconnectExecuteSessions(bundle);
            break;
        }
        // These actions reuse an open session: toProtocolType maps each to a message type, and
        // dispatchRequest ignores it when no session exists.
        case 16:
        case 17:
        case 18:
        case 1004:
        case 1007:
        case 1008:
        case 1009:
        case 1010:
        case 1011:
        case 1012:
        case 1013: {
            dispatchRequest(toProtocolType(serviceAction), bundle);
            break;
        }
        // A second session request for function 13 while its thread is registered is answered with
        // sendCreateSession(2, 0).
        case 1000: {
            if (function == 13
                    && functionManager.getThreadFromFunction(13) != null) {
                broadcaster.sendCreateSession(2, 0);
                break;
            }
            setState(ConnectionState.BT_CONN);

            if (doPairing(intent, myApplication.getPairAddress())) {
                startConnection(bundle, function);
            }
            break;
        }
        // Clears the shown notifications and every stored notify item.
        case 1002: {
            notifier.clearNotifications();
            NotifyItemDao dao = new NotifyItemDao(this);
            dao.deleteAllNotifyItems();
            break;
        }
        // resolveAction produces 1003 when a 1000/13 request arrives with a receive session and no
        // send session. The Wi-Fi stage then starts directly, without a new Bluetooth connection.
        case 1003: {
            isOwner = myApplication.isWifiDirectOwner();
            // The mode is 1000 with the real function 13 carried in realFunction, as
            // startConnection does.
            ConnectionInfo info = ConnectionInfoFactory.createInfoFromBundle(
                    application, bundle, 0, 0);
            info.setMode(1000);
            info.setRealFunction(13);
            info.setPartnerWifiMac(myApplication.getPairWifiMacAddress());

            // The function is registered before its info is attached, and startActualConnection
            // gets no thread, so it never blocks in its Wi-Fi wait.
            functionManager.setNewFunction(13, 2, true);
            functionManager.setSendItemsToFunction(13, info);

            startActualConnection(info, null);
            break;
        }
        // An active search is ended through endSearch; otherwise only the search-end broadcast
        // goes out.
        case 1014: {
            if (isSearchActive()) {
                endSearch();
                break;
            }
            broadcaster.sendAction("jp.co.welrirel.android.passnow.ACTION_SEARCH_END");
            break;
        }
        // Both locks are released regardless of running sessions.
        case 2000: {
            // ロックを解除
            releaseWakeLock();
            releaseWifiLock();
            break;
        }
        // The wake lock is taken only when isActivityClassMissing() is true, while the Wi-Fi lock
        // is always taken; force=true skips the same check inside the acquire methods.
        case 2001: {
            if (application.isActivityClassMissing()) {
                acquireWakeLock(true);
            }
            acquireWifiLock(true);
            break;
        }
        // Runs MediaSyncAction synchronously on the thread that delivered the command.
        case 10001: {
            MediaSyncAction mediaSyncAction = new MediaSyncAction(this);
            mediaSyncAction.run();
            break;
        }
        // The thumbnail update runs on its own new thread.
        case 10002: {
            startThumbnailUpdate();
            break;
        }
        default: {
            break;
        }
        }

        return Service.START_STICKY;
    }

    /**
     * True only when function 12 exists with a continuous thread and function 13 exists without
     * one; cancelExecutedFunctions then cancels 13 and not 0.
     */
    boolean isPreservedCanceling() {
        boolean res = false;

        if (functionManager.isExistFunction(12)) {
            if (functionManager
                    .getContinuousThreadFromFunction(12) != null) {
                if (functionManager.isExistFunction(13)) {
                    if (functionManager.getContinuousThreadFromFunction(
                            13) == null) {
                        res = true;
                    }
                }
            }
        }
        return res;
    }

    /**
     * Search counts as active while function 20 is registered, with or without a thread.
     */
    boolean isSearchActive() {
        return functionManager.isExistFunction(20);
    }

    void endSearch() {
        AbstractConnectionThread thread = functionManager.getThreadFromFunction(20);
        if (thread != null) {
            // With a thread, the end request (toProtocolType(1014), which is SEARCHEND_REQ) is
            // sent without throwing on failure.
            thread.sendQuietly(new EmptyEntry(toProtocolType(1014)));
        } else {
            // Without a thread, the search is torn down through the full cancel path.
            cancelConnection(null, 20);
        }
    }

    /**
     * アイドル状態チェック
     *
     * @return true アイドル状態である
     */
    boolean isAlreadyIdleStatus() {
        // Returns true at once when the state is NONE or BT_LISN and no function is registered.
        // Otherwise it returns true only when isOnlyDefaultFunctions() holds and each registered
        // default function has an idle thread. For example, with status BT_SYNC and only function
        // 12 registered with an idle thread, the loop finds no fault and returns true.
        ConnectionThread thd;
        int function;
        int role;
        boolean res = false;

        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("isAlreadyIdleStatus() mStatus=" + status
                    + " mConnectManager.getFunctionMapSize()="
                    + functionManager.getFunctionMapSize());
        }

        if ((status == ConnectionState.NONE || status == ConnectionState.BT_LISN)
                && functionManager.getFunctionMapSize() == 0) {
            return true;
        }

        // When non-default functions are registered, res stays false.
        if (functionManager.isOnlyDefaultFunctions()) {
            res = true;
            // Pass 0 checks function 12 with role 1 (the receive session), and pass 1 checks
            // function 13 with role 2 (the send session).
            for (int i = 0; i < 2; i++) {
                function = 12;
                role = 1;
                if (i != 0) {
                    function = 13;
                    role = 2;
                }

                // A registered default function without a thread, or with a busy one, makes the
                // service non-idle.
                if (functionManager.isExistFunction(function) == true) {
                    if ((thd = findThread(role)) == null) {
                        res = false;
                        break;
                    } else {
                        if (thd.isIdle() == false) {
                            res = false;
                            break;
                        }
                    }
                }
            }
        }

        return res;
    }

    /**
     * Rewrites an action to its request-over-session code when a session that can carry it is
     * open; all other actions come back unchanged.
     */
    int resolveAction(Bundle extras) {
        int serviceAction = extras.getInt("connectAction");
        int execFunction = extras.getInt("execFunction");

        // Role 1 is the continuous thread of function 12 and role 2 that of function 13; see
        // findThread.
        ConnectionThread recvThread = findThread(1);
        ConnectionThread sendThread = findThread(2);

        // Each of actions 3, 4, 5, 6, 10 and 15 maps to the request code in the 1000 range that
        // dispatchRequest sends over the receive session.
        switch (serviceAction) {
        case 3: {
            if (recvThread != null) {
                serviceAction = 1007;
            }
            break;
        }
        case 4: {
            if (recvThread != null) {
                serviceAction = 1008;
            }
            break;
        }
        case 5: {
            if (recvThread != null) {
                serviceAction = 1009;
            }
            break;
        }
        case 6: {
            if (recvThread != null) {
                serviceAction = 1010;
            }
            break;
        }
        case 10: {
            if (recvThread != null) {
                serviceAction = 1013;
            }
            break;
        }
        case 15: {
            if (recvThread != null) {
                serviceAction = 1012;
            }
            break;
        }
        // For action 1000 the function picks the code: 7 becomes 1011 when a receive session
        // exists, and 13 is handled below.
        case 1000: {
            switch (execFunction) {
            case 7: {
                if (recvThread != null) {
                    serviceAction = 1011;
                }
                break;
            }
            case 13: {
                if (recvThread != null) {
                    serviceAction = 1003;
                }
                // This test comes second, so a send session wins. For example, with both threads
                // open the action returns to 1000, and with only the receive thread it stays 1003.
                if (sendThread != null) {
                    serviceAction = 1000;
                }
                break;
            }
            default:
                break;
            }
            break;
        }
        default:
            break;
        }

        return serviceAction;
    }

    /**
     * Any role other than 1 is taken as the send side, function 13.
     */
    protected ConnectionThread findThread(int role) {
        return functionManager
                .getContinuousThreadFromFunction(role == 1 ? 12 : 13);
    }

    /**
     * サービス開始
     */
    public void startConnectionService() {
        // Starts this service class again with action 1005, which onStartCommand handles like the
        // other session-starting actions, pairing and connecting to the stored pair address.
        Intent serviceIntent = new Intent();
        serviceIntent.setClassName("jp.co.welrirel.android.passnow",
                "jp.co.welrirel.android.passnow.conn.PassnowConnectionService");
        serviceIntent.putExtra("execFunction", 1005);
        serviceIntent.putExtra("connectAction", 1005);
        // A failing startService is logged and otherwise ignored.
        try {
            context.startService(serviceIntent);
        } catch (Exception e) {
            Log.e("Passnow", "Exception(012):" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 画面保持:スリープ禁止
     *
     * @param force
     *            一時起動ならtrue
     */
    void acquireWakeLock(boolean force) {
        // Without force, the lock is skipped when isActivityClassMissing() is true; with force, it
        // is always attempted.
        if (force == false) {
            if (application.isActivityClassMissing()) {
                return;
            }
        }

        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("acquireWakeLock() call.");
        }

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

        synchronized (lock) {
            // A held lock is kept as is, so repeated calls do not stack acquisitions.
            if (wakeLock == null || !wakeLock.isHeld()) {
                int flag = PowerManager.PARTIAL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE;

                wakeLock = pm.newWakeLock(flag, "Passnow");
                wakeLock.acquire();

                if (DebugLog.debugEnabled) {
                    DebugLog.logDebug("acquireWakeLock() wakelock acquired.");
                }
            }
            if (DebugLog.debugEnabled) {
                DebugLog.logDebug("acquireWakeLock() wakelock isHeld()="
                        + wakeLock.isHeld());
            }
        }
    }

    /**
     * A lock is set to null only when it was held; an unheld lock object stays and is replaced by
     * the next acquire.
     */
    void releaseWakeLock() {
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("releaseWakeLock() call.");
        }

        synchronized (lock) {
            if (wakeLock != null) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                    wakeLock = null;

                    if (DebugLog.debugEnabled) {
                        DebugLog.logDebug("releaseWakeLock() wakelock released.");
                    }
                }
            }
        }
    }

    /**
     * 画面を一時的に点灯させる
     */
    @SuppressLint("Wakelock")
    void acquireTemporaryWakeLock() {
        // Acquiring a full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on. Releasing it
        // at once with ON_AFTER_RELEASE leaves the screen lit briefly without holding a lock.
        synchronized (lock) {
            PowerManager.WakeLock temp_wakelock;
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            int flag = PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP;

            temp_wakelock = pm.newWakeLock(flag, "Passnow");
            temp_wakelock.acquire();
            temp_wakelock.release();
        }
    }

    /**
     * WiFilock:ロック取得
     *
     * @param force
     *            一時起動ならtrue
     */
    void acquireWifiLock(boolean force) {
        // Follows the same force rule and the same reuse of a held lock as acquireWakeLock, with
        // the high-performance Wi-Fi mode.
        if (force == false) {
            if (application.isActivityClassMissing() == true) {
                return;
            }
        }

        DebugLog.logDebug("acquireWifiLock() call.");

        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);

        synchronized (lock) {
            if (wifiLock == null || !wifiLock.isHeld()) {
                int flag = WifiManager.WIFI_MODE_FULL_HIGH_PERF;

                wifiLock = wm.createWifiLock(flag, "Passtock:Wi-Fi LOCK");
                wifiLock.acquire();

                DebugLog.logDebug("acquireWifiLock() WiFilock acquired.");
            }
            DebugLog.logDebug("acquireWifiLock() WiFilock isHeld()="
                            + wifiLock.isHeld());
        }
    }

    /**
     * wifiロックOFF
     *
     */
    void releaseWifiLock() {
        // Releases and drops the lock only when one is held; otherwise it does nothing.
        DebugLog.logDebug("releaseWiFiLock() call.");

        synchronized (lock) {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
                wifiLock = null;
                DebugLog.logDebug("releaseWiFiLock() WiFilock released.");
            }
        }
    }

    /**
     * プロトコルに対応するセッションを探す
     *
     * @param type
     *            プロトコル
     */
    protected ConnectionThread findSession(MessageType type) {
        // Catalog, thumbnail and content requests use only the send session, WIFICCONNECT_QUIT
        // only the receive session, and every other type prefers the send session and falls back
        // to the receive one. The value set here is replaced in every branch.
        ConnectionThread thread = findThread(2);

        switch (type) {
        case CATALOG_REQ:
        case THUMB_REQ:
        case CONTENT_REQ: {
            thread = findThread(2);
            break;
        }
        case WIFICCONNECT_QUIT: {
            thread = findThread(1);
            break;
        }
        default: {
            thread = findThread(2);
            if (thread == null) {
                thread = findThread(1);
            }
            break;
        }
        }

        return thread;
    }

    /**
     * プロトコルタイプに戻す
     *
     * @param serviceAction
     *            サービスアクション
     */
    MessageType toProtocolType(int serviceAction) {
        // Action codes without a mapping give UNKNOWN, which dispatchRequest passes to its default
        // branch and sends nothing.
        MessageType msg;

        msg = MessageType.UNKNOWN;

        switch (serviceAction) {
        case 16:
            msg = MessageType.CATALOG_REQ;
            break;
        case 17:
            msg = MessageType.THUMB_REQ;
            break;
        case 18:
            msg = MessageType.CONTENT_REQ;
            break;
        case 1004:
            msg = MessageType.WIFICCONNECT_QUIT;
            break;
        case 1007:
            msg = MessageType.CONN_REQUEST_PHONE;
            break;
        case 1008:
            msg = MessageType.CONN_REQUEST_INCOME;
            break;
        case 1009:
            msg = MessageType.CONN_REQUEST_NOTIFY;
            break;
        case 1010:
            msg = MessageType.TETHER_REQ;
            break;
        case 1011:
            msg = MessageType.CONN_REQUEST_ACTVIEW;
            break;
        case 1012:
            msg = MessageType.DEVICEINFO_REQ;
            break;
        case 1013:
            msg = MessageType.REMOVEPAIR_REQ;
            break;
        case 1014:
            msg = MessageType.SEARCHEND_REQ;
            break;
        default:
            break;
        }

        return msg;
    }

    /**
     *
     * @param transportType
     *            状態
     * @param mode
     *            状態
     */
    @Override
    public synchronized void onStateChanged(int transportType, int mode) {
        // Transport 1 means the Bluetooth sync state and any other value the Wi-Fi Direct sync
        // state; mode is not used.
        if (transportType == 1) {
            setState(ConnectionState.BT_SYNC);
        } else {
            setState(ConnectionState.WFDI_SYNC);
        }
    }

    /**
     * Called from onNotifyRecvCompleted with function 5 and the app name of the stored
     * notification.
     */
    abstract void onPairError(int function, String err_message);

    /**
     * ストレージ満杯時の処理
     *
     * @param in_errsub
     *            オプション
     * @param in_thread
     *            AbstractConnectionThread
     * @param in_function
     *            機能名
     */
    @Override
    public synchronized void onStorageFull(int in_errsub,
            AbstractConnectionThread in_thread, int in_function) {
        // The memory-full toast always shows; errsub 2 also broadcasts the storage limit action.
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onStorageFull() in function="
                    + DebugLog.describeMessageType(in_function));
            DebugLog.logDebug("onStorageFull() in thread  =" + in_thread);
            DebugLog.logDebug("onStorageFull() in isError =" + in_errsub);
        }

        showMemoryFullToast();

        if (in_errsub == 2) {
            broadcaster
                    .sendAction("jp.co.welrirel.android.passnow.ACTION_LIMIT_STORAGE");
        }

        // A thread still running is ended through finalizeConnection, the same path as a normal
        // completion, so the UI gets action 0 for this function.
        if (in_thread != null) {
            if (!in_thread.isFinished()) {
                finalizeConnection(in_thread, in_function);
            }
        }
    }

    public void showMemoryFullToast() {
        if (DebugLog.debugEnabled) {
            DebugLog.logErrorMessage(" ------------------------- ");
            DebugLog.logErrorMessage(" showMemoryFullToast()     ");
            DebugLog.logErrorMessage(" ------------------------- ");
        }

        toastNotifier.showToastText(getString(ResourceIds.MEMORY_FULL));
    }

    /**
     * 指定時間待機
     *
     * @param time
     *            待ち時間
     */
    public void waitMillis(long time) {
        // Returns after the timeout or after notifyWaiters, whichever comes first. An interrupt is
        // printed and swallowed, so the caller goes on early without the interrupt flag.
        synchronized (waitLock) {
            try {
                waitLock.wait(time);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wakes every thread waiting in waitMillis, such as ensureWifiSession's 1000 ms pause.
     */
    public void notifyWaiters() {
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }

    /**
     * 通信開始
     *
     * @param bundle
     *            送信データ
     * @param function
     *            実行ファンクション
     */
    void startConnection(Bundle bundle, int function) {
        String macAddress;
        // The mode defaults to the function itself; only functions 7 and 13 rewrite it to 1000
        // below.
        int mode = function;
        int realFunction = 0;

        DebugLog.logDebug("startConnection() execFunction="
                + DebugLog.describeMessageType(function));

        // The partner MAC from the bundle wins; without one, the stored pair address is used.
        macAddress = bundle.getString("PartnerMacAddress");
        if(macAddress == null) {
            macAddress = application.getPairAddress();
        }

        // Function 2 also takes the owner role from the bundle.
        switch (function) {
        case 2: {
            isOwner = bundle.getBoolean("IsOwner");
            break;
        }
        case 7:
        case 13: {
            mode = 1000;
            // The realFunction field carries the real function id whenever the mode is rewritten
            // to 1000. For example, function 13 yields an info with mode 1000 and realFunction 13.
            // onPairConnectionCompleted reads it back as realFunction.
            realFunction = function;
            break;
        }
        // Function 15 keeps mode 15 but still records realFunction 15, so
        // onPairConnectionCompleted dispatches it to startActualConnection.
        case 15: {
            realFunction = function;
            break;
        }
        default:
            break;
        }

        ConnectionInfo info = ConnectionInfoFactory.createInfoFromBundle(
                application, bundle, mode, realFunction);
        // The info is stored under the caller's function id, not under mode. Lookups by the
        // real id still find it after the mode is rewritten.
        functionManager.setSendItemsToFunction(function, info);

        // Without a Bluetooth manager the attempt fails at once with reason 1, reported under the
        // mode and not under the function.
        if (btConnection != null) {
            btConnection.connect(macAddress, info);
        } else {
            finalizeError("connect -- BtConnection null", true,
                    1, null, mode);
        }
    }

    /**
     * IP通知
     *
     * @param ipAddress
     *            IP
     */
    @Override
    public void setPartnerIpAddress(String ipAddress) {
        // An address that arrives while no Wi-Fi connector exists is dropped.
        if (wifiConnection != null) {
            wifiConnection.setPartnerIpAddress(ipAddress);
        }
    }

    /**
     * The pair info is cleared (reason 0) and the service is asked to stop before the error is
     * reported. stopSelf only requests the stop, and the later onDestroy runs finalizeError once
     * more with reason 0.
     */
    @Override
    public synchronized void onPairConnectionFailed(String errorMessage, AbstractConnectionThread thd,
            ConnectionInfo info) {
        if (DebugLog.debugEnabled) {
            DebugLog.logWarning("onPairConnectionFailed() in thread     =" + thd);
            DebugLog.logWarning("onPairConnectionFailed() in function   =" +
                    DebugLog.describeMessageType(info.getMode()));
            DebugLog.logWarning("onPairConnectionFailed() in error      =" + errorMessage);
            DebugLog.logWarning("onPairConnectionFailed() state mStatus =" + status);
        }

        clearSessionState(0);
        stopSelf();

        notifier.sendWarning(info, info.getMode());

        finalizeError(errorMessage, true, 1, thd, info.getMode());
    }

    /**
     * 画面、UIアクション送信
     *
     * @param in_error
     *            表示メッセージ
     * @param in_send
     *            送信有り
     * @param reason
     *            エラー理由
     * @param in_thread
     *            AbstractConnectionThread
     * @param in_function
     *            実行ファンクション
     */
    @Override
    public synchronized void finalizeError(String in_error, boolean in_send,
            int reason, AbstractConnectionThread in_thread, int in_function) {
        // The reason maps to the UI status: 0 gives 0, 3 gives 3 and any other value gives 1. For
        // example, reason 1 gives uiStatus 1, so status_req is true and resetConnection(true) may
        // restart the listener service.
        boolean status_req = false;
        int uiStatus = 3;

        if (reason == 0) {
            uiStatus = 0;
        } else if (reason != 3) {
            uiStatus = 1;
        }

        if (DebugLog.debugEnabled) {
            DebugLog.logErrorMessage("finalizeError() in    error       =" + in_error);
            DebugLog.logErrorMessage("finalizeError() in    isBroadcast =" + in_send);
            DebugLog.logErrorMessage("finalizeError() in    reason      =" + reason);
            DebugLog.logErrorMessage("finalizeError() in    thread      =" + in_thread);
            DebugLog.logErrorMessage("finalizeError() in    function    =" +
                    DebugLog.describeMessageType(in_function));
            DebugLog.logErrorMessage("finalizeError() state mStatus     =" + status);
        }

        // handleErrorState returns true when several functions run at once, so only this one is
        // dropped, or when the state is already NONE; then no toast, reset or UI action comes from
        // here.
        if (handleErrorState(uiStatus, in_thread, in_function) == true) {
            return;
        }

        if (in_function == 19) {
            // SMSエラーToast
            showErrorToast(null);
        }

        if (in_function == 21) {
            toastNotifier.showShortText(getString(ResourceIds.ERROR_DEFAULT));
        }

        // Any non-zero UI status counts as an error for resetConnection, which enables its
        // listener restart checks.
        if (uiStatus != 0) {
            status_req = true;
        }

        resetConnection(status_req);

        // Function 10 clears the pair (reason -1) and the bonding flag before anything is sent, so
        // its UI action always carries false. When resident mode is started instead, no UI action
        // is sent.
        if (in_function == 10) {
            clearSessionState(-1);
            setBonding(false);

            if (residentManager.isResidentStart(application) == true) {
                DebugLog.logDebug("[BTTemporaryResidentManager]start resident by finalizeError.");
                residentManager.startResident(application);
            } else {
                DebugLog.logDebug("[BTTemporaryResidentManager]already resident by finalizeError.");
                if (in_send) {
                    // UIアクション送信
                    broadcaster.sendUiAction(uiStatus, in_function,
                            isBonding());
                }
            }
        } else {
            // For other functions the UI action goes out before the bonding flag is cleared, so it
            // carries the flag as it was.
            if (in_send) {
                // UIアクション送信
                broadcaster.sendUiAction(uiStatus, in_function,
                        isBonding());
            }
            setBonding(false);
        }
    }

    /**
     * 共通のエラー処理を行う
     *
     * @param uiStatus
     *            UIアクションID
     * @param thread
     *            AbstractConnectionThread
     * @param function
     *            実行ファンクション
     * @return true 本処理不要 false 本処理継続
     */
    boolean handleErrorState(int uiStatus, AbstractConnectionThread thread, int function) {
        // Returns true when the caller must skip its full teardown.
        boolean handled = false;

        // With two or more registered functions, only the failing one is removed and the other
        // sessions are left running. For example, with 12 and 13 registered and 13 failing, 13 is
        // cleared, Wi-Fi stops, the 12 session gets WIFICCONNECT_QUIT and true is returned.
        if (functionManager.getFunctionMapSize() >= 2) {
            // 同時実行中のうちの一つであるため、実行中のファンクションリストから削除する。
            functionManager.clearFunction(function);

            // A failing notify send frees the queue gate, so the next action 5 connects again.
            if (function == 5) {
                queueBusy = false;
            }

            if (function == 13) {
                if(wifiConnection != null) {
                    wifiConnection.stopWifiConnection();
                }
                wifiGroupHandled = false;

                // finalizeCancel passes uiStatus 2 and returns at once when this method returns
                // true, so this is where the cancel UI action for function 13 is sent.
                if (uiStatus == 2) {
                    broadcaster.sendUiAction(uiStatus, function,
                            isBonding());
                }

                // With no receive thread left to notify, the listener service is started again.
                ConnectionThread recvThd = functionManager
                        .getContinuousThreadFromFunction(12);
                if (recvThd != null) {
                    recvThd.send(new EmptyEntry(
                            MessageType.WIFICCONNECT_QUIT));
                } else {
                    startConnectionService();
                }
            }

            // Releases a thread waiting for this controller, so it does not hang after its
            // function was removed.
            if (thread != null) {
                thread.signalReady();
            }

            handled = true;
        }

        // With state NONE there is nothing left to tear down, so true is returned even when no
        // function was removed.
        boolean res = status != ConnectionState.NONE ? handled : true;

        // The notifier action is sent on every path, whether or not the caller goes on.
        notifier.sendAction(uiStatus, function);

        return res;
    }

    /**
     * ペア情報をクリア
     *
     * @param reason
     *            理由
     */
    void clearSessionState(int reason) {
        // Does nothing unless paired. Otherwise it drops the pair info, disables sharing and dial,
        // and broadcasts the reason: 0 from the failure and completion paths, -1 from the function
        // 10 error paths and -2 from a function 10 cancel.
        if (application.isPaired() == true) {
            application.setPairInfo((DeviceInfo) null);
            application.setSharingComponentsEnabled(context, false);
            application.setDialEnabled(context, false);
            broadcaster.sendRemovePairSetting(reason);
        }
    }

    /**
     * キャンセル処理をする
     *
     * @param bundle
     *            送信データ
     */
    void cancelExecutedFunctions(Bundle bundle) {
        // The bundle is not read.
        ConnectionThread thd;

        // When idle, a cancel left set from before is cleared, a send session stuck in canceling
        // is swept, and the request is reported as resolved.
        if (isAlreadyIdleStatus() == true) {
            DebugLog.logWarning("cancelExecutedFunctions() alreay idle status. ignore");

            if (isCanceled() == true) {
                DebugLog.logWarning("cancelExecutedFunctions() isAlreadyIdleStatus() && isCanceled()"
                                + " preserved canceing status reset");

                resetCanceled();

                if ((thd = findSession(MessageType.CONTENT_REQ)) != null
                        && thd.isCanceling() == true) {

                    DebugLog.logWarning("cancelExecutedFunctions()"
                                    + " thread.isCancelingStatus() -> sweepMyState() ");

                    thd.sweepState();
                }
            }

            // The resolved broadcast goes out on the idle path even when there was nothing to
            // clear.
            broadcaster.sendCancelResolved();

            return;
        } else {
            DebugLog.logWarning("cancelExecutedFunctions() mStatus=" + status);

            // On the busy path the flag is set first; only WAIT and WFDI_CONN cancel at once, and
            // other states only keep the flag, which isCanceled() reports.
            setCanceled(true);

            switch (status) {
            case WAIT:
            case WFDI_CONN: {
                // The cancel targets function 13 when isPreservedCanceling() holds, and 0
                // otherwise.
                cancelConnection(null,
                        isPreservedCanceling() ? 13 : 0);
                return;
            }
            default: {
                break;
            }
            }
        }
    }

    /**
     * SMSエラートースト
     *
     * @param number
     *            電話番号
     */
    void showErrorToast(String number) {
        // The number comes from the argument, or else from the SMS number stored with function 19;
        // with neither, the default error text is shown.
        if (number != null) {
            toastNotifier.showShortText(getString(ResourceIds.SMS_SEND_FAILED, number));
        } else {
            ConnectionInfo info = functionManager
                    .getSendItemsFromFunction(19);
            if (info != null && info.getSmsNumber() != null) {
                toastNotifier.showShortText(getString(ResourceIds.SMS_SEND_FAILED,
                        info.getSmsNumber()));
            } else {
                toastNotifier.showShortText(getString(ResourceIds.ERROR_DEFAULT));
            }
        }
    }

    /**
     * 相手デバイスが見つからない時の処理
     *
     * @param in_error
     *            エラーメッセージ
     * @param in_thread
     *            AbstractConnectionThread
     * @param in_options
     *            送信データ
     */
    @Override
    public synchronized void onPairDeviceNotfound(String in_error, AbstractConnectionThread in_thread,
            ConnectionInfo in_options) {
        // Without info the function stays 0, so none of the special cases below apply and
        // notifier.sendNotice gets a null info.
        int function = 0;

        if (in_options != null) {
            function = in_options.getMode();
        }

        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onPairDeviceNotfound() in thread  =" + in_thread);
            DebugLog.logDebug("onPairDeviceNotfound() in function=" +
                    DebugLog.describeMessageType(function));
            DebugLog.logDebug("onPairDeviceNotfound() in error   =" + in_error);
            DebugLog.logDebug("onPairDeviceNotfound() mStatus    =" + status);
        }

        // Function 10 drops the pair before the error path runs.
        if (function == 10) {
            clearSessionState(-1);
        }

        // A search whose device was not found reports -1 unless the user canceled it.
        if (function == 20 && !isCanceled()) {
            broadcaster.sendSearchStart(-1, true);
        }

        // The notice goes out before finalizeError, which may return early without any UI action.
        notifier.sendNotice(in_options, function);

        finalizeError(in_error, true, 1, in_thread,
                function);

        // This runs after finalizeError, so the UI action above is sent with the flag still as
        // it was.
        setBonding(false);
    }

    @Override
    public void ensureWifiSession(AbstractConnectionThread thread) {
        // A function 13 Wi-Fi session is started only if none is registered yet.
        // startConnectingTimer() runs either way.
        if (functionManager.getSendItemsFromFunction(13) == null) {
            ConnectionInfo info = ConnectionInfoFactory
                    .createInfo(application);
            info.setMode(13);
            info.setRealFunction(13);

            // Registered with false, unlike case 1003 and onStartCommand, which pass true.
            functionManager.setNewFunction(13, 2, false);
            functionManager.setSendItemsToFunction(13, info);

            startActualConnection(info, thread);

            // Gives the Wi-Fi start up to 1000 ms; notifyWaiters can end the pause early.
            waitMillis(1000l);
        }

        // The timer runs even when a session was already registered; it also sets the state to
        // WFDI_CONN.
        startConnectingTimer();
    }

    /**
     * 通信完了時の処理
     *
     * @param in_thread
     *            AbstractConnectionThread
     * @param in_function
     *            完了ファンクション
     */
    @Override
    public synchronized void finalizeConnection(AbstractConnectionThread in_thread,
            int in_function) {
        // Success counterpart of finalizeError, passing UI status 0 throughout.
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("finalizeConnection() in -- thread=" + in_thread
                    + " function=" + DebugLog.describeMessageType(in_function)
                    + " mStatus=" + status);
        }

        // With several functions registered only this one is cleared, and the others keep running.
        if (handleErrorState(0, in_thread, in_function) == true) {
            return;
        }

        // false means no error, so resetConnection never restarts the listener service from here.
        resetConnection(false);

        // Completing function 10 ends resident mode, drops the pair and stops the service.
        if (in_function == 10) {
            residentManager.endResident(application);
            clearSessionState(0);
            stopSelf();
        }

        broadcaster.sendUiAction(0, in_function, isBonding());
    }

    /**
     * The result code is not read; the search-end broadcast always goes out before the thread is
     * finished.
     */
    @Override
    public void onSearchEndSendCompleted(AbstractConnectionThread thd, int function, int result) {
        broadcaster.sendAction("jp.co.welrirel.android.passnow.ACTION_SEARCH_END");

        if (thd != null) {
            if (!thd.isFinished()) {
                finalizeConnection(thd, function);
            }
        }
    }

    /**
     * Same steps as the send side: broadcast the search end, then finish an unfinished thread.
     */
    @Override
    public void onSearchEndRecvCompleted(AbstractConnectionThread thd, int function, int result) {
        broadcaster.sendAction("jp.co.welrirel.android.passnow.ACTION_SEARCH_END");

        if (thd != null) {
            if (!thd.isFinished()) {
                finalizeConnection(thd, function);
            }
        }
    }

    /**
     * 切断処理
     *
     */
    private void resetConnection(boolean errOccurred) {
        // The state goes to NONE first. The teardown then runs in order: the Bluetooth retry and
        // socket, the Wi-Fi connector with its restart checks and locks, all functions, the enable
        // timer, the flags and the queue.
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("init() in    isErroroccurred =" + errOccurred);
        }

        setState(ConnectionState.NONE);

        // Stops any pending retry before closing the socket.
        if (btConnection != null) {
            btConnection.stopRetryTimer();
            btConnection.stopSocket();
        }

        // The Wi-Fi branch, including the lock release below, runs only when a connector exists.
        if (wifiConnection != null) {
            wifiConnection.stopConnectingTimer();
            wifiConnection.stopWifiConnection();
            wifiGroupHandled = false;

            // The connector is dropped, so the next startWifiP2pConnection builds a new one.
            wifiConnection = null;

            // Wi-Fi is turned back off only if startActualConnection turned it on itself while
            // waiting.
            if (turnedWifiOn == true) {
                turnedWifiOn = false;
                application.setWifiEnabled(false);
            }

            // The threads are read before clearAllFunctions below, because that call wipes the
            // entries the restart decision depends on.
            ConnectionThread recvThd = functionManager
                    .getContinuousThreadFromFunction(12);
            ConnectionThread sendThd = functionManager
                    .getContinuousThreadFromFunction(13);

            // After an error, the listener service is restarted when this side is not owner and
            // has lost only its receive session (function 12), or when it is owner, still has
            // function 13 and has no thread for it.
            if (errOccurred == true
                    && !application.isWifiDirectOwner()
                    && (recvThd == null)
                    && (sendThd != null)) {
                startConnectionService();
            } else if (errOccurred == true
                    && application.isWifiDirectOwner() == true
                    && functionManager.isExistFunction(13) == true
                    && sendThd == null) {
                startConnectionService();
            }

            DebugLog.logDebug("Wi-Fi Keep:  init() -> release");

            releaseWakeLock();
            releaseWifiLock();
        }

        // Every registered function is dropped, including the default ones.
        functionManager.clearAllFunctions();

        if (enableTimer != null) {
            enableTimer.stop();
        }

        // The cancel flag, bonding progress, pending intent, queue gate and pairing prompt flag
        // are all back to their start values.
        setCanceled(false);
        bondInProgress = false;
        pendingIntent = null;
        queueBusy = false;
        pairingRequestShown = false;

        // A non-empty queue is cleared and set to null, while an empty queue object is kept; case
        // 5 re-creates a null queue.
        if (intentQueue != null) {
            if (intentQueue.size() != 0) {
                intentQueue.clear();
                intentQueue = null;
            }
        }
    }

    /**
     * Called at the end of onCreate, before initHandlers.
     */
    abstract void initComponents();

    /**
     * When true, sendSms targets an explicit headless SMS service, and received notifications get
     * a toast and no generated ticker text.
     */
    public abstract boolean isHeadless();

    /**
     * Called last in onCreate.
     */
    abstract void initHandlers();

    /**
     * Used to show received file paths relative to the external storage root.
     */
    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * ペアリング実施
     *
     * @param in_intent
     * @param in_macaddress
     *            相手MACアドレス
     */
    boolean doPairing(Intent in_intent, String in_macaddress) {
        // Returns true only when the device is already bonded or bonding; then the caller connects
        // at once.
        boolean res = false;
        BluetoothAdapter myAdapter = BluetoothAdapter.getDefaultAdapter();

        // The function for error reports comes from the intent extras, not from the action.
        int function = in_intent.getExtras().getInt("execFunction");

        BluetoothDevice device = myAdapter.getRemoteDevice(in_macaddress);

        // 既にペアリング済みかチェック
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            // For an unbonded device the intent is kept, discovery is stopped, a bond is requested
            // and false is returned, so no connection starts now.
            pendingIntent = in_intent;
            // ペアリング前は Discoveryモード停止
            myAdapter.cancelDiscovery();

            try {
                // A false result and a thrown exception both fail the function with reason 1.
                if (!createBond(device)) {
                    finalizeError("connect -- createBond error", true,
                            1, null, function);
                } else {
                    // After a successful bond request the caller's thread sleeps 1000 ms before
                    // returning false.
                    FileUtils.sleep(1000);
                }
            } catch (Exception e) {
                finalizeError("connect -- createBond error", true,
                        1, null, function);
            }
        } else if ((device.getBondState() == BluetoothDevice.BOND_BONDED)
                || (device.getBondState() == BluetoothDevice.BOND_BONDING)) {
            res = true;
        }

        DebugLog.logDebug("doPairing result=" + res);

        return res;
    }

    /**
     * Invokes BluetoothDevice.createBond() by reflection and returns its Boolean result. Lookup or
     * invocation errors go up to doPairing, which reports them as a bond failure.
     */
    private boolean createBond(BluetoothDevice in_device) throws ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        boolean res = true;

        Class<?> classUnit = Class.forName("android.bluetooth.BluetoothDevice");

        Method method = classUnit.getMethod("createBond");

        res = (Boolean) method.invoke(in_device);

        return res;
    }

    private void startThumbnailUpdate() {
        // Runs on a new thread, so the command returns at once.
        new Thread(new ThumbnailUpdateTask(this)).start();
    }

    /**
     * Turns a formed P2P group into a network name and passphrase for the partner. It sends them
     * over the receive session when one exists, or opens a Bluetooth connection that carries them.
     */
    void startWifiDirectAdhocConnect(WifiP2pGroup group) {
        DeviceInfo pairInfo = application.getPairInfo();

        if (DebugLog.debugEnabled) {
            WifiP2pDevice owner = group.getOwner();
            DebugLog.logDebug("startWifiDirectAdhocConnect() MAC=" + owner.deviceAddress
                    + " MYMAC=" + application.getWifiMacAddress());
            DebugLog.logDebug("startWifiDirectAdhocConnect() status="
                    + DebugLog.describePeerStatus(owner.status)
                    + " primaryDeviceType=" + owner.primaryDeviceType
                    + " secondaryDeviceType=" + owner.secondaryDeviceType
                    + " isServiceDiscoveryCapable()=" + owner.isServiceDiscoveryCapable()
                    + " wpsDisplaySupported()=" + owner.wpsDisplaySupported()
                    + " owner.wpsKeypadSupported()=" + owner.wpsKeypadSupported()
                    + " owner.wpsPbcSupported()=" + owner.wpsPbcSupported());
        }

        // A network name that is not valid UTF-8 fails function 13 with reason 3, which
        // finalizeError maps to UI status 3.
        if (!FileUtils.isValidUtf8(group.getNetworkName())) {
            finalizeError("invalid network name", true, 3, null, 13);
        } else {
            String networkName = FileUtils.unescapeToString(group.getNetworkName());
            // The info is stored under 1001 as both mode and real function; startBtConnection
            // keeps the WFDI_CONN state for that mode.
            ConnectionInfo info = ConnectionInfoFactory.createInfo(application);
            info.setMode(1001);
            info.setRealFunction(1001);
            info.setNetworkName(networkName);
            info.setPassphrase(group.getPassphrase());
            functionManager.setSendItemsToFunction(1001, info);

            // An open receive session carries a WifiInfoRequest with this device's IP; otherwise a
            // new Bluetooth connection to the paired device's Bluetooth MAC carries the info.
            ConnectionThread thread = findThread(1);
            if (thread != null) {
                thread.send(new WifiInfoRequest(info, application.getMyIpAddress()));
            } else if (btConnection != null) {
                btConnection.connect(pairInfo.btMacAddress, info);
            } else {
                finalizeError("connect -- BtConnection null", true, 1, null, 1001);
            }
        }
    }

    /**
     * Moves to the WFDI_CONN state, stops any earlier connecting timer, takes the locks and then
     * builds or reuses the connector.
     */
    synchronized void startWifiP2pConnection(int function) {
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("######## Wi-Fi Connect ########");
            DebugLog.logDebug("startWifiP2pConnection() in    function           ="
                    + DebugLog.describeMessageType(function));
            DebugLog.logDebug("startWifiP2pConnection() state mWifiConnection    =" + wifiConnection);
            DebugLog.logDebug("startWifiP2pConnection() state getIsFromSetting() =" + isBonding());
            DebugLog.logDebug("startWifiP2pConnection() state mIsOwner           =" + isOwner);
        }

        setState(ConnectionState.WFDI_CONN);

        if (wifiConnection != null) {
            wifiConnection.stopConnectingTimer();
        }

        String wifiMacAddress = null;
        // The partner Wi-Fi MAC comes from the function's stored info and stays null when none is
        // stored.
        ConnectionInfo info = functionManager.getSendItemsFromFunction(function);
        if (info != null) {
            wifiMacAddress = info.getPartnerWifiMac();
        }

        DebugLog.logDebug("startWifiP2pConnection() wifiMacAddress=" + wifiMacAddress);

        // Called without force, so both locks are skipped when isActivityClassMissing() is true.
        acquireWakeLock(false);
        acquireWifiLock(false);

        DebugLog.logDebug("Wi-Fi Keep:  startWifiP2pConnection() -> acquire");

        // A new connector gets the MAC, owner role and info. An existing one is given the new info
        // and asked again for connection info, and the MAC and role are not passed again.
        if (wifiConnection == null) {
            DebugLog.logDebug("######## Wi-Fi Connection Create ########");
            wifiConnection = new WifiConnector(context, wifiMacAddress, isOwner, info);
        } else {
            DebugLog.logDebug("######## Wi-Fi Connection Reuse ########");
            wifiConnection.setupConnection(info);
            wifiConnection.requestConnectionInfo();
        }

        DebugLog.logDebug("startWifiP2pConnection() end");
    }

    /**
     * Finds a MIME type from the path's extension. The path is URL-encoded first, so for
     * "/sdcard/doc.pptx" the encoded "%2Fsdcard%2Fdoc.pptx" still yields "pptx". It returns null
     * when encoding fails or when no type is known.
     */
    private String getMimeType(String path) {
        String extension;
        try {
            extension = MimeTypeMap.getFileExtensionFromUrl(URLEncoder.encode(path, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            extension = null;
        }
        return extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                : null;
    }

    /**
     * Called with 5 after a received notification is stored.
     */
    abstract void onCommand(int action);

    private void disconnectExecuteSessions(Bundle bundle) {
        int execDevice;
        int disconnectMode;

        // Both locks are released before the idle check, so even an ignored disconnect drops them.
        releaseWakeLock();
        releaseWifiLock();

        // When isOnlyDefaultFunctions() is false, isAlreadyIdleStatus can hold only through its
        // first test, state NONE or BT_LISN with no function registered, and only then is the
        // request ignored.
        if (isAlreadyIdleStatus() == true
                && !functionManager.isOnlyDefaultFunctions()) {
            DebugLog.logWarning("disconnectExecuteSessions() alreay idle status. ignore");
            return;
        }

        // Both extras default to 0, and execDevice 0 disconnects every connection thread.
        disconnectMode = bundle.getInt("disconnectMode", 0);
        execDevice = bundle.getInt("execDevice", 0);

        // Device 1 closes the function 12 session, device 2 the function 13 session, and any other
        // value all threads.
        switch (execDevice) {
        case 1:
            functionManager.disconnectContinuousThread(12,
                    disconnectMode);
            break;
        case 2:
            functionManager.disconnectContinuousThread(13,
                    disconnectMode);
            break;
        default:
            functionManager.disconnectConnectionThreads(disconnectMode);
            break;
        }
    }

    /**
     * ペアリング完了時処理
     *
     * @param in_message
     *            TransferMessage
     * @param btMacAddress
     *            Bluetooth MAC
     * @param in_thread
     *            AbstractConnectionThread
     */
    @Override
    public synchronized void onPairSettingCreateCompleted(TransferMessage in_message,
            String btMacAddress, AbstractConnectionThread in_thread) {
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onPairSettingCreateCompleted() in    message        ="
                    + in_message.getMESSAGE_TYPE());
            DebugLog.logDebug("onPairSettingCreateCompleted() in    thread         ="
                    + in_thread);
            DebugLog.logDebug("onPairSettingCreateCompleted() in    btMacAddress   ="
                    + btMacAddress);
            DebugLog.logDebug("onPairSettingCreateCompleted() state mBtConnection  ="
                    + btConnection);
        }

        // Ends pairing setup without resetConnection: resident mode ends, every function is
        // dropped and bonding is cleared before the completion broadcast.
        residentManager.endResident(application);
        functionManager.clearAllFunctions();
        setBonding(false);

        broadcaster
                .sendAction("jp.co.welrirel.android.passnow.ACTION_PAIRSETTING_COMPLETE");

        // The channels are created before the pairing-complete toast, and disconnect() then
        // re-enters the service with action 1 and the bonding flag now false.
        notifier.createChannels();
        toastNotifier.showLongResource(ResourceIds.PAIRING_COMPLETE);
        disconnect();
    }

    /**
     * ペア接続完了時処理
     *
     * @param in_message
     *            TransferMessage
     * @param btMacAddress
     *            Bluetooth MAC
     * @param info
     *            ConnectionInfo
     * @param in_thread
     *            AbstractConnectionThread
     */
    @Override
    public synchronized void onPairConnectionCompleted(TransferMessage in_message,
            String btMacAddress, ConnectionInfo info,
            AbstractConnectionThread in_thread) {
        // For mode 1000 the function entry is rekeyed to the real id, from key 1000 on the sender
        // side and from key 0 on the receiving side. For example, a sender with mode 1000 and
        // realFunction 13 moves key 1000 to 13.
        int function = info.getMode();
        // The realFunction field holds the real function id set by startConnection or case 1003.
        // Mode and realFunction are written back unchanged below.
        int realFunction = info.getRealFunction();

        String wifiMacAddress = in_message.getWifiMacAddress();
        String deviceName = in_message.getDeviceName();
        String telePhonyflag = in_message.getHasTelephony();

        // Tells whether this side sent the real function, which decides the key moved below.
        boolean isSender = functionManager.isSender(realFunction);

        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onPairConnectionCompleted() in    message            ="
                    + in_message.getMESSAGE_TYPE());
            DebugLog.logDebug("onPairConnectionCompleted() in    btMacAddress       ="
                    + btMacAddress);
            DebugLog.logDebug("onPairConnectionCompleted() in    wifiMacAddress     ="
                    + wifiMacAddress);
            DebugLog.logDebug("onPairConnectionCompleted() in    deviceName         ="
                    + deviceName);
            DebugLog.logDebug("onPairConnectionCompleted() in    thread             ="
                    + in_thread);
            DebugLog.logDebug("onPairConnectionCompleted() state mBtConnection      ="
                    + btConnection);
            DebugLog.logDebug("onPairConnectionCompleted() state mWifiConnection    ="
                    + wifiConnection);
            DebugLog.logDebug("onPairConnectionCompleted() state getIsFromSetting() ="
                    + isBonding());
            DebugLog.logDebug("onPairConnectionCompleted() function                 ="
                    + DebugLog.describeMessageType(function));
            DebugLog.logDebug("onPairConnectionCompleted() sendType                 ="
                    + DebugLog.describeMessageType(realFunction));
            DebugLog.logDebug("onPairConnectionCompleted() issender                 ="
                    + isSender);
        }

        if (function == 1000) {
            if (isSender) {
                functionManager.changeFunctionKey(function, realFunction);
            } else {
                functionManager.changeFunctionKey(0, realFunction);
            }
        }

        // The pairing prompt flag is cleared on every completed connection.
        pairingRequestShown = false;

        // The partner's Wi-Fi MAC, name, Bluetooth MAC and telephony flag from the message are
        // stored on the info, and later steps read them from there.
        info.setMode(function);
        info.setRealFunction(realFunction);
        info.setPartnerWifiMac(wifiMacAddress);
        info.setPartnerDeviceName(deviceName);
        info.setPartnerMac(btMacAddress);
        info.setHasTelephony(telePhonyflag);

        // The connection is up, so a pending Bluetooth retry is stopped.
        if (btConnection != null) {
            btConnection.stopRetryTimer();
        }

        // Releases the thread that waits for this controller.
        if (in_thread != null) {
            in_thread.signalReady();
        }

        // Status 3 is set and the info stored under the real id before the second stage starts.
        functionManager.setStatusToFunction(realFunction, 3);
        functionManager.setSendItemsToFunction(realFunction, info);

        // Only 7, 13 and 15 start the second stage here; other functions go on over the Bluetooth
        // session alone.
        switch (realFunction) {
        case 7: {
            DebugLog.logDebug("onPairConnectionCompleted() FunctionId.SEND_ACTIONVIEW");
            startActualConnection(info, in_thread);
            break;
        }
        case 13: {
            DebugLog.logDebug("onPairConnectionCompleted() FunctionId.CREATE_SESSION_WF");
            startActualConnection(info, in_thread);
            break;
        }
        case 15: {
            DebugLog.logDebug("onPairConnectionCompleted() FunctionId.INFO_DEVICE_STATUS");
            startActualConnection(info, in_thread);
            break;
        }
        default: {
            break;
        }
        }
    }

    /**
     * Saves the pair record on first pairing and keeps it when the same Bluetooth MAC pairs again.
     * A different MAC clears the old record and every stored notify file before saving the new
     * one.
     */
    @Override
    public synchronized void onPairSettingSaved(TransferMessage in_message,
            String btMacAddress, AbstractConnectionThread in_thread) {
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onPairSettingSaved() in message     =" + in_message.getMESSAGE_TYPE());
            DebugLog.logDebug("onPairSettingSaved() in btMacAddress=" + btMacAddress);
            DebugLog.logDebug("onPairSettingSaved() in thread      =" + in_thread);
        }

        PairDeviceDao pairDao = new PairDeviceDao(context);
        DeviceInfo currentInfo = application.getPairInfo();
        DeviceInfo savedInfo = pairDao.getPairDeviceInfo();

        if (savedInfo == null) {
            if (DebugLog.verboseEnabled) {
                DebugLog.logVerbose("onPairSettingSaved() 1st pairing.");
            }
            pairDao.savePairDeviceInfo(currentInfo);
        } else {
            if (DebugLog.verboseEnabled) {
                DebugLog.logVerbose("onPairSettingSaved() re-pairing.");
            }
            if (!savedInfo.btMacAddress.equals(currentInfo.btMacAddress)) {
                if (DebugLog.verboseEnabled) {
                    DebugLog.logVerbose("pairing newdevice. oldinfo&files alldelete");
                }
                pairDao.clearPairDeviceInfo();
                new NotifyItemDao(context).deleteAllFiles();
                pairDao.savePairDeviceInfo(currentInfo);
            }
        }

        // Sharing is enabled on every save, and dial only when the partner reports telephony.
        application.setSharingComponentsEnabled(context, true);
        application.setDialEnabled(context, currentInfo.hasTelephony);
    }

    /**
     * 受信したサービスアクションに対応するリクエストを送信する
     *
     * @param type
     *            プロトコルタイプ
     * @param bundle
     *            送信データ
     */
    void dispatchRequest(MessageType type, Bundle bundle) {
        // Sends one request over an open session; without a session the request is dropped with a
        // warning.
        ConnectionInfo info;
        ConnectionThread thread;
        int role;

        thread = findSession(type);
        if (thread == null) {
            DebugLog.logWarning("not session. ignore");
            return;
        }

        // Transport 1 sets mode 12 and any other value mode 13, matching findThread's roles.
        role = thread.getTransportType();

        info = ConnectionInfoFactory.createInfoFromBundle(application, bundle,
                0, 0);
        info.setMode(role == 1 ? 12 : 13);

        // The store answers the thumbnail and content size lookups below.
        EntryStore database = new EntryStore(context);
        switch (type) {
        case CONN_REQUEST_PHONE: {
            PhoneRequestMessage ph = new PhoneRequestMessage(info);
            thread.send(ph);
            break;
        }
        case CONN_REQUEST_NOTIFY: {
            NotifyRequestMessage no = new NotifyRequestMessage(info);
            thread.send(no);
            break;
        }
        case CONN_REQUEST_INCOME: {
            // A pair with a protocol version other than 1 and a device name other than the one
            // listed gets the newer incoming request; otherwise the older IncomeRequestMessage is
            // sent.
            if (application.getPairProtocolVersion() != 1
                    && !application.getPairDeviceName().equals("SHF31")) {
                thread.send(new CONN_REQUEST2_INCOMEEntry(info));
                break;
            }
            thread.send(new IncomeRequestMessage(info));
            break;
        }
        case CONN_REQUEST_ACTVIEW: {
            // The info is set on the thread and the request is written as a separate message. An
            // IOException is only printed, with no error reported.
            thread.setConnectionInfo(info);
            try {
                thread.writeSeparate(MessageType.CONN_REQUEST_ACTVIEW, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            break;
        }
        case CATALOG_REQ: {
            CatalogRequestEntry cata = new CatalogRequestEntry();
            thread.send(cata);
            break;
        }
        case THUMB_REQ: {
            // A thumbnail already in the store (id above 0) is broadcast from there, and no
            // request goes to the partner.
            long id = bundle.getLong("commandid");
            String hash = bundle.getString("hashcode");
            ThumbReqEntry thum = new ThumbReqEntry(id, hash, 0);
            long thumbid = database.getThumbnailId(thum.targetItem);
            if (thumbid > 0) {
                broadcaster.sendDataTransferred(thum, thumbid);
            } else {
                thread.send(thum);
            }
            break;
        }
        case CONTENT_REQ: {
            // The stored content size and the thread's unit size make up the request.
            long contentsize = database.getContentSize(bundle
                    .getString("hashcode"));
            int dataSize = thread.getUnitSize();
            ContentMessage contentRequest = new ContentMessage(0l,
                    (int) contentsize, dataSize);

            contentRequest.targetId = bundle.getLong("commandid");
            contentRequest.targetItem = bundle.getString("hashcode");

            // Sizes from 2147483648 (2^31) up are handed to DelayedNotifier and not requested.
            // Smaller sizes are narrowed to int for the request and the thread.
            if (contentsize >= 2147483648L) {
                Thread overTask = new Thread(new DelayedNotifier(this,
                        contentRequest));
                overTask.start();
            } else {
                thread.setWriterFileSize((int) contentsize);
                thread.send(contentRequest);
            }
            break;
        }
        case TETHER_REQ: {
            // The tether flag comes from the info built from the bundle.
            TetherReqEntry te = new TetherReqEntry(info.isTetherInfo());
            thread.send(te);
            break;
        }
        case DEVICEINFO_REQ: {
            DeviceInfoReqEntry end = new DeviceInfoReqEntry(application);
            thread.send(end);
            break;
        }
        case CANCEL_REQ:
        case DISCONNECT_REQ:
        case REMOVEPAIR_REQ:
        case WIFICCONNECT_QUIT: {
            // These four types carry no payload, only the type.
            thread.send(new EmptyEntry(type));
            break;
        }
        default: {
            break;
        }
        }
    }

    /**
     * Setting the role also moves the state to WFDI_EXCH.
     */
    @Override
    public synchronized void setOwner(boolean isOwner) {
        this.isOwner = isOwner;
        setState(ConnectionState.WFDI_EXCH);
    }

    /**
     * Synchronized like the other callbacks that change this flag.
     */
    @Override
    public synchronized boolean isPairingRequestShown() {
        return pairingRequestShown;
    }

    /**
     * Not synchronized, unlike setOwner.
     */
    @Override
    public boolean isOwner() {
        return isOwner;
    }

    /**
     * Returns false without a connector; otherwise returns the connector's result.
     */
    @Override
    public boolean connectToAdhocAccessPoint(String networkName, String passphrase) {
        if (wifiConnection != null) {
            return wifiConnection.connectToAdhocAccessPoint(networkName, passphrase);
        } else {
            return false;
        }
    }

    /**
     * Reads fromSetting without synchronization, unlike the canceled flag.
     */
    @Override
    public boolean isBonding() {
        return fromSetting;
    }

    /**
     * Every change to the canceled flag goes through this synchronized setter.
     */
    public synchronized void setCanceled(boolean flag) {
        isCanceled = flag;
    }

    @Override
    public synchronized boolean isCanceled() {
        return isCanceled;
    }

    /**
     * Same as setCanceled(false).
     */
    public synchronized void resetCanceled() {
        setCanceled(false);
    }

    /**
     * Not synchronized; several paths clear it after sending their UI actions.
     */
    public void setBonding(boolean flag) {
        fromSetting = flag;
    }

    /**
     * Re-enters this service with action 1 and the current bonding flag, which case 1 passes back
     * to setBonding, so listening restarts with the same flag.
     */
    @Override
    public void disconnect() {
        Intent serviceIntent = new Intent();
        serviceIntent.setClassName("jp.co.welrirel.android.passnow",
                "jp.co.welrirel.android.passnow.conn.PassnowConnectionService");

        serviceIntent.putExtra("fromSetting", isBonding());
        serviceIntent.putExtra("execFunction", 1);
        serviceIntent.putExtra("connectAction", 1);

        try {
            context.startService(serviceIntent);
        } catch (Exception e) {
            Log.e("Passnow", "Exception(011):" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Result 0 means the SMS intent was started or queued, 2 that no service takes it, and 1 that
     * building or checking it threw. The result goes back to the partner and the function 19
     * thread is finished after 1000 ms.
     */
    @Override
    public int sendSms(AbstractConnectionThread thread, String number, String text) {
        int result;
        try {
            Uri uri = Uri.fromParts("smsto", number, null);
            Intent smsIntent = new Intent("android.intent.action.RESPOND_VIA_MESSAGE", uri);
            // In headless mode the respond-via-message intent targets an explicit service class.
            if (isHeadless()) {
                smsIntent.setClassName("jp.co.welrirel.android.messaging",
                        "jp.co.welrirel.android.messaging.composer.service.HeadlessSmsSendService");
            }
            smsIntent.putExtra("android.intent.extra.TEXT", text);
            if (application.isServiceAvailable(smsIntent)) {
                // During a call the intent is queued through PassnowBroadcastReceiver, not
                // started.
                if (application.isInCall()) {
                    PassnowBroadcastReceiver.enqueueIntent(smsIntent);
                } else {
                    try {
                        // If startService throws here, it is only logged and the result stays 0.
                        startService(smsIntent);
                    } catch (Exception e) {
                        Log.e("Passnow", "Exception(010):" + e.getMessage());
                        e.printStackTrace();
                    }
                }
                result = 0;
            } else {
                result = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = 1;
        }

        // The reply carries the number and the result code and is sent without throwing on
        // failure.
        SendSmsResEntry response = new SendSmsResEntry(number);
        response.mResult = result;
        if (thread != null) {
            thread.sendQuietly(response);
        }

        // The 1000 ms pause comes before finishing the thread.
        FileUtils.sleep(1000);

        if (thread != null && !thread.isFinished()) {
            finalizeConnection(thread, 19);
        }
        return result;
    }

    /**
     * Clears the cancel flag only when only default functions are registered and the thread is an
     * idle ConnectionThread; otherwise the flag stays.
     */
    @Override
    public void cancelAccept(AbstractConnectionThread thread) {
        if (DebugLog.debugEnabled) {
            DebugLog.logWarning("cancelAccept()");
        }

        if (functionManager.isOnlyDefaultFunctions() && thread instanceof ConnectionThread
                && ((ConnectionThread) thread).getMyState() == ThreadState.IDLING) {
            if (DebugLog.debugEnabled) {
                DebugLog.logWarning("cancelAccept() -> setCanceled(false)");
            }
            setCanceled(false);
        }
    }

    @Override
    public void cancelConnection(AbstractConnectionThread thread, int function) {
        DebugLog.logDebug("cancelConnection() function=" + DebugLog.describeMessageType(function)
                + " thread=" + thread);

        // Alerts and broadcasts the file error for the function, then runs the shared cancel
        // teardown.
        notifier.sendAlert(function);
        broadcaster.sendTransferFileError(function);
        finalizeCancel(thread, function);
    }

    @Override
    public void finalizeCancel(AbstractConnectionThread thread, int function) {
        if (DebugLog.debugEnabled) {
            DebugLog.logWarning("finalizeCancel() in    thread   =" + thread);
            DebugLog.logWarning("finalizeCancel() in    function ="
                    + DebugLog.describeMessageType(function));
            DebugLog.logWarning("finalizeCancel() state mStatus  =" + status);
        }

        // The toasts come before handleErrorState, so they show even when the teardown returns
        // early.
        if (function == 19) {
            showErrorToast(null);
        }

        if (function == 21) {
            toastNotifier.showShortText(getString(ResourceIds.ERROR_DEFAULT));
        }

        // With several functions registered only this one is cleared, and handleErrorState sends
        // the UI action for function 13.
        if (handleErrorState(2, thread, function)) {
            return;
        }

        // true counts the cancel as an error, so resetConnection may restart the listener service.
        resetConnection(true);

        // 受信途中のキャッシュを削除
        File pictureDir = new File(Environment.getExternalStorageDirectory() + "/Pictures/passnow");
        // Partial downloads in cache_contents are removed under both storage folders.
        FileUtils.deleteDirectory(pictureDir.getAbsolutePath() + "/" + "cache_contents");
        File appDir = new File(Environment.getExternalStorageDirectory() + "/passnow");
        FileUtils.deleteDirectory(appDir.getAbsolutePath() + "/" + "cache_contents");

        // UI action 2 goes out before the bonding flag is cleared, so it carries the flag as it
        // was.
        broadcaster.sendUiAction(2, function, isBonding());

        // Canceling function 10 drops the pair with reason -2 and stops the service.
        if (function == 10) {
            clearSessionState(-2);
            stopSelf();
        }

        setBonding(false);
    }

    @Override
    public void onSmsSendCompleted(AbstractConnectionThread thread, String number, int result) {
        // Any non-zero result shows the SMS failure toast through showErrorToast(null).
        switch (result) {
        case 0:
            toastNotifier.showShortText(application.getString(ResourceIds.SMS_SENT, number));
            break;
        default:
            showErrorToast(null);
            break;
        }

        if (thread != null && !thread.isFinished()) {
            finalizeConnection(thread, 19);
        }
    }

    @Override
    public void onBookmarkRecvCompleted(AbstractConnectionThread thread, String url, int option, int result) {
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onBookmarkRecvCompleted() url=" + url + " thread=" + thread);
        }

        // The entry registered under key 0 moves to 21 before the thread is finished.
        functionManager.changeFunctionKey(0, 21);

        // The URL opens only for result 0, a non-empty URL and no active call; during a call it is
        // dropped.
        if (result == 0 && url != null && !url.isEmpty()) {
            try {
                if (!application.isInCall()) {
                    Intent viewIntent = new Intent();
                    viewIntent.setAction("android.intent.action.VIEW");
                    viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    viewIntent.setData(Uri.parse(url));

                    boolean locked = application.isKeyguardLocked();
                    boolean screenOn = application.isScreenOn();
                    // When unlocked with the screen on, the browser starts now; otherwise the
                    // intent replaces any earlier one stored under PAIR_CONNECT for later launch.
                    if (!locked && screenOn) {
                        application.removePendingIntent(PassnowApplication.PAIR_CONNECT);
                        context.startActivity(viewIntent);
                    } else {
                        application.removePendingIntent(PassnowApplication.PAIR_CONNECT);
                        application.putPendingIntent(PassnowApplication.PAIR_CONNECT, viewIntent);
                    }
                }
            } catch (ActivityNotFoundException e) {
                toastNotifier.showShortResource(ResourceIds.ACTIVITY_NOT_FOUND);
                DebugLog.logErrorMessage("onBookmarkRecvCompleted() -> ActivityNotFoundException");
            }
        }

        if (thread != null && !thread.isFinished()) {
            finalizeConnection(thread, 21);
        }
    }

    @Override
    public synchronized void onActionViewRecvCompleted(AbstractConnectionThread thread, String filePath,
            String mimeType, boolean showCompletedToast) {
        // Stays true when opening is skipped for the earpiece or a call, so the received-file
        // toast still shows.
        boolean opened = true;

        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onActionViewRecvCompleted() in thread             =" + thread);
            DebugLog.logDebug("onActionViewRecvCompleted() in filePath           =" + filePath);
            DebugLog.logDebug("onActionViewRecvCompleted() in mimeType           =" + mimeType);
            DebugLog.logDebug("onActionViewRecvCompleted() in showcompletedtoast =" + showCompletedToast);
        }

        try {
            if (!application.isEarpieceOn() && !application.isInCall()) {
                // A PowerPoint type is replaced by the type found from the file's extension, when
                // one is found.
                if ("application/mspowerpoint".equals(mimeType)) {
                    String converted = getMimeType(filePath);
                    if (converted != null) {
                        if (DebugLog.debugEnabled) {
                            DebugLog.logDebug("onActionViewRecvCompleted() convert mimeType      =" + converted);
                        }
                        mimeType = converted;
                    }
                }

                Intent viewIntent = new Intent();
                viewIntent.setAction("android.intent.action.VIEW");
                // CLEAR_TASK starts the viewer in a fresh task, and the read grant lets it open
                // the provider URI.
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                viewIntent.putExtra("jp.co.welrirel.android.passnow.start", "jp.co.welrirel.android.passnow");
                // The file is shared through a FileProvider content URI, not a file path.
                viewIntent.setDataAndType(FileProvider.getUriForFile(context,
                        "jp.co.welrirel.android.passnow.fileprovider", new File(filePath)), mimeType);
                context.startActivity(viewIntent);
                // Lights the screen briefly after the viewer starts.
                acquireTemporaryWakeLock();
            }
        } catch (ActivityNotFoundException e) {
            DebugLog.logErrorMessage("onActionViewRecvCompleted() -> ActivityNotFoundException");
            opened = false;
        }

        if (opened) {
            if (showCompletedToast) {
                // The storage root is removed from the shown path. For example,
                // "/storage/emulated/0/passnow/a.pdf" with that root shows as "/passnow/a.pdf".
                String shownPath = filePath.startsWith(getExternalStoragePath())
                        ? filePath.replace(getExternalStoragePath(), "") : filePath;
                toastNotifier.showShortText(context.getString(ResourceIds.FILE_RECEIVED, shownPath));
            }
        } else {
            toastNotifier.showShortResource(ResourceIds.ACTIVITY_NOT_FOUND);
        }

        if (thread != null && !thread.isFinished()) {
            finalizeConnection(thread, 7);
        }
    }

    @Override
    public synchronized void onNotifyRecvCompleted(AbstractConnectionThread thread, NotifyItemData data) {
        Cursor cursor = null;

        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onNotifyRecvCompleted() in thread=" + thread);
        }

        // The entry registered under key 0 moves to 5.
        functionManager.changeFunctionKey(0, 5);

        // When not headless and the ticker text is missing, it is made from the title and text;
        // for example, title "Mail" and text "Hi" give "Mail Hi", and an empty text gives just
        // "Mail".
        if (!isHeadless() && (data.getTickerText() == null || data.getTickerText().isEmpty())) {
            String title = data.getTitle();
            data.setTickerText(data.getText() != null && !data.getText().isEmpty()
                    ? title + " " + data.getText() : title);
        }

        NotifyItemDao dao = new NotifyItemDao(this);

        // LINEの同一通知は無視する
        if ("jp.naver.line.android".equals(data.getPackageName())) {
            // These defaults stay when no row is stored, so the duplicate test fails unless the
            // incoming fields are empty too.
            String packageName = "";
            String tickerText = "";
            String title = "";
            String text = "";
            long modifyTime = -1L;
            Cursor lineCursor = null;
            try {
                // A failing query returns at once, without storing the item or finishing the
                // thread.
                lineCursor = dao.queryNewestNotifyItem();
                if (lineCursor != null && lineCursor.moveToFirst()) {
                    packageName = lineCursor.getString(lineCursor.getColumnIndexOrThrow("package_name"));
                    tickerText = lineCursor.getString(lineCursor.getColumnIndexOrThrow("ticker_text"));
                    title = lineCursor.getString(lineCursor.getColumnIndexOrThrow("title"));
                    text = lineCursor.getString(lineCursor.getColumnIndexOrThrow("text"));
                    modifyTime = lineCursor.getLong(lineCursor.getColumnIndexOrThrow("modify_time"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            } finally {
                if (lineCursor != null) {
                    lineCursor.close();
                }
            }

            // An item equal to the newest stored one in package, ticker, title and text, and at
            // most 300 later in modify time, is dropped and its thread finished.
            if (packageName.equals(data.getPackageName()) && tickerText.equals(data.getTickerText())
                    && title.equals(data.getTitle()) && text.equals(data.getText())
                    && data.getModifyTime() - modifyTime <= 300L) {
                if (DebugLog.debugEnabled) {
                    DebugLog.logDebug("ignore the same notification of Line");
                }
                if (thread != null && !thread.isFinished()) {
                    finalizeConnection(thread, 5);
                }
                return;
            }
        }

        // 保存件数が上限に達したら最古の通知を削除
        if (dao.countNotifyItems() >= 100) {
            // At 100 stored items, the oldest is deleted before the insert, so the count stays at
            // 100; when no row is read, -1 is passed to the delete.
            Integer oldestId = -1;
            try {
                cursor = dao.queryOldestNotifyItem();
                if (cursor != null && cursor.moveToFirst()) {
                    int count = cursor.getCount();
                    int position = cursor.getPosition();
                    oldestId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    if (DebugLog.debugEnabled) {
                        DebugLog.logDebug("getNotifyFilterOldest count=" + count + " pos="
                                + position + " id=" + oldestId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            dao.deleteNotifyById(oldestId);
        }

        // The list broadcast, toast, notification update and hooks follow only a successful
        // insert.
        dao.insertNotifyItem(data);
        broadcaster.sendAction("jp.co.welrirel.android.passnow.ACTION_NOTIFY_LIST_ADD");

        // The toast shows only in headless mode and when isActivityClassMissing() is false.
        if (!application.isActivityClassMissing() && isHeadless()) {
            String message = context.getString(ResourceIds.NOTIFY_RECEIVED, data.getAppName());
            toastNotifier.showShortText(message);
        }

        notifier.updateNotifications();
        // The subclass hooks get function 5 and the app name before the thread is finished.
        onPairError(5, data.getAppName());
        onCommand(5);

        if (thread != null && !thread.isFinished()) {
            finalizeConnection(thread, 5);
        }
    }

    @Override
    public synchronized void onDialIncomingRecvCompleted(AbstractConnectionThread thread, IncomingCall call) {
        String phoneNumber = call.getPhoneNumber();
        String personalName = call.getPersonalName();
        int incomingStatus = call.getIncomingStatus();
        String locale = null;

        // Only the newer incoming entry carries a locale; for the older one it stays null and is
        // not put on the intent.
        if (call instanceof CONN_REQUEST2_INCOMEEntry) {
            locale = ((CONN_REQUEST2_INCOMEEntry) call).mLocale;
        }

        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onDialIncomingRecvCompleted() in thread        =" + thread);
            DebugLog.logDebug("onDialIncomingRecvCompleted() in phoneNumber   =" + phoneNumber);
            DebugLog.logDebug("onDialIncomingRecvCompleted() in personalName  =" + personalName);
            DebugLog.logDebug("onDialIncomingRecvCompleted() in incomingStatus=" + incomingStatus);
            DebugLog.logDebug("onDialIncomingRecvCompleted() in incominglocale=" + locale);
        }

        // The entry registered under key 0 moves to 4.
        functionManager.changeFunctionKey(0, 4);

        try {
            // Status 0 (call ended) goes out only while the incoming screen is in front. Other
            // statuses are always shown unless a call is active.
            if (!application.isInCall() && (application.isIncomingShowForeground() || incomingStatus != 0)) {
                Intent incomingIntent = new Intent();
                incomingIntent.setAction("jp.co.welrirel.android.passnow.ACTION_COMPLETE_ACTION_INCOMING");
                incomingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                incomingIntent.putExtra("PhoneNumber", phoneNumber);
                incomingIntent.putExtra("passnow_incoming_person", personalName);
                incomingIntent.putExtra("passnow_incoming_status", incomingStatus);
                if (locale != null) {
                    incomingIntent.putExtra("passnow_incoming_locale", locale);
                }
                context.startActivity(incomingIntent);
            }
        } catch (ActivityNotFoundException e) {
            DebugLog.logErrorMessage("onDialIncomingRecvCompleted() -> ActivityNotFoundException");
        }

        if (thread != null && !thread.isFinished()) {
            finalizeConnection(thread, 4);
        }
    }

    @Override
    public synchronized void onTetherChangeRecvCompleted(AbstractConnectionThread thread, boolean tether) {
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onTetherChangeRecvCompleted() in thread=" + thread + " tether=" + tether);
        }

        // The tether value is only logged; the function 6 thread is finished.
        if (thread != null && !thread.isFinished()) {
            finalizeConnection(thread, 6);
        }
    }

    @Override
    public synchronized void startBtConnection(ConnectionInfo info) {
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("startBtConnection() state getIsFromSetting()=" + isBonding());
            DebugLog.logDebug("startBtConnection() state mWifiConnection   =" + wifiConnection);
        }

        notifier.sendConnectionState(info.getMode());

        // A Bluetooth connection opened for the Wi-Fi info (mode 1001) keeps the WFDI_CONN state;
        // every other connection moves to BT_EXCH.
        if (status == ConnectionState.WFDI_CONN && info.getMode() == 1001) {
            DebugLog.logErrorMessage("setStatus no change.");
        } else {
            setState(ConnectionState.BT_EXCH);
        }

        // Outside bonding the owner role is read from the application; while bonding, the value
        // from the intent is kept.
        if (!isBonding()) {
            isOwner = application.isWifiDirectOwner();
        }

        DebugLog.logDebug("startBtConnection() state mIsOwner          =" + isOwner);
    }

    @Override
    public synchronized void onDialSendCompleted(AbstractConnectionThread thread) {
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onDialSendCompleted() in    thread       =" + thread);
        }

        if (thread != null && !thread.isFinished()) {
            finalizeConnection(thread, 3);
        }
    }

    @Override
    public void onBookmarkSendCompleted(AbstractConnectionThread thread, int option, int result) {
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onBookmarkSendCompleted() in    thread       =" + thread);
        }

        // Any non-zero result shows the default error toast before the thread is finished.
        switch (result) {
        case 0:
            break;
        default:
            toastNotifier.showShortText(getString(ResourceIds.ERROR_DEFAULT));
            break;
        }

        if (thread != null && !thread.isFinished()) {
            finalizeConnection(thread, 21);
        }
    }

    @Override
    public synchronized void onNotifySendCompleted(AbstractConnectionThread thread) {
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onNotifySendCompleted() in    thread       =" + thread);
        }

        // This drains one queued notify intent per completion. The answered link is closed here,
        // and the next item goes out on a new one. queueBusy stays true until the queue is empty.
        if (intentQueue != null && intentQueue.size() != 0) {
            // The finished link is closed before the next queued item opens its own connection.
            if (thread != null && !thread.isFinished()) {
                thread.handleDisconnectSignal(0);
            }

            DebugLog.logDebug("completeNotifySender() mQueue start");

            // The next intent is taken off the queue here, so the queue shrinks by one per
            // completion.
            Bundle extras = intentQueue.poll().getExtras();
            // The queued intent's connectAction is passed where startConnection expects a
            // function id.
            startConnection(extras, extras.getInt("connectAction"));
        } else if (thread != null && !thread.isFinished()) {
            finalizeConnection(thread, 5);
        }
    }

    @Override
    public synchronized void onDialIncomingSendCompleted(AbstractConnectionThread thread) {
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onDialIncomingSendCompleted() in    thread       ="
                    + thread);
        }

        if (thread != null) {
            if (!thread.isFinished()) {
                finalizeConnection(thread, 4);
            }
        }
    }

    @Override
    public synchronized void onTetherChangeSendCompleted(AbstractConnectionThread thread) {
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onTetherChangeSendCompleted() in    thread       ="
                    + thread);
        }

        if (thread != null) {
            if (!thread.isFinished()) {
                finalizeConnection(thread, 6);
            }
        }
    }

    @Override
    public synchronized void onActionViewSendCompleted(AbstractConnectionThread thread) {
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onActionViewSendCompleted() in    thread       ="
                    + thread);
        }

        if (thread != null) {
            if (!thread.isFinished()) {
                finalizeConnection(thread, 7);
            }
        }
    }

    /**
     * True until startWifiP2pConnection builds a connector and again after resetConnection drops
     * it.
     */
    @Override
    public boolean hasNoWifiConnector() {
        return wifiConnection == null;
    }

    @Override
    public void stopWifiConnector() {
        if (wifiConnection != null) {
            wifiConnection.onStop();
        }
    }

    /**
     * The state is written directly without setState, so this change is not logged; it is
     * WFDI_CONN even when no connector exists.
     */
    @Override
    public void startConnectingTimer() {
        if (wifiConnection != null) {
            wifiConnection.startConnectingTimer();
        }
        status = ConnectionState.WFDI_CONN;
    }

    @Override
    public void onRemovePairSendCompleted(AbstractConnectionThread thread) {
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onRemovePairSendCompleted() in    thread       ="
                    + thread);
        }

        toastNotifier.showToastText("onRemovePairSendCompleted()");

        // The thread is passed on without a null check; finishing function 10 ends resident mode,
        // drops the pair and stops the service.
        finalizeConnection(thread, 10);
    }

    @Override
    public void stopConnectingTimer() {
        if (wifiConnection != null) {
            wifiConnection.stopConnectingTimer();
        }
    }

    @Override
    public void onRemovePairRecvCompleted(AbstractConnectionThread thread) {
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onRemovePairRecvCompleted() in thread=" + thread);
        }

        toastNotifier.showToastText("onRemovePairRecvCompleted()");

        // Same ending as the send side: finalizeConnection with function 10.
        finalizeConnection(thread, 10);
    }

    @Override
    public boolean hasTurnedWifiOn() {
        return turnedWifiOn;
    }

    @Override
    public void restoreWifiOff() {
        // This clears the turned-on flag and switches Wi-Fi back off.
        turnedWifiOn = false;
        application.setWifiEnabled(false);
    }

    @Override
    public void showConflictToast() {
        if (DebugLog.debugEnabled) {
            DebugLog.logErrorMessage(" ----------------------------------- ");
            DebugLog.logErrorMessage(" dbgshowAnyConflictToast() for debug ");
            DebugLog.logErrorMessage(" ----------------------------------- ");
        }

        toastNotifier.showToastText(getString(ResourceIds.CONFLICT));
    }

    @Override
    public ConnectionBroadcaster getBroadcaster() {
        return broadcaster;
    }

    @Override
    public PassnowNotifier getNotifier() {
        return notifier;
    }

    @Override
    public PairActivityLauncher getLauncher() {
        return launcher;
    }

    /**
     * Logs each change as the old and new value before storing it.
     */
    @Override
    public void setState(ConnectionState status) {
        DebugLog.logDebug("setStatus(): " + this.status + " > "
                + status);

        this.status = status;
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug("onDestroy()");

        super.onDestroy();

        // STOP has to be set before finalizeError. With NONE, handleErrorState would return
        // true and resetConnection would never run on destroy.
        setState(ConnectionState.STOP);
        // Reason 0 maps to UI status 0, so resetConnection(false) runs without the listener
        // restart.
        finalizeError("onDestroy()", true, 0, null, 0);
        // resetConnection frees the locks only when a Wi-Fi connector exists; a destroyed service
        // holds none.
        releaseWakeLock();
        releaseWifiLock();
        // The receiver registered in onCreate is unregistered and dropped.
        wifiReceiver.unregisterReceiver();
        wifiReceiver = null;

        if (intentQueue != null) {
            if (intentQueue.size() != 0) {
                intentQueue.clear();
                intentQueue = null;
            }
        }

        // Every Bluetooth server is stopped before the manager is dropped.
        if (btConnection != null) {
            btConnection.stopAllServers();
        }

        btConnection = null;

        queueBusy = false;
        enableTimer = null;

        // Wi-Fi切断
        if (wifiConnection != null) {
            // A connector is still present here only when finalizeError returned early through
            // handleErrorState, since resetConnection otherwise sets it to null.
            wifiConnection.stopWifiConnection();
            wifiGroupHandled = false;
        }
    }

    public void showDefaultError() {
        toastNotifier.showShortResource(ResourceIds.ERROR_DEFAULT);
    }

    /**
     * Posts the command again through DelayedServiceStarter on a new thread, with the retry count
     * one higher; for example, a missing count becomes 1 and 1 becomes 2.
     */
    public void startNotifyConnection(Bundle bundle) {
        DelayedServiceStarter starter;
        int retryCount = 0;

        Intent serviceIntent = new Intent();
        serviceIntent.setClassName("jp.co.welrirel.android.passnow",
                "jp.co.welrirel.android.passnow.conn.PassnowConnectionService");

        // All extras are copied and only the retry counter is replaced.
        serviceIntent.putExtras(bundle);
        serviceIntent.removeExtra("passnow_incoming_retrycount");
        retryCount = bundle.getInt("passnow_incoming_retrycount", 0);
        serviceIntent.putExtra("passnow_incoming_retrycount",
                retryCount + 1);

        starter = new DelayedServiceStarter(this, serviceIntent);
        new Thread(starter).start();
    }

    @Override
    public synchronized void onDialRecvCompleted(AbstractConnectionThread thread, TextProvider data) {
        // When true, dial is turned back on after the thread finishes.
        boolean dial = true;

        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onDialRecvCompleted() phonenumber="
                    + data.getText() + " thread=" + thread);
        }

        // The entry registered under key 0 moves to 3.
        functionManager.changeFunctionKey(0, 3);

        try {
            // During a call no dial screen opens and the dial setting is left as it is.
            if (application.isInCall()) {
                dial = false;
            } else {
                Intent dialIntent = new Intent();
                dialIntent.setAction("android.intent.action.DIAL");
                dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialIntent.setData(Uri.parse(data.getText()));

                // When dial is enabled, it is turned off for the launch and on again at the end;
                // when already off, it stays off, yet the dial screen still opens.
                if (application.isDialEnabled(context) == true) {
                    application.setDialEnabled(context, false);
                } else {
                    dial = false;
                }

                context.startActivity(dialIntent);
            }
        } catch (ActivityNotFoundException e) {
            DebugLog.logErrorMessage("onDialRecvCompleted() -> ActivityNotFoundException");
        }

        if (thread != null) {
            if (!thread.isFinished()) {
                finalizeConnection(thread, 3);
            }
        }

        // Runs after finalizeConnection, so dial is back on only once the session is done.
        if (dial) {
            application.setDialEnabled(context, true);
        }
    }

    private void startActualConnection(ConnectionInfo info, AbstractConnectionThread in_thread) {
        PassnowApplication myApplication = this.application;
        int function;

        // The mode is synced with the real function first, so function is the real id, such as 13
        // after startConnection set mode 1000.
        info.syncModeWithRealFunction();
        function = info.getMode();

        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("startActualConnection() function="
                    + DebugLog.describeMessageType(function));
        }

        // For regular commands only the sending side marks status 1 and opens a Bluetooth
        // connection to the stored pair address; the receiving side does nothing here.
        if (CommandFilter.isRegularCommand(function)) {
            if (functionManager.isSender(function)) {
                functionManager.setStatusToFunction(function, 1);

                if (btConnection != null) {
                    btConnection.connect(myApplication.getPairAddress(), info);
                }
            }
        } else {
            // Other functions go to the Wi-Fi stage with status 2, and the turned-on flag is
            // cleared before the check below.
            functionManager.setStatusToFunction(function, 2);

            turnedWifiOn = false;

            // Wi-Fi is switched on only when it is off. turnedWifiOn records that this service
            // did it, so resetConnection or restoreWifiOff() can turn it off again.
            if (!myApplication.isWifiEnabled()) {
                myApplication.setWifiEnabled(true);
                turnedWifiOn = true;
                setState(ConnectionState.WAIT);

                if (enableTimer != null) {
                    enableTimer.restart();
                }

                // This blocks the session thread for up to 5000 ms while Wi-Fi comes up. It must
                // therefore not be called from the main thread, so case 1003 (no thread) skips it.
                if (in_thread != null) {
                    in_thread.waitFor(5000l);
                }
            }

            // The pair info intent for the function is broadcast on every Wi-Fi path, after any
            // wait for Wi-Fi to come up.
            broadcaster.sendPairInfoIntent(function);
        }
    }
}
