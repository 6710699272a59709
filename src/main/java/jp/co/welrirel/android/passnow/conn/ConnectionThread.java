/*
 * Runs a receive loop for one paired connection and dispatches each incoming message by type to
 * catalog, thumbnail, content, cancel, disconnect and Wi-Fi-quit handlers. Outgoing work goes
 * through send(TransferMessage), which writes at once only for cancel or disconnect requests, or
 * when the thread is IDLING with an empty queue; otherwise it queues the message for
 * writeQueuedMessages, which the loop calls at the start of every pass. The state moves to
 * PROCESSING while an exchange is in flight, and handlers return it to IDLING when the reply or
 * last fragment is handled. onAbort and sweepState restore the idle state after cancels, failures
 * or finished transfers, and cleanup reports the session end to the controller.
 */
package jp.co.welrirel.android.passnow.conn;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

import jp.co.welrirel.android.passnow.conn.broadcast.BaseTask;
import jp.co.welrirel.android.passnow.conn.broadcast.EntryStore;
import jp.co.welrirel.android.passnow.conn.broadcast.MediaScanRequester;
import jp.co.welrirel.android.passnow.image.BitmapUtils;
import jp.co.welrirel.android.passnow.protocol.ContentInfo;
import jp.co.welrirel.android.passnow.protocol.MessageReader;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.ReceiveResult;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;
import jp.co.welrirel.android.passnow.protocol.entry.ContentResponse;
import jp.co.welrirel.android.passnow.protocol.entry.EmptyEntry;
import jp.co.welrirel.android.passnow.protocol.entry.ThumbReqEntry;
import jp.co.welrirel.android.passnow.util.DebugLog;
import jp.co.welrirel.android.passnow.util.FileUtils;
import jp.co.welrirel.android.passnow.util.MimeTypes;

public class ConnectionThread extends AbstractConnectionThread{

    /**
     * Guarded by this: read through getMyState and written through setMyState, both synchronized,
     * because handlers and callers on other threads both change it.
     */
    ThreadState state;
    protected Queue<TransferMessage> messageQueue;
    /**
     * Set by handleDisconnectSignal(1). It is cleared when send queues new work, or when
     * writeQueuedMessages finally sends the held DISCONNECT_REQ.
     */
    private boolean disconnectPending;
    /**
     * Cleared by onAbort, so it stays true only while a content transfer has started and not yet
     * finished or been cancelled.
     */
    boolean contentReceived = false;

    public ConnectionThread(PairConnection pairConnection) {
        super(pairConnection.context);
        setBluetoothSocket(pairConnection.bluetoothSocket);
        setSocket(pairConnection.socket);
        inputStream = pairConnection.inputStream;
        outputStream = pairConnection.outputStream;
        entryStore = new EntryStore(pairConnection.context);
        setFunction(pairConnection.function);
        // The state and queue are created under the lock so that the loop thread sees them fully
        // set before its first writeQueuedMessages call.
        synchronized (this) {
            state = ThreadState.IDLING;
            messageQueue = new LinkedList<TransferMessage>();
        }
    }


    /**
     * Runs the thumbnail task and answers the peer with its result. If a cancel is pending, the
     * reply is marked as a cancel result and the thread switches to canceling. The thread always
     * goes back to IDLING afterwards, and a result of -2 on the incoming message also triggers a
     * full onAbort.
     */
    private void onThumbnail(TransferMessage message) throws IOException {
        BaseTask task = runTask(message);
        TransferMessage response = task.getResult();

        if (response != null) {
            // キャンセル要求中の場合には、キャンセル応答データを作成する。
            if (isCancelRequested()) {
                response.setCancelResult();
            }
        }
        // 応答データを送り返す。
        if (!isAborting()) {
            // The Object cast selects the inherited direct-write overload rather than the queuing
            // send(TransferMessage) below. A reply must go out now even though the state is
            // PROCESSING.
            send((Object) response);
        }
        // キャンセル要求中の場合は、キャンセル状態にする。
        if (isCancelRequested()) {
            setCanceling(true);
        }
        // サムネイル処理の完了を通知する。
        broadcaster.sendThumbnailResponse(task, message);

        setMyState(ThreadState.IDLING);

        // キャンセル信号を受信したときは状態をリセットする。
        if (message.getResult() == -2) {
            DebugLog.logWarning("onThumbnail() cancel message recieved.");
            onAbort();
        }
    }


