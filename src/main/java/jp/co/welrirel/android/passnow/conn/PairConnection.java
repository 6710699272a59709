package jp.co.welrirel.android.passnow.conn;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.net.Socket;

import jp.co.welrirel.android.passnow.CommandFilter;
import jp.co.welrirel.android.passnow.protocol.FunctionProvider;
import jp.co.welrirel.android.passnow.protocol.PairSettingMessage;
import jp.co.welrirel.android.passnow.protocol.MessageReader;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.ReceiveResult;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;
import jp.co.welrirel.android.passnow.protocol.paired.DeviceInfo;
import jp.co.welrirel.android.passnow.protocol.entry.BOOKMARK_REQEntry;
import jp.co.welrirel.android.passnow.protocol.entry.CONN_REQUEST2_INCOMEEntry;
import jp.co.welrirel.android.passnow.protocol.entry.CommConflictResMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommNgMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommOkMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommSendInfoMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommStartMessage;
import jp.co.welrirel.android.passnow.protocol.entry.ConnectResponse;
import jp.co.welrirel.android.passnow.protocol.entry.EmptyEntry;
import jp.co.welrirel.android.passnow.protocol.entry.IncomeRequestMessage;
import jp.co.welrirel.android.passnow.protocol.entry.NotifyRequestMessage;
import jp.co.welrirel.android.passnow.protocol.entry.PhoneRequestMessage;
import jp.co.welrirel.android.passnow.protocol.entry.SendCommOkEntry;
import jp.co.welrirel.android.passnow.protocol.entry.TetherReqEntry;
import jp.co.welrirel.android.passnow.util.DebugLog;
import jp.co.welrirel.android.passnow.util.FileUtils;
import jp.co.welrirel.android.passnow.util.VersionChecker;
import jp.co.welrirel.android.passnow.util.VersionResult;

public class PairConnection extends AbstractConnectionThread {
    SendTimer sendReceiveTimer;
    /** peer address: Bluetooth MAC or Wi-Fi peer address. */
    String address;
    
    public PairConnection(final Context context, final BluetoothSocket socket, final String address, ConnectionInfo connectionInfo) {
        super(context);
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("create Bluetooth " + " in socket =" + socket
                    + " address=" + address);
        }
        this.setBluetoothSocket(socket);
        this.setConnectionInfo(connectionInfo);
        this.address = address;
        // With no connection info, mode 0 is applied.
        setFunction(connectionInfo != null ? connectionInfo.getEffectiveMode() : 0);