    /**
     * A CANCEL_REQ is acknowledged with CANCEL_RES, while a CANCEL_RES only ends the exchange. Any
     * other type leaves the state unchanged.
     */
    private void onCancel(TransferMessage message) throws IOException {
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onCancel() message=" + message);
        }
        if (message.getMESSAGE_TYPE() == MessageType.CANCEL_REQ) {
            send((Object) new EmptyEntry(MessageType.CANCEL_RES));
            setMyState(ThreadState.IDLING);
        } else if (message.getMESSAGE_TYPE() == MessageType.CANCEL_RES) {
            setMyState(ThreadState.IDLING);
        }
    }


    /**
     * Both directions release the sockets only when the controller reports this side as owner. On
     * a request, the release happens before DISCONNECT_RES is written.
     */
    private void onDisconnect(TransferMessage message) throws IOException {
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onDisconnect() message=" + message);
        }
        if (message.getMESSAGE_TYPE() == MessageType.DISCONNECT_REQ) {
            if (getController().isOwner()) {
                releaseBluetoothSocket();
                releaseSocket();
            }
            send((Object) new EmptyEntry(MessageType.DISCONNECT_RES));
            setMyState(ThreadState.IDLING);
        } else if (message.getMESSAGE_TYPE() == MessageType.DISCONNECT_RES) {
            if (getController().isOwner()) {
                releaseBluetoothSocket();
                releaseSocket();
            }
            setMyState(ThreadState.IDLING);
        }
    }


    private void onWifiConnectQuit(TransferMessage message) {
        // Function id 13 is cancelled through the controller only if the function manager
        // currently holds it; the thread returns to IDLING in either case.
        boolean sessionExists = functionManager.isExistFunction(13);
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onWifiConnectQuit() message=" + message + " isExistFunction(FunctionId.CREATE_SESSION_WF)="
                    + functionManager.isExistFunction(13));
        }
        if (sessionExists) {
            getController().cancelConnection(null, 13);
        }
        setMyState(ThreadState.IDLING);
    }


    /**
     * キャンセル要求をする。
     * [送信種別] キャンセル要求
     */
    @Override
    public void cancel() {
        // The lock makes the request atomic with other sends. Because send(TransferMessage)
        // exempts CANCEL_REQ from queueing, the request goes out ahead of any queued messages
        // unless the thread is already aborted.
        super.cancel();
        synchronized (this) {
            send(new EmptyEntry(MessageType.CANCEL_REQ));
        }
    }


    /*
     * requestType 0: 切断する、1: 送信待ちが無くなった時点で切断要求を送る
     */
    @Override
    public void handleDisconnectSignal(int requestType) {
        synchronized (this) {
            // Type 0 tears the connection down now; type 1 only holds a disconnect for later; any
            // other value is ignored.
            if (requestType == 0) {
                // 接続終了する。
                if (getTransportType() == 2) {
                    if (getController().isOwner()) {
                        releaseSocket();
                    } else {
                        boolean sent;
                        synchronized (this) {
                            sent = send(new EmptyEntry(MessageType.DISCONNECT_REQ));
                        }
                        if (sent) {
                            releaseSocket();
                        }
                    }
                } else {
                    releaseBluetoothSocket();
                }
                // Setting aborted ends the run loop at its next check, and makes every later
                // send(TransferMessage) return false.
                this.aborted = true;
            } else if (requestType == 1) {
                disconnectPending = true;
            }
        }
    }


    synchronized void setMyState(ThreadState state) {
        if (DebugLog.debugEnabled) {
            if (this.state != state) {
                DebugLog.logDebug("setMyState() " + this.state + " -> " + state);
            }
        }
        this.state = state;
    }


    /**
     * 送信待ちのリセット処理。
     * @param includeQueue 送信待ちキューの送信待ちメッセージも一緒に破棄する。
     */
    @Override
    synchronized void setAborting(boolean includeQueue) {
        super.setAborting(includeQueue);
        if (includeQueue) {
            messageQueue.clear();
        }
    }


    /**
     * Returns false only when already aborted. True means the message was either queued or
     * written, and a write IOException is swallowed, so true does not prove delivery. Example:
     * while PROCESSING, a THUMB_REQ is queued, but a CANCEL_REQ is written at once and the state
     * is set to PROCESSING.
     */
    public boolean send(TransferMessage message) {
        if (aborted) {
            return false;
        }
        synchronized (this) {
            if ((message.getMESSAGE_TYPE() != MessageType.CANCEL_REQ && message.getMESSAGE_TYPE() != MessageType.DISCONNECT_REQ)
                    && (getMyState() != ThreadState.IDLING || messageQueue.size() != 0)) {
                // Queuing new work drops any held disconnect, so the disconnect is not sent after
                // this message.
                disconnectPending = false;
                messageQueue.add(message);
            } else {
                setMyState(ThreadState.PROCESSING);
                try {
                    if (DebugLog.debugEnabled) {
                        DebugLog.logDebug("write direct");
                    }
                    send((Object) message);
                } catch (IOException e) {
                }
            }
            return true;
        }
    }


    /**
     * 受信したメッセージによって処理を分岐するメソッド
     * @return true：メッセージを処理した場合、false：メッセージを処理しなかった場合
     */
    @Override
    boolean dispatchMessage(ReceiveResult receiveResult, TransferMessage message) throws IOException {
        boolean result = false;

        // メッセージが受信されなかった場合は処理しない。
        if (message == null && receiveResult == ReceiveResult.OK) ; // nop
        else {
            // メッセージの受信がキャンセルされた場合は状態を復帰させる。
            if (message == null || receiveResult == ReceiveResult.USERCANCEL) {
                DebugLog.logErrorMessage("processMessage() analyze message canceled.");
                sweepState();
            } else if (receiveResult == ReceiveResult.NG) {
                DebugLog.logErrorMessage("processMessage() analyze message failed.");
                handleDisconnectSignal(0);
            } else if (super.dispatchMessage(receiveResult, message)) {
                // メッセージを受信完了している場合は、状態変更
                if (message.isReachLast()) {
                    setMyState(ThreadState.IDLING);
                }
                result = true;
            } else {
                DebugLog.logInfo("processMessage() mState=" + getMyState() + " message.getMESSAGE_TYPE()=" + message.getMESSAGE_TYPE());
                switch (message.getMESSAGE_TYPE()) {
                    case CATALOG_REQ:
                    case CATALOG_RES:
                        // カタログ
                        handleCatalog(message);
                        // Catalog exchanges finish in one step, so the state is reset here.
                        // Thumbnail, content, cancel and disconnect handlers set the state
                        // themselves.
                        setMyState(ThreadState.IDLING);
                        break;
                    case THUMB_REQ:
                    case THUMB_RES:
                        // サムネイル取得
                        onThumbnail(message);
                        break;
                    case CONTENT_REQ:
                    case CONTENT_RES:
                        // 添付ファイル送受信
                        onContent(message);
                        break;
                    case CANCEL_REQ:
                    case CANCEL_RES:
                        // 送受信キャンセル
                        onCancel(message);
                        break;
                    case DISCONNECT_REQ:
                    case DISCONNECT_RES:
                        // 接続終了
                        onDisconnect(message);
                        break;
                    case WIFICCONNECT_QUIT:
                        onWifiConnectQuit(message);
                        break;
                    default:
                        DebugLog.logDebug("...nop");
                        break;
                }
                // Unknown types are still reported as handled. The state set by the run loop is
                // left as it was.
                result = true;
            }
        }
        return result;
    }


    @Override
    public synchronized void onAbort() {
        sweepState();
        messageQueue.clear();
        contentReceived = false;
        if (isDisconnectHeld()) {
            // 保留中の切断要求を送信する。
            try {
                writeQueuedMessages();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("reset()");
        }
        broadcaster.sendCancelResolved();
    }

    /**
     * コンテンツの受信時の処理を定義したメソッド
     *
     * @param message 受信したメッセージデータ
     */
    void onContent(TransferMessage message) throws IOException {
        MessageType messageType = message.getMESSAGE_TYPE();

        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onContent() recievemessage=" + message + " isReachLast=" + message.isReachLast());
        }

        if (message.getResult() == -1
                || message.getResult() == -2) {
            // キャンセルデータ受信など
            DebugLog.logWarning("onContent() cancel message recieved.");
            // The cancel result is reported both as progress and as a content entry before the
            // state is reset.
            reportProgress(18, message.getResult());
            broadcaster.sendContentEntry(message.getResult(), (ContentInfo) message);
            onAbort();
        } else {
            // Marks a transfer in progress so cleanup() can report it if the thread ends early.
            contentReceived = true;
            ContentResponse content = null;
            if (messageType == MessageType.CONTENT_REQ) {
                // CONTENT_REQ を受信した場合は CONTENT_RES を返す
                writeSeparate(MessageType.CONTENT_RES, message);
            } else {
                // 空き容量を確認する。
                if (!FileUtils.hasEnoughFreeSpace()) {
                    // 空き容量不足の場合は、相手に CONTENT_REQ を返さずに自分の状態を初期状態にし、容量不足を通知して終了。
                    onAbort();
                    broadcaster.sendContentEntry(-1, (ContentInfo) message);

                    // onAbort runs first, so the thread is idle and the queue empty before the
                    // controller is told the storage is full.
                    getController().onStorageFull(2, this, 7);

                    return;
                }

                // CONTENT_RES を受信した場合は CONTENT_REQ を返す
                content = (ContentResponse) message;
                // The reply is written before this fragment is saved to the attachment.
                writeSeparate(MessageType.CONTENT_REQ, message);
                //添付ファイルの保存
                messageReader.saveAttachment(message);
            }

            if (message.isReachLast()) {
                if (messageType == MessageType.CONTENT_REQ) {
                    // 送信側のメッセージ転送が終端
                    if (DebugLog.debugEnabled) {
                        DebugLog.logDebug("onContent() ended send   ");
                    }
                    onAbort();
                } else {
                    // 受信側のメッセージ転送が終端
                    if (DebugLog.debugEnabled) {
                        DebugLog.logDebug("onContent() ended recv   ");
                    }
                    // content is non-null here, because this branch is reached only for
                    // CONTENT_RES, where it was assigned above.
                    String hash = content.getTargetItem();
                    String fileName = entryStore.getPathByHash(hash);
                    String mimeType = entryStore.getMimeType(hash);
                    // A null path from the move is treated as a failed transfer and reported with
                    // -1.
                    String filePath = moveContentToStorage(fileName);

                    if (filePath == null) {
                        onAbort();
                        broadcaster.sendContentEntry(-1, content);
                    } else {
                        // Category 3 is decoded as an image; every other category is treated as a
                        // video. A null decode counts as an unreadable file, so the file is
                        // deleted and -1 is reported.
                        int category = MimeTypes.classifyMimeType(mimeType, null, filePath);
                        Object bitmap;
                        if (category == 3) {
                            bitmap = BitmapUtils.decodeSampled(filePath);
                        } else {
                            bitmap = BitmapUtils.videoThumbnail(new File(filePath));
                        }


                        if (bitmap == null) {
                            // NGの場合
                            FileUtils.deleteFile(filePath);
                            onAbort();
                            broadcaster.sendContentEntry(-1, content);
                        } else {

                            // OKの場合
                            new MediaScanRequester(context).requestMediaScan(filePath, mimeType);
                            // The stored entry keyed by the item hash is pointed at the final path
                            // so later lookups find the saved file.
                            entryStore.updateEntryStatus(filePath, content.getTargetItem());

                            // Resetting before the success broadcast means listeners see an idle
                            // connection, with any held disconnect already sent.
                            onAbort();
                            broadcaster.sendContent(content.getResult(), content.getTargetId(), content.getTargetItem(), filePath);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void cleanup() {
        // The type is taken before super.cleanup() runs, so it reflects the socket as it was when
        // the loop ended.
        int type = getTransportType();

        super.cleanup();

        broadcaster.sendDisconnectSession(type);

        // コンテンツを受信していた場合はダミーのパスで通知する
        if(contentReceived) {
            // The placeholder path is built under external storage and is only passed in the
            // broadcast; no file is written here.
            String dummyPath = Environment.getExternalStorageDirectory() + "/Pictures/passnow/DCIM/dummy.jpg";
            broadcaster.sendContent(-1, 0L, "", dummyPath);
        }

        if (type == 2 && getController().hasTurnedWifiOn()) {
            getController().restoreWifiOff();
        }

        getController().finalizeConnection(this, function);
    }

    @Override
    void onBegin() {

    }

    @Override
    void onEnd() {

    }

    @Override
    boolean isReady() {
        return true;
    }

    /**
     * Sends at most one queued message per call, and only when IDLING. A queued THUMB_REQ whose
     * item already has a thumbnail id above 0 is answered locally by broadcast and skipped.
     * Example: with queue [THUMB_REQ A with id 5, THUMB_REQ B with id 0], A is broadcast, B is
     * written and the state becomes PROCESSING. If every queued request is already cached, nothing
     * is written and the state stays IDLING.
     */
    public synchronized void writeQueuedMessages() throws IOException {
        if (getMyState() == ThreadState.IDLING) {
            // A held disconnect request is sent only once the connection is IDLING and the queued
            // messages have all gone out.
            if (disconnectPending && messageQueue.isEmpty()) {
                // 保留中の切断要求を送信する。
                disconnectPending = false;
                if (DebugLog.debugEnabled) {
                    DebugLog.logDebug("writeQueueMessagesIfNeeded() disconnect request by hold.");
                }
                send((Object) new EmptyEntry(MessageType.DISCONNECT_REQ));
            } else if (messageQueue.size() > 0) {
                TransferMessage m = messageQueue.poll();
                if (DebugLog.debugEnabled) {
                    DebugLog.logDebug("write queued message " + m.getMESSAGE_TYPE() + " least=" + messageQueue.size());
                }
                boolean mustSend = false;
                while (!mustSend && m != null) {
                    switch (m.getMESSAGE_TYPE()) {
                        case THUMB_REQ:
                            ThumbReqEntry req = (ThumbReqEntry) m;
                            long thumbId = entryStore.getThumbnailId(req.getTargetItem());
                            if (thumbId > 0) {
                                broadcaster.sendDataTransferred(req, thumbId);
                            } else {
                                mustSend = true;
                            }
                            break;
                        default:
                            mustSend = true;
                            break;
                    }
                    if (mustSend) {
                        setMyState(ThreadState.PROCESSING);
                        send((Object) m);
                        break;
                    } else {
                        m = messageQueue.poll();
                    }
                }
                if (!mustSend) {
                    setMyState(ThreadState.IDLING);
                }
            }
        } else if (isCancelRequested()) {
            if (isAborting()) {
                // 保守処理
                setMyState(ThreadState.IDLING);
            }
        }
    }

    public boolean isDisconnectHeld() {
        return disconnectPending;
    }


    synchronized ThreadState getMyState() {
        return state;
    }

    /**
     * Idle means no exchange in flight and no queued output, so a new send would be written at
     * once.
     */
    public synchronized boolean isIdle() {
        return getMyState() == ThreadState.IDLING && messageQueue.isEmpty();
    }


    /**
     * マイナス要因でスレッドが破棄されるときに、状態を復帰させる。
     */
    public synchronized void sweepState() {

        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("sweepMyState()");
        }

        this.setCanceling(false);
        // false keeps messageQueue intact; only onAbort() clears it.
        this.setAborting(false);
        this.setMyState(ThreadState.IDLING);
        this.setFunction(getTransportType() == 1 ? 12 : 13);
        messageReader.dispose();
    }

    // 受信ループ
    @Override
    public void run() {

        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("run() execute " + DebugLog.describeDeviceType(getTransportType()));
        }

        initBuffers();

        // 開始時の情報を通知する。
        int kind = getTransportType();

        broadcaster.sendCreateSession(kind, 0);

        try {
            while (!aborted) {
                MessageReader reader = messageReader;

                // 送信データが存在する場合には、送信する。
                this.writeQueuedMessages();

                ReceiveResult receiveResult = this.readMessage(reader);
                // Once set, the state stays PROCESSING until a handler returns it to IDLING, and
                // until then writeQueuedMessages keeps the queue waiting.
                setMyState(ThreadState.PROCESSING);
                do {
                    TransferMessage message = (TransferMessage) reader.nextMessage();
                    dispatchMessage(receiveResult, message);
                    // The inner loop stops early on abort or on a null message, because sweepState
                    // has then disposed the reader's contents.
                    if (aborted || message == null) {
                        break;
                    }
                } while (reader.hasMessages());
            }
        } catch (IOException e) {
            DebugLog.logErrorWithThrowable("IOException -- read failed thread=" + this + " :message=" + e.getMessage(), e);
        } catch (Exception e) {
            DebugLog.logErrorWithThrowable("Exception -- thread=" + this + " :message=" + e.getMessage(), e);

            getController().cancelConnection(this, this.function);
        } finally {
            if (DebugLog.debugEnabled) {
                DebugLog.logDebug("run() finally thread=" + this);
            }
            cleanup();
        }

    }


}