        // onBegin() and onEnd() use sendReceiveTimer without a null check, so they
        // must not run after cancel() or cleanup() has cleared it.
        sendReceiveTimer = new SendTimer(this, this);
        setStreams(socket);
    }
    
    public PairConnection(final Context context, final Socket socket, final boolean isSender, final String address, ConnectionInfo connectionInfo) {
        super(context);
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("create WiFiDirect" + " in socket =" + socket
                    + " address=" + address);
        }
        this.setSocket(socket);
        this.connectionInfo = connectionInfo;
        this.address = address;
        setFunction(connectionInfo != null ? connectionInfo.getEffectiveMode() : 0);

        sendReceiveTimer = new SendTimer(this, this);
        setStreams(socket);
    }
    
    /**
     * 交換用スレッドを登録して起動し、状態をWFDI_EXCHにする.
     */
    private void startExchange() {
        ConnectionThread connectionThread = new ConnectionThread(this);
        this.functionManager.setThreadToFunction(this.function, connectionThread);
        // The stream, socket and pending-socket references are cleared here, not closed, so the
        // connection stays open for the ConnectionThread just registered. Setting aborted ends
        // this thread's read loop after the current message.
        this.inputStream = null;
        this.outputStream = null;
        this.bluetoothSocket = null;
        this.socket = null;
        this.aborted = true;
        connectionThread.start();

        getController().setState(
                ConnectionState.WFDI_EXCH);
    }

    private void handleSendInfo(TransferMessage message) throws IOException {
        // Both SENDINFO types must carry a FunctionProvider. A ClassCastException here reaches the
        // generic catch in run(), which calls cancelConnection().
        int effectiveFunction = ((FunctionProvider)message).getEffectiveFunction();
        MessageType msgType = message.getMESSAGE_TYPE();
        
        if (this.functionManager.isExistFunction(0)) {
            this.functionManager.changeFunctionKey(0, effectiveFunction);
        }
        // The version check applies only to CONN_COMM_SENDINFO. A newer peer gets an NG reply,
        // then a 1000 ms pause, then the connection is finalized. Keep the reply before that.
        if (msgType == MessageType.CONN_COMM_SENDINFO
                && new VersionChecker(context).compareVersion(
                        message.getAppVersion()) == VersionResult.PAIRDEVICE_UPPER) {
            // 相手のバージョンが上位の場合はNGを返す
            this.broadcaster.sendInvalidVersion();
            this.send(new CommNgMessage(0));
            FileUtils.sleep(1000);
            this.getController().finalizeConnection(this, function);
            this.aborted = true;

        } else if (CommandFilter.isCallCommand(effectiveFunction)
                && app.isInCall()) {
            // 通話コマンドの場合は競合応答を返す
            this.send(new CommConflictResMessage());
            FileUtils.sleep(1000);
            this.getController().finalizeCancel(this, function);
            this.aborted = true;
        } else {
            // If the setting is missing, airplaneSetting stays 0 and the device counts as not in
            // airplane mode. Only the value 1 counts as on.
            int airplaneSetting = 0;
            try {
                airplaneSetting = Settings.System.getInt(
                        context.getContentResolver(),
                        Settings.Global.AIRPLANE_MODE_ON);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            final boolean isAirplaneMode = (airplaneSetting == 1);
            if (isAirplaneMode && !app.isAirplaneModeAllowed()) {
                // 機内モード中の場合は競合応答を返す
                this.send(new CommConflictResMessage());
                FileUtils.sleep(1000);
                this.getController().finalizeCancel(this, function);
                this.aborted = true;
            } else {
                // コネクションを継続するのでバージョンチェック
                if (msgType == MessageType.CONN_COMM_SENDINFO) {
                    final VersionChecker checker = new VersionChecker(
                            context);
                    String localVersion = ((CommSendInfoMessage) message)
                            .getAppVersion();
                    CommOkMessage mes = new CommOkMessage(
                            app,
                            this.connectionInfo);
                    // When the received version is dotted, the reply carries a version formatted
                    // from this device's version instead. A null result ends the connection with a
                    // conflict response, and the OK is never sent and the device is not saved.
                    if (checker.isDottedVersion(localVersion)) {
                        localVersion = checker.formatVersion(
                                connectionInfo.getAppVersion());
                        if (localVersion == null) {
                            // コネクション切断
                            this.send(new CommConflictResMessage());
                            FileUtils.sleep(1000);
                            this.getController().finalizeCancel(this, function);
                            this.aborted = true;
                            return;
                        }
                        mes.appVersion = localVersion;
                    }
                    this.send(mes);
                    // The paired device is saved only after the OK reply has gone out. The
                    // SEND_COMM_SENDINFO branch instead completes pairing immediately.
                    final DeviceInfo deviceInfo = new DeviceInfo(this.address, message);
                    app.setPairInfo(deviceInfo);
                } else {
                    this.send(new SendCommOkEntry(
                            app,
                            this.connectionInfo));
                    this.onPairConnectionSucceeded(message);
                }
            }
        }

    }
    /**
     * 相手とのペアリングが完了した.
     * 
     * @param message
     *            メッセージ
     * @throws IOException 
     */
    private void onPairConnectionSucceeded(TransferMessage message)
            throws IOException {
        // The message's function sets the mode, its function type the real function, and its
        // effective function is applied as the active mode. Only CONN_COMM_OK saves the device,
        // reports the saved pair setting and sends PAIRING_COMPLETE. After a 1000 ms pause,
        // PairSettingMessage messages are passed to onPairSettingCreateCompleted() without the
        // connection info; all others are passed with it.
        final ConnectionInfo info = this.connectionInfo;
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onPairConnectionSucceeded() " + this.address);
        }
        if (message instanceof FunctionProvider) {
            info.setMode(((FunctionProvider) message).getFunction());
            info.setRealFunction(((FunctionProvider) message).getFunctionType());
            setFunction(((FunctionProvider) message).getEffectiveFunction());
        }
        if (message.getMESSAGE_TYPE() == MessageType.CONN_COMM_OK) {
            final DeviceInfo deviceInfo = new DeviceInfo(this.address, message);
            // 保存
            app.setPairInfo(deviceInfo);
            this.getController().onPairSettingSaved(message, this.address, this);
            this.send(new EmptyEntry(MessageType.PAIRING_COMPLETE));
        }
        FileUtils.sleep(1000);

        if (message instanceof PairSettingMessage) {
            this.getController().onPairSettingCreateCompleted(message, this.address, this);
        } else {
            this.getController().onPairConnectionCompleted(message, this.address, info, this);
        }
    }

    @Override
    public void cancel() {
        // The null check makes a repeated cancel() safe for the timer. aborted is set last so the
        // read loop exits.
        if (sendReceiveTimer != null) {
            sendReceiveTimer.cancelTask();
            sendReceiveTimer.cancelTimer();
            sendReceiveTimer = null;
        }
        this.closeStreams();
        this.releaseBluetoothSocket();
        this.releaseSocket();
        this.aborted = true;
    }

    /**
     * Closes and clears the input and output streams.
     */
    private void closeStreams() {
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleDisconnectSignal(int requestType) {
        this.cancel();

    }

    protected void handlePairingComplete(TransferMessage entry) {
        // The pair setting is reported saved before its creation is reported complete for the
        // same address. Nothing is sent on this connection.
        this.getController().onPairSettingSaved(entry, this.address, this);
        this.getController().onPairSettingCreateCompleted(entry, this.address, this);
    }

    // ペアリング設定済みで、ボンディング中でない場合にtrue
    boolean isPairedAndNotBonding(CommStartMessage entry) {
        // This returns true only when settingFlag is 1 and no bonding is in progress. True leads
        // to a conflict reply plus the failure path; false cancels startup.
        boolean already = entry.settingFlag == 1;
        return !this.getController().isBonding()
                && already;
    }

    @Override
    protected boolean dispatchMessage(ReceiveResult result, TransferMessage message)
            throws IOException {
        boolean ok = false;
        // A null message or an NG result ends the loop without reading connectionInfo. USERCANCEL
        // reports -2 for the effective mode and also ends the loop.
        if (message == null || result == ReceiveResult.NG) {
            DebugLog.logErrorMessage("analyze message failed.");
            this.getController().cancelConnection(this, this.function);
            this.aborted = true;
        } else {
            if (result == ReceiveResult.USERCANCEL) {
                this.reportProgress(
                        connectionInfo.getEffectiveMode(),
                        -2);
                // ユーザーのキャンセルは即時stop
                this.getController().cancelConnection(this, this.function);
                this.aborted = true;
            } else if (super.dispatchMessage(result, message)) {
                if (message.getMESSAGE_TYPE() == MessageType.WIFIINFO_REQ
                        || message.getMESSAGE_TYPE() == MessageType.WIFIINFO_RES
                        || message.getMESSAGE_TYPE() == MessageType.SENDSMS_REQ
                        || message.getMESSAGE_TYPE() == MessageType.SENDSMS_RES
                        || message.getMESSAGE_TYPE() == MessageType.DEVICEINFO_REQ
                        || message.getMESSAGE_TYPE() == MessageType.DEVICEINFO_RES) {
                    this.aborted = true;
                }

                if ((message.getMESSAGE_TYPE() == MessageType.CONN_REQUEST_ACTVIEW
                        || message.getMESSAGE_TYPE() == MessageType.CONN_RESPONS_ACTVIEW)
                        && message.isReachLast()) {
                    this.aborted = true;
                }
                ok = true;
            } else {
                final MessageType msgType = message.getMESSAGE_TYPE();
                if (DebugLog.debugEnabled) {
                    DebugLog.logInfo("process message " + msgType);
                }
                // Unlisted types only log, and the loop keeps reading. Every branch below returns
                // true.
                switch (msgType) {
                case CONN_COMM_SENDINFO:
                    // fall through
                case SEND_COMM_SENDINFO:
                    handleSendInfo(message);
                    break;
                case CONN_COMM_START:
                    if (isPairedAndNotBonding((CommStartMessage) message)) {
                        this.send(new CommConflictResMessage());
                        this.onPairConnectionFailed(message);
                    } else {
                        this.dispatchMode();
                    }
                    break;
                case CONN_COMM_OK:
                    // fall through
                case SEND_COMM_OK:
                    this.onPairConnectionSucceeded(message);
                    this.aborted = true;
                    break;
                case CONN_COMM_NG:
                    this.onPairConnectionFailed(message);
                    break;
                case CONN_CONFLICT_BOTH:
                    // fall through
                case CONN_CONFLICT_CONN:
                    //競合
                    this.handleConflict(message);
                    break;
                case CONN_CONFLICT_RES:
                    this.getController().finalizeCancel(this, function);
                    this.aborted = true;
                    break;
                case CCONNECT_REQ :
                    // fall through
                case CCONNECT_RES :
                    handleConnectRequest(message);
                    this.aborted = true;
                    break;
                case WIFIQUIT_REQ :
                    // fall through
                case WIFIQUIT_RES :
                    onWifiQuit(message);
                    this.aborted = true;
                    break;
                case PAIRING_COMPLETE:
                    this.handlePairingComplete(message);
                    this.aborted = true;
                    break;
                default:
                    DebugLog.logDebug("...nop");
                    break;
                }
                ok = true;
            }
        }
        return ok;
    }

    @Override
    public void onAbort() {

    }

    protected void onPairConnectionFailed(TransferMessage message) {
        int function = this.function;
        int pairsettingtype = message.getPairSettingState();
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onPairConnectionFailed() function=" +
                    DebugLog.describeMessageType(function)
                    + " pairsettingtype=" + DebugLog.describeMatchResult(pairsettingtype));
        }
        // While bonding, every function reports the failed pair connection. Otherwise only the
        // listed function ids act: pair setting state 1 shows the conflict toast and cancels the
        // function, and any other state reports the failed pair connection.
        // Nothing here sets aborted, so the read loop continues.
        if (this.getController().isBonding()) {
            this.getController()
                    .onPairConnectionFailed("Bt receive ng", this,
                            this.connectionInfo);
        } else {
            switch (function) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
            case 12:
            case 13:
            case 15:
            case 19:
            case 20:
            case 21:
                if (pairsettingtype == 1) {
                    this.getController().showConflictToast();
                    // 失敗
                    this.getController().cancelConnection(
                            this, function);
                } else {
                    this.getController()
                            .onPairConnectionFailed("Bt receive ng", this,
                                    this.connectionInfo);
                }
                break;

            default:
                break;
            }
        }
    }

    @Override
    protected void cleanup() {
        DebugLog.logDebug("cleanup()");
        
        // connectionInfo is cleared first, so nothing may read it after cleanup().
        this.connectionInfo = null;

        if (sendReceiveTimer != null) {
            sendReceiveTimer.cancelTask();
            sendReceiveTimer.cancelTimer();
            sendReceiveTimer = null;
        }
        super.cleanup();
    }

    protected void handleConflict(TransferMessage message) throws IOException {
        // On a Wi-Fi conflict, the listed function ids resend their own request on this
        // connection. Any other id, or any non-Wi-Fi conflict, gets a conflict reply, after which
        // the conflict toast is shown and the connection is cancelled.
        if (message.isConflictedWifi()) {
            switch (this.function) {
            case 3 : //通話
                this.send(new PhoneRequestMessage(this.connectionInfo));
                break;
            case 4 :
                // Device type 1, or a model name equal to the fixed string, gets
                // IncomeRequestMessage. getModelName() must not return null here.
                if (app.getPairProtocolVersion() != 1
                        && !app.getPairDeviceName().equals("SHF31")) {
                    // 相手の端末種別によって送るコマンドを変える
                    this.send(new CONN_REQUEST2_INCOMEEntry(this.connectionInfo));
                } else {
                    this.send(new IncomeRequestMessage(this.connectionInfo));
                }
                break;
            case 5 :
                this.send(new NotifyRequestMessage(this.connectionInfo));
                break;
            case 6 ://テザリング
                this.send(new TetherReqEntry(this.connectionInfo));
                break;
            case 21 ://ブックマーク
                this.send(new BOOKMARK_REQEntry(this.connectionInfo));
                break;
            default : 
                this.send(new CommConflictResMessage());
                this.getController().showConflictToast();
                this.getController().cancelConnection(this, this.function);
            }
        } else {
            this.send(new CommConflictResMessage());
            this.getController().showConflictToast();
            this.getController().cancelConnection(this, this.function);
        }
    }
    @Override
    void onBegin() {
        sendReceiveTimer.schedule();
    }

    protected void handleConnectRequest(TransferMessage message) throws IOException {
        if (message.getMESSAGE_TYPE() == MessageType.CCONNECT_REQ) {
            if (this.functionManager.isExistFunction(0)) {
                this.functionManager
                    .changeFunctionKey(0, 12);
                setFunction(12);
            }
            // The response is sent before startExchange() clears this thread's stream fields. Slot
            // 0 and the mode are switched to 12 first, and only when slot 0 is registered.
            this.send(new ConnectResponse());
            this.startExchange();
        } else {
            this.startExchange();
        }
    }
    @Override
    void onEnd() {
        sendReceiveTimer.cancelTask();
    }

    protected void onWifiQuit(TransferMessage message) throws IOException {
        // Only a request sets slot 0 and the mode to 1005, replies and waits 1000 ms before
        // signalling thread 13. If that thread is absent, function 13 is finalized when
        // registered and session creation is broadcast as (2, -2). Both message directions
        // finalize function 1005.
        if (message.getMESSAGE_TYPE() == MessageType.WIFIQUIT_REQ) {
            if (this.functionManager.isExistFunction(0)) {
                this.functionManager.changeFunctionKey(0, 1005);
                setFunction(1005);
            }
            this.send(new EmptyEntry(MessageType.WIFIQUIT_RES));
            FileUtils.sleep(1000);
            final ConnectionThread thread = this.functionManager
                    .getContinuousThreadFromFunction(13);
            if (thread != null) {
                thread.handleDisconnectSignal(0);
            } else {
                final boolean exist = this.functionManager
                        .isExistFunction(13);
                if (DebugLog.debugEnabled) {
                    DebugLog.logDebug("onWifiQuit() message=" + message
                            + " isExistFunction(FunctionId.CREATE_SESSION_WF)=" + exist);                    
                }
                if (exist) {
                    this.getController().finalizeConnection(
                            this, 13);
                }
                this.broadcaster
                        .sendCreateSession(2, -2);
            }
            this.getController().finalizeConnection(this,
                            1005);
        } else {
            this.getController().finalizeConnection(this,
                    1005);
        }

    }
    @Override
    boolean isReady() {
        // This connection never reports itself ready.
        return false;
    }
    @Override
    public void run() {
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("run() mProcessing=" +
                    DebugLog.describeDeviceType(getTransportType()));
        }
        this.initBuffers();
        // initBuffers() and this check run outside the try, so a throw here skips cleanup().
        // connectionInfo must be non-null by this point, although the constructors accept null.
        if (this.connectionInfo.getMode() == 7) {
            getController().onStateChanged(
                    this.getTransportType(), this.connectionInfo.getMode());
        }
        // Each pass checks for user cancel, reads one message and passes it to dispatchMessage().
        // The loop ends only through aborted, a return or an exception. The finally block runs
        // cleanup() on every exit from the try, including the user-cancel return.
        try {
            while (!aborted) {
                if (super.isCancelRequested()) {
                    DebugLog.logWarning("run() user cancel check 1");
                    this.reportProgress(
                            connectionInfo.getEffectiveMode(),
                            -2);
                    // ユーザーのキャンセルは即時stop
                    this.getController().cancelConnection(this, this.function);
                    return;
                }

                final MessageReader reader = this.messageReader;
                final ReceiveResult result = this.readMessage(reader);
                final TransferMessage message = (TransferMessage) reader.nextMessage();
                this.dispatchMessage(result, message);
            }
        } catch (NullPointerException e) {
            DebugLog.logErrorWithThrowable("NullPointerException read failed thread=" + this
                    + " e.getcessage()=" + e.getMessage(), e);
            this.getController().onPairDeviceNotfound("NullPointerException", this,
                    this.connectionInfo);
        } catch (IOException e) {
            DebugLog.logErrorWithThrowable("IOException          read failed thread=" + this
                    + " e.getMessage()=" + e.getMessage(), e);
            // An IOException triggers cancelConnection() only when this is the last thread in the
            // table. This thread's function is then removed and the connection is stopped.
            if (this.functionManager.getFunctionMapSize() == 1) {
                this.getController().cancelConnection(this, this.function);
            }
            this.functionManager.clearFunction(this.function);
            this.cancel();
        } catch (Exception e) {
            DebugLog.logErrorWithThrowable("Exception            read failed thread=" + this
                    + " :message=" + e.getMessage(), e);
            this.getController().cancelConnection(this, this.function);
        } finally {
            this.cleanup();
        }
    }
}
