/*
 * Runs one side of a message exchange between two paired devices over either a Bluetooth socket or
 * a Wi-Fi socket, and is extended by concrete thread classes that supply onBegin, onEnd, isReady,
 * onAbort and handleDisconnectSignal. A subclass sets a socket and its streams, calls initBuffers,
 * and then uses readMessage to fill the shared buffer and let a MessageReader split it into
 * messages. dispatchMessage sends each message type to a handle method, which replies through send
 * and reports the outcome to the ConnectionController or the ConnectionBroadcaster. The sending
 * side starts a scenario with dispatchMode, once the address exchange or the sync-prepare message
 * has synced the connection mode. Large payloads move in blocks through writeSeparate, and the
 * beacon search is paced by the wait and send timers. Other threads wake this one through the
 * ready, cancel and resume locks and their signal methods.
 */
package jp.co.welrirel.android.passnow.conn;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;

import jp.co.welrirel.android.passnow.CommandFilter;
import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.conn.broadcast.BaseTask;
import jp.co.welrirel.android.passnow.conn.broadcast.CatalogSyncTask;
import jp.co.welrirel.android.passnow.conn.broadcast.CatalogTask;
import jp.co.welrirel.android.passnow.conn.broadcast.ConnectionBroadcaster;
import jp.co.welrirel.android.passnow.conn.broadcast.EmptyTask;
import jp.co.welrirel.android.passnow.conn.broadcast.EntryStore;
import jp.co.welrirel.android.passnow.conn.broadcast.ImageSaveTask;
import jp.co.welrirel.android.passnow.conn.broadcast.MakeThumbnailAction;
import jp.co.welrirel.android.passnow.conn.broadcast.MediaScanRequester;
import jp.co.welrirel.android.passnow.conn.broadcast.MediaSyncAction;
import jp.co.welrirel.android.passnow.image.BitmapUtils;
import jp.co.welrirel.android.passnow.notify.NotifyItemData;
import jp.co.welrirel.android.passnow.protocol.IncomingCall;
import jp.co.welrirel.android.passnow.protocol.MessageCodec;
import jp.co.welrirel.android.passnow.protocol.MessageReader;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.MessageWriter;
import jp.co.welrirel.android.passnow.protocol.ReceiveResult;
import jp.co.welrirel.android.passnow.protocol.TextProvider;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;
import jp.co.welrirel.android.passnow.protocol.UrlProvider;
import jp.co.welrirel.android.passnow.protocol.entry.ActivityRequestMessage;
import jp.co.welrirel.android.passnow.protocol.entry.ActivityResponseMessage;
import jp.co.welrirel.android.passnow.protocol.entry.BOOKMARK_REQEntry;
import jp.co.welrirel.android.passnow.protocol.entry.BOOKMARK_RESEntry;
import jp.co.welrirel.android.passnow.protocol.entry.CATALOG_RESEntry;
import jp.co.welrirel.android.passnow.protocol.entry.CONN_REQUEST2_INCOMEEntry;
import jp.co.welrirel.android.passnow.protocol.entry.CommRequestMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommResponseMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommSendInfoMessage;
import jp.co.welrirel.android.passnow.protocol.entry.ConnectRequest;
import jp.co.welrirel.android.passnow.protocol.entry.ContentMessage;
import jp.co.welrirel.android.passnow.protocol.entry.ContentResponse;
import jp.co.welrirel.android.passnow.protocol.entry.DeviceInfoReqEntry;
import jp.co.welrirel.android.passnow.protocol.entry.DeviceInfoResEntry;
import jp.co.welrirel.android.passnow.protocol.entry.EmptyEntry;
import jp.co.welrirel.android.passnow.protocol.entry.IncomeRequestMessage;
import jp.co.welrirel.android.passnow.protocol.entry.NotifyRequestMessage;
import jp.co.welrirel.android.passnow.protocol.entry.NotifyResponseMessage;
import jp.co.welrirel.android.passnow.protocol.entry.PhoneRequestMessage;
import jp.co.welrirel.android.passnow.protocol.entry.SearchStartReqEntry;
import jp.co.welrirel.android.passnow.protocol.entry.SearchStartResEntry;
import jp.co.welrirel.android.passnow.protocol.entry.SendCommSendInfoEntry;
import jp.co.welrirel.android.passnow.protocol.entry.SendSmsReqEntry;
import jp.co.welrirel.android.passnow.protocol.entry.SendSmsResEntry;
import jp.co.welrirel.android.passnow.protocol.entry.SyncPrepareOkEntry;
import jp.co.welrirel.android.passnow.protocol.entry.TetherReqEntry;
import jp.co.welrirel.android.passnow.protocol.entry.TetherResEntry;
import jp.co.welrirel.android.passnow.protocol.entry.ThumbReqEntry;
import jp.co.welrirel.android.passnow.protocol.entry.ThumbResEntry;
import jp.co.welrirel.android.passnow.protocol.entry.WifiInfoRequest;
import jp.co.welrirel.android.passnow.protocol.entry.WifiInfoResponse;
import jp.co.welrirel.android.passnow.util.DebugLog;
import jp.co.welrirel.android.passnow.util.FileUtils;
import jp.co.welrirel.android.passnow.util.MimeTypes;

/**
 * Connection interaction thread for control of connection functions and
 * communication.
 */
public abstract class AbstractConnectionThread extends Thread implements Runnable {

    /** 切断, 再接続時のWIFI変更/復帰 */
    /** WIFI復帰必要判定フラグ */
    static boolean wifiSettingChanging = false;
    /** connected socket for bluetooth function. */
    protected BluetoothSocket bluetoothSocket;
    /** connected socket for wifi direct(Hotspot) function. */
    protected Socket socket;
    /** bluetooth object lock */
    protected Object bluetoothLock = new Object();
    /** wifi object lock */
    protected Object socketLock = new Object();
    /**
     * Monitor that waitResumeLock sleeps on and signalResume wakes; handleTether uses it to wait
     * up to 5 s for a Wi-Fi state change to finish.
     */
    protected Object resumeLock = new Object();
    /**
     * Monitor that waitCancelLock sleeps on; signalCancel wakes it and sets cancelled, which
     * handleTether reads as the tethering change having completed.
     */
    protected Object cancelLock = new Object();
    /**
     * Monitor paired by waitFor and signalReady; each wait ends on a notifyAll or when its
     * millisecond limit runs out.
     */
    protected Object readyLock = new Object();
    /** InputStream of connected. */
    protected InputStream inputStream;
    /** OutputStream of connected. */
    protected OutputStream outputStream;
    /** set function value. */
    protected int function;
    /** current context value. */
    protected Context context;
    /** application context value */
    protected PassnowApplication app;
    /**
     * Shared function-state holder; handlers call changeFunctionKey and clearFunction on it with
     * the same function number that the message carries (6, 10, 15, 1001).
     */
    protected ConnectionFunctionManager functionManager = ConnectionFunctionManager.getInstance();
    /** instance of message reader. */
    protected MessageReader messageReader = null;
    /** instance of message writer. */
    protected MessageWriter messageWriter = null;
    /** data buffer. */
    protected byte[] buffer = null;
    /**
     * Taken from the controller in the constructor; every UI-facing broadcast goes through this
     * instance, including the progress reported by reportProgress.
     */
    protected ConnectionBroadcaster broadcaster;
    /**
     * Timer started by scheduleWait with a WaitTimerTask; at most one exists at a time because
     * scheduleWait stops the previous one first.
     */
    protected CmnTimer waitTimer;
    /**
     * Timer started by scheduleSend with a BeaconSendTask that holds the next entry to send; it is
     * replaced the same way as waitTimer.
     */
    protected CmnTimer sendTimer;
    /**
     * Built in the constructor from the context; note that the CONTENT_RES path builds its own
     * EntryStore to look up contentPath.
     */
    protected EntryStore entryStore;

    /**
     * Holds the current connection mode; dispatchMode switches on getMode(), and many outgoing
     * messages are built from it, so it must be set through setConnectionInfo before those paths
     * run.
     */
    protected ConnectionInfo connectionInfo;
    protected String pendingText = null;
    /**
     * Peer address and port, filled from the pair request or pair response during the Wi-Fi
     * address exchange.
     */
    protected String partnerIpAddress = null;
    protected int partnerPort;
    /** local listen port */
    protected int localPort;
    /** local IP adddress */
    protected String myIpAddress;
    /** beacon counter for function's retry counting. */
    protected int beaconCount = 0;
    /**
     * Set once readMessage first sees a cancel request while ready; while it is true every block
     * sent by writeSeparate carries result -2.
     */
    protected boolean canceling = false;
    /**
     * Set by writeSeparate after it has sent a block while canceling; readMessage reads it to
     * decide whether to keep receiving or to finish the cancel.
     */
    protected boolean aborting = false;
    /** 通信中断フラグ */
    protected boolean aborted;
    /**
     * Cleared by handleTether before it waits and set by signalCancel; if it is still false after
     * the wait, the tethering change is treated as timed out.
     */
    protected boolean cancelled = false;
    /**
     * Source file of an outgoing content transfer, looked up when the first CONTENT block (offset
     * 0) arrives and reused for every later block.
     */
    protected String contentPath;

    /**
     * Wakes every thread blocked in waitFor; it has no effect on a thread that calls waitFor only
     * after this call.
     */
    public void signalReady() {
        synchronized (readyLock) {
            readyLock.notifyAll();
        }
    }

    protected ConnectionController getController() {
        // Only a context that implements ConnectionController receives callbacks; any other
        // context, or null, gets the no-op controller, so callers never need a null check.
        if (context != null && context instanceof ConnectionController) {
            return (ConnectionController) context;
        }
        return NoOpConnectionController.getInstance();
    }

    /**
     * Stops, releases and nulls the timer, so a second call, or a call before any timer was
     * scheduled, does nothing.
     */
    protected void stopWaitTimer() {
        if (waitTimer != null) {
            DebugLog.logDebug("[BEACON] stop waittimer");
            waitTimer.stop();
            waitTimer.release();
            waitTimer = null;
        }
    }

    /**
     * Same stop, release and null sequence as stopWaitTimer, applied to the beacon send timer.
     */
    protected void stopSendTimer() {
        if (sendTimer != null) {
            sendTimer.stop();
            sendTimer.release();
            sendTimer = null;
        }
    }

    /**
     * @return 1: Bluetooth, 2: Wi-Fi
     */
    int getTransportType() {
        // The choice depends only on whether a Bluetooth socket is set, so a thread that has no
        // socket yet counts as Wi-Fi (2).
        return (bluetoothSocket != null) ? 1 : 2;
    }

    /**
     * Getter for cancelled
     *
     * @return see cancelled
     */
    boolean isCancelled() {
        return cancelled;
    }

    /**
     * Constructor
     *
     * @param context context
     */
    public AbstractConnectionThread(Context context) {
        // context must be assigned before getController() runs a few lines below, because the
        // controller is found by testing context.
        this.context = context;
        // app stays null when context is null, and every handler that calls app methods then
        // depends on a context having been given.
        this.app = (PassnowApplication) (context != null ? context.getApplicationContext() : null);
        function = -1;
        // The broadcaster comes from whatever getController() returns at construction; a later
        // change of controller does not replace it.
        broadcaster = getController().getBroadcaster();
        entryStore = new EntryStore(context);
        aborted = false;
        myIpAddress = null;
    }

    /**
     * コンテンツファイル移動(内部用(Phone)) <br>
     * <br>
     * １）<br>
     * ①コンテンツファイルがcache_contentsに保存されていることが前提<br>
     * ②DCIMフォルダにファイル名を付けて移動<br>
     * ③既にDCIMのファイル名が存在する場合、拡張子前に保存日付(_YYYYmmdd_HHmmss)をつける<br>
     * ④上記ファイルが存在した場合、エラーとする<br>
     * ２）<br>
     * ①cache_contentsのファイルのrenameに成功した場合、成功とする<br>
     * ②成功の場合はファイルパスを返す<br>
     * ③失敗の場合はnullを返す<br>
     *
     * @param fname コンテンツファイル名
     * @return:        成功：保存したファイルのファイルパス<br>
     * 失敗:null
     */
    protected String moveContentToStorage(String fname) {
        // Both the cache file and the DCIM target sit under the external storage root, so the move
        // is a rename inside one volume.
        String dir = Environment.getExternalStorageDirectory() + "/Pictures/passnow";
        File file = null, cacheFile = null;
        String targetpath = null;
        String targetdir = Environment.getExternalStorageDirectory() + "/Pictures/passnow/DCIM";

        cacheFile = new File(dir + "/" + "cache_contents");
        // The received data must already be in cache_contents; without it, or without a file name,
        // nothing is moved and null is returned.
        if (fname == null || fname.isEmpty() || !fileExists(cacheFile)) {
            /* invalid path */
            DebugLog.logErrorMessage("renameContents[For Content] failed.(invalid param)");
            return null;
        }

        // The name keeps its leading slash, for example "dir/photo.jpg" gives "/photo.jpg", which
        // is why targetdir and name are joined here without another separator.
        String name = fname.substring(fname.lastIndexOf("/"));
        targetpath = targetdir + name;
        file = new File(targetpath);
        if (fileExists(file)) {

            // currentDate() is a protected hook, so the time used for the suffix can be supplied
            // by a subclass.
            Date date = currentDate();

            String filename = name.substring(0, name.lastIndexOf("."));
            String contentExt = name.substring(name.lastIndexOf("."));

            // On a name clash the copy is renamed with a time suffix before the extension:
            // "/photo.jpg" becomes "photo_" plus eight date digits, "_", six time digits, then
            // ".jpg", following the _YYYYmmdd_HHmmss layout.
            targetpath = targetdir + "/" + filename + String.format("_%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS", date) + contentExt;
            file = new File(targetpath);

            // Only one suffixed name is tried; if it exists too, for example a second save within
            // the same second, the move fails with null.
            if (fileExists(file)) {
                DebugLog.logErrorMessage("renameContents[For Content] failed.(file exists)");
                return null;
            }
        }

        // The canonical target must lie under DCIM; a name that resolves outside it, for example
        // through "..", returns null before any directory is made.
        if (!isInsideDirectory(new File(targetdir), file)) {
            DebugLog.logErrorMessage("renameContents[For Content] failed.(invalid param)");
            return null;
        }

        if (DebugLog.debugEnabled)
            DebugLog.logDebug("renameContents[For Content] cache = " + cacheFile + " to " + file);
        /* 保存ディレクトリがない場合は作成する */
        File targetdirFile = new File(targetdir);
        // A failed mkdirs is only logged; the rename below then fails and the method still returns
        // null.
        if (!fileExists(targetdirFile)) {
            if (DebugLog.debugEnabled)
                DebugLog.logDebug("renameContents[For Content] -> make saved directory");
            if (!targetdirFile.mkdirs()) {
                DebugLog.logErrorMessage("renameContents[For Content] mkdirs failed.");
            }
            // Passing false as ownerOnly grants read, write and execute to everyone, not only to
            // the owner.
            targetdirFile.setReadable(true, false);
            if (!targetdirFile.setWritable(true, false)) {
                DebugLog.logErrorMessage("renameContents[For Content] setWritable() failed.");
            }
            targetdirFile.setExecutable(true, false);
        }

        /* Cacheファイルをリネーム */
        if (!renameFile(cacheFile, file)) {
            // A failed rename leaves the cache file where it is and reports failure as null.
            targetpath = null;
            DebugLog.logErrorMessage("renameContents[For Content] failed.(rename failed)");
        } else {
            /* リネーム成功 */
            targetpath = file.getAbsolutePath();
        }
        // On success this is the absolute path of the renamed file, which callers pass on for
        // scanning or display.
        return targetpath;
    }

    /**
     * ファイル移動(内部用(Phone)) <br>
     * <br>
     * 説明);<br>
     * １）<br>
     * ①受信ファイルがcache_contentsに保存されていることが前提<br>
     * ②ファイル名を付けて移動<br>
     * ③既にファイル名が存在する場合、拡張子前に保存日付(_YYYYmmdd_HHmmss)をつける<br>
     * ④上記ファイルが存在した場合、エラーとする<br>
     * ２）<br>
     * ①cache_contentsのファイルのrenameに成功した場合、成功とする<br>
     * ②成功の場合はファイルパスを返す<br>
     * ③失敗の場合はnullを返す<br>
     *
     * @param fname   コンテンツファイル名
     * @param isImage true:画像ファイル<br>
     *                false:画像以外のファイル
     * @return:        成功：保存したファイルのファイルパス<br>
     * 失敗:null
     */
    protected String moveActionViewFile(String fname, boolean isImage) {
        // Images go under Pictures/passnow and every other type under passnow; the cache file and
        // the target share one directory, so the rename stays in place.
        String dir = Environment.getExternalStorageDirectory() + (isImage ? "/Pictures/passnow" : "/passnow");
        File file = null, cacheFile = null;
        String targetpath = null;
        String targetdir = Environment.getExternalStorageDirectory() + (isImage ? "/Pictures/passnow" : "/passnow");
        /* Cacheファイルパス */

        cacheFile = new File(dir + "/" + "cache_contents");
        /* 各種チェック */
        if (fname == null || fname.isEmpty() || !fileExists(cacheFile)) {
            /* invalid path */
            DebugLog.logErrorMessage("renameContents[For ActionView] failed.(invalid param)");
            return null;
        }

        /* 保存ファイル パス */
        targetpath = targetdir + "/" + fname;
        // Unlike moveContentToStorage, the name is used whole and may include sub-directories; the
        // containment check below rejects any that resolve outside the target directory.
        file = new File(targetpath);
        if (fileExists(file)) {

            // The same clash rule as moveContentToStorage applies: one suffixed retry, then null.
            Date date = currentDate();

            String filename = fname.substring(0, fname.lastIndexOf("."));
            String contentExt = fname.substring(fname.lastIndexOf("."));

            targetpath = targetdir + "/" + filename + String.format("_%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS", date) + contentExt;
            file = new File(targetpath);

            if (fileExists(file)) {
                DebugLog.logErrorMessage("renameContents[For ActionView] failed.(file exists)");
                return null;
            }
        }

        // Checked only after the final name is chosen, so both the plain name and the suffixed
        // name are validated.
        if (!isInsideDirectory(new File(targetdir), file)) {
            DebugLog.logErrorMessage("renameContents[For ActionView] failed.(invalid param)");
            return null;
        }

        if (DebugLog.debugEnabled)
            DebugLog.logDebug("renameContents[For ActionView] cache = " + cacheFile + " to " + file);
        /* 保存ディレクトリがない場合は作成する */
        File targetdirFile = new File(targetdir);
        // This runs only after the target path has passed the containment check, so no directory
        // outside the storage root is created for a rejected name.
        if (!fileExists(targetdirFile)) {
            if (DebugLog.debugEnabled)
                DebugLog.logDebug("renameContents[For ActionView] -> make saved directory");
            if (!targetdirFile.mkdirs()) {
                DebugLog.logErrorMessage("renameContents[For ActionView] mkdirs failed.");
            }
            targetdirFile.setReadable(true, false);
            if (!targetdirFile.setWritable(true, false)) {
                DebugLog.logErrorMessage("renameContents[For ActionView] setWritable() failed.");
            }
            targetdirFile.setExecutable(true, false);
        }

        /* Cacheファイルをリネーム */
        if (!renameFile(cacheFile, file)) {
            /* リネーム失敗 */
            targetpath = null;
            DebugLog.logErrorMessage("renameContents[For ActionView] failed.(rename failed)");
        } else {
            /* リネーム成功 */
            targetpath = file.getAbsolutePath();
        }
        // Null on any failure; handleActionView treats null as an error and sends result -1 to the
        // sender.
        return targetpath;
    }

    /**
     * CONN_REQUEST_ACTVIEWsavedファイルパス
     */
    String resolveFilePath(ActivityRequestMessage reqEntry) {
        // This returns the same directory moveActionViewFile writes to, so isCachedFile can find a
        // file that an earlier transfer saved.
        if (MimeTypes.matchesMimeType(reqEntry.mimeType, MimeTypes.imageMimeTypes)) {
            return Environment.getExternalStorageDirectory() + "/Pictures/passnow/" + reqEntry.fileName;
        } else {
            return Environment.getExternalStorageDirectory() + "/passnow/" + reqEntry.fileName;
        }
    }

    /**
     * read messages from stream.
     *
     * @param receiver message receiver for receive messages
     * @return analyze result of the received data.
     * @throws java.io.IOException
     */
    protected ReceiveResult readMessage(MessageReader receiver) throws IOException {
        /* Buffer clear */
        byte[] buf = buffer;
        // The whole shared buffer is zeroed before every read, so bytes from an earlier, longer
        // read cannot be seen past readlen.
        int len = buf.length;
        for (int i = 0; i < len; i++) {
            buf[i] = 0;
        }
        ReceiveResult result = ReceiveResult.NG;

        // Before the connection is ready the reader is reset fully; after that only an unknown
        // partial state is dropped, so a message split across calls can still be completed.
        if (!isReady()) {
            receiver.reset();
        } else {
            receiver.resetIfUnknown();
        }
        // aborted is set only by onStreamFailed here, so once the stream has ended no later call
        // reads again and each returns NG at once.
        while (!aborted) {
            boolean cancelingabort = false;

            /* キャンセル処理 */
            if (isCancelRequested()) {
                DebugLog.logWarning("readMessage() user cancel occured");
                /* ユーザーキャンセルによる中断 */
                if (!isReady()) {
                    // A cancel before the connection is ready ends the read at once; nothing is
                    // sent to the peer.
                    return ReceiveResult.USERCANCEL;
                }
                // On the first cancel seen, canceling is switched on and aborting is cleared;
                // aborting becomes true only after writeSeparate has sent a block marked -2.
                if (!isCanceling()) {
                    setAborting(false);
                    setCanceling(true);
                }
                if (isAborting()) {
                    // When a message is only partly received, the cancel is put off so that the
                    // message can finish; the checks after analyzeReceiveData complete it.
                    if (receiver.isMessageReceiving()) {
                        /* 受信途中のメッセージがあるので受信を続ける */
                        cancelingabort = true;
                    } else {
                        /* キャンセル時、受信待機状態になるので追加でキャンセルの通知を送る */
                        getController().cancelAccept(this);

                        // cancelAccept may clear the request; if it did, the transfer is stopped
                        // through onAbort, but the read below still goes ahead.
                        if (!isCancelRequested()) {
                            /* ここで処理される通信系を中断する。 */
                            onAbort();
                        }
                    }
                }
            }
            // onBegin and onEnd bracket the blocking read so that a subclass can track the time
            // spent waiting on the stream.
            onBegin();
            /* stream read */
            int readlen = -1;
            // With no input stream, for example after setStreams failed, readlen stays -1 and is
            // handled as the end of the stream.
            if (inputStream != null) {
                readlen = inputStream.read(buf);
            }
            onEnd();

            /* stream end */
            if (readlen < 0) {
                // End of stream marks the thread finished; the result returned is the last one
                // analysed, so NG on the first pass.
                onStreamFailed();
                break;
            }

            // Only the first readlen bytes are valid; at most the buffer length is read, which is
            // 10240 bytes on Bluetooth and 102400 on Wi-Fi.
            result = receiver.analyzeReceiveData(buf, readlen);

            // A partial message with nothing complete yet keeps reading whatever the cancel state.
            if (result == ReceiveResult.MORE_RECIEVE && !receiver.hasMessages()) {
                /* キャンセルに関係ない受信継続 */
                continue;
            }
            // A cancel that was put off ends here, once a message is complete and no other is in
            // progress; if cancelAccept leaves no request pending, the method returns USERCANCEL.
            if (cancelingabort && receiver.hasMessages() && !receiver.isMessageReceiving()) {
                getController().cancelAccept(this);
                if (!isCancelRequested()) {
                    /* キャンセルリクエストがなくなった場合中断 */
                    DebugLog.logDebug("cancelingabort = true, isMessageRecieving() = false USERCANCEL;");
                    onAbort();
                    return ReceiveResult.USERCANCEL;
                }
            } else if (cancelingabort && receiver.hasMessages() && receiver.isMessageReceiving()) {
                /* キャンセルに伴う受信継続 */
                DebugLog.logDebug("cancelingabort = true, isMessageRecieving()=true continue");
                continue;
            }
            /* 受信完了など継続受信をしない場合 */
            if (DebugLog.debugEnabled) {
                // Any other result, complete or in error, leaves the loop and goes back to the
                // caller for dispatch.
                DebugLog.logDebug("analyze break. result=" + result);
            }
            break;
        }
        // Return value of the last analyzeReceiveData call, or NG if the stream ended before any
        // data was analysed.
        return result;
    }

    /**
     * Only logs; cancelling goes through the controller's cancel state, which isCancelRequested
     * reads.
     */
    public void cancel() {
        if (DebugLog.debugEnabled)
            DebugLog.logDebug("cancel() thread=" + this);
    }

    /**
     * requestType 0: close now, 1: close once nothing is waiting to be sent.
     */
    public abstract void handleDisconnectSignal(int requestType);

    protected void reportProgress(int mode, int result) {
        MessageCodec w = messageWriter;
        // Progress reports the writer's total file size and bytes moved so far, so the writer's
        // sizes must be updated before each call; this fails with a null messageWriter, that is,
        // before initBuffers.
        broadcaster.sendTransferProgress(mode, result, w.getFileSize(), w.getTransferredSize());
    }

    protected void scheduleSend(int millis, int function, TransferMessage nextEntry) {
        // Any pending send timer is stopped first, so only the latest scheduled beacon entry is
        // sent after millis.
        stopSendTimer();
        sendTimer = new CmnTimer(this, millis, new BeaconSendTask(this, function, nextEntry));
        sendTimer.start();
    }

    /**
     * wait for cancelLock grant.
     */
    public void waitCancelLock(long millis) {
        // Blocks for at most millis; an interrupt is printed and swallowed, so the caller cannot
        // tell an interrupt from a signal or a timeout.
        synchronized (cancelLock) {
            try {
                cancelLock.wait(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * set streams for connected socket.
     *
     * @param connected connected socket of bluetooth.
     */
    public void setStreams(BluetoothSocket connected) {
        InputStream is = null;
        OutputStream os = null;

        // A null socket, or a failing getInputStream, leaves both streams null; if only
        // getOutputStream fails, the input stream is kept and the output stream is null.
        if (connected != null) {
            try {
                is = connected.getInputStream();
                os = connected.getOutputStream();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        // The old streams are replaced without being closed; cleanup closes only the streams held
        // at the time it runs.
        inputStream = is;
        outputStream = os;
    }

    /**
     * send a message
     *
     * @param entry send entry.
     * @throws java.io.IOException
     */
    public void send(Object entry) throws IOException {

        // A null entry is ignored without error.
        if (entry != null) {
            if (messageWriter != null) {
                // The thread's own writer is used once initBuffers has run, so its size and
                // progress state carry over between sends.
                messageWriter.permitAllPolicy();
                messageWriter.sendMessage(context, outputStream, entry);
            } else {
                // Before initBuffers a new writer is made for each call, so no transfer state is
                // kept across those sends.
                MessageWriter mw = new MessageWriter(context);
                mw.sendMessage(context, outputStream, entry);
            }
        }
    }

    /**
     * set streams for connected socket.
     *
     * @param connected connected socket of wifi.
     */
    public void setStreams(Socket connected) {
        InputStream is = null;
        OutputStream os = null;

        if (connected != null) {
            try {
                is = connected.getInputStream();
                os = connected.getOutputStream();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        inputStream = is;
        outputStream = os;
    }

    /**
     * Most handlers and every dispatchMode case read this, so it needs to be set before messages
     * are dispatched.
     */
    public void setConnectionInfo(ConnectionInfo info) {
        connectionInfo = info;
    }

    /**
     * function for WiFi-Direct. Receive a connection request of Wi-Fi P2P.
     *
     * @param wfRequest
     * @throws java.io.IOException
     */
    protected void receivePairRequest(CommRequestMessage wfRequest) throws IOException {
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("[Wi-Fi Direct] Server: receivePairConnectionRequest()");
        }
        // Stores the client's address and port from the request; both are used later to reach the
        // peer directly.
        partnerIpAddress = wfRequest.clientIpAddress;
        partnerPort = wfRequest.port;
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("[Wi-Fi Direct] receivePairConnectionRequest receive mPartnerIpAddress= "
                    + partnerIpAddress + ", mPartnerPort=" + partnerPort);
        }
        // A reply is sent only when the request carried an address; with none, the exchange stops
        // here and is only logged.
        if (partnerIpAddress != null) {
            DebugLog.logDebug("[Wi-Fi Direct] Server: --> Client  exchange Address OK");
            // Looks up this device's address first so that the response carries it together with
            // localPort.
            resolveMyIpAddress();
            CommResponseMessage reply = new CommResponseMessage(myIpAddress, localPort);
            send(reply);
        } else {
            DebugLog.logErrorMessage("[Wi-Fi Direct] receivePairConnectionRequest failed. ipaddress not catch.");
        }
    }

    /**
     * function for Wi-Fi Direct. Receive a respone of Wi-Fi P2P.
     *
     * @param wfResponse
     * @throws java.io.IOException
     */
    protected void receivePairResponse(CommResponseMessage wfResponse) throws IOException {
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("[Wi-Fi Direct] receivePairConnectionResponse()");
        }

        // The owner's address and port from the response replace any earlier values.
        partnerIpAddress = wfResponse.ownerIpAddress;
        partnerPort = wfResponse.port;
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("[Wi-Fi Direct] receivePairConnectionResponse receive mPartnerPort=" + partnerPort);
            DebugLog.logDebug("CONN_COMM_RESPONSE() function=" + DebugLog.describeMessageType(connectionInfo.getMode()));
            DebugLog.logDebug("CONN_COMM_RESPONSE() isSender=" + functionManager.isSender(connectionInfo.getMode()));
        }

        /* 接続側の場合、許可通知待ち */
        if (!functionManager.isSender(connectionInfo.getMode())) {
            /* 実行可能通知 */
            SyncPrepareOkEntry sync = new SyncPrepareOkEntry();
            // The side that is not the sender for this mode tells the peer it is ready; the peer
            // gets SYNC_PREPARE_OK and starts the scenario there.
            send(sync);

        } else {

            /** 準備OKフラグの設定 */
            connectionInfo.syncModeWithRealFunction();

            // The sending side starts the scenario directly, after syncing the mode just as the
            // SYNC_PREPARE_OK case does.
            dispatchMode();

        }
    }

    /**
     * Synchronized with isCanceling so that the read loop and the block sender see a single value.
     */
    synchronized void setCanceling(boolean val) {
        canceling = val;
    }

    protected boolean fileExists(File file) {
        // A null file counts as absent, so callers can pass an unset File.
        return (file != null) ? file.exists() : false;
    }

    protected boolean renameFile(File path, File dest) {
        // File.renameTo returns false on failure instead of throwing, which the move methods turn
        // into a null result.
        return path.renameTo(dest);
    }

    /**
     * Resolves both paths canonically and adds a trailing separator to the base, so that "/a/b"
     * does not accept "/a/bc/x" as inside it while "/a/b/c" is accepted.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            // The base directory itself does not count as inside, because the target must be
            // longer than base plus a separator.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside, so the caller rejects it.
            return false;
        }
    }

    /**
     * リクエストメッセージに対し応答系メッセージを返す処理
     *
     * @param result
     * @param message 受信メッセージ
     * @return 処理した場合true
     * @throws java.io.IOException
     */
    boolean dispatchMessage(ReceiveResult result, TransferMessage message) throws IOException {
        // Starts true and becomes false only in the default case, so the caller learns whether any
        // handler took the message.
        boolean handled = true;
        switch (message.getMESSAGE_TYPE()) {
            case CONN_COMM_REQUEST: {
                // Start of the Wi-Fi address exchange on the receiving side: CONN_COMM_WF_START
                // sends the request, the peer answers, and the response leads to the sync step.
                receivePairRequest((CommRequestMessage) message);
                break;
            }
            case CONN_COMM_RESPONSE: {
                // The response sets the partner address and then either sends SYNC_PREPARE_OK or
                // starts the scenario, depending on whether this side sends.
                receivePairResponse((CommResponseMessage) message);
                /** WiFi-Direct用 */
                break;
            }
            case SYNC_PREPARE_OK: {
                /** 準備OKフラグの設定 */
                connectionInfo.syncModeWithRealFunction();
                // The mode is synced before dispatchMode because dispatchMode switches on
                // connectionInfo.getMode().
                dispatchMode();
                break;
            }
            case CONN_REQUEST_PHONE:
            case CONN_RESPONSE_PHONE: {
                handlePhone(message);
                break;
            }
            case CONN_REQUEST_NOTIFY:
            case CONN_RESPONSE_NOTIFY: {
                handleNotify(message);
                break;
            }
            case CONN_REQUEST_INCOME:
            case CONN_RESPONSE_INCOME:
            case CONN_REQUEST2_INCOME:
            case CONN_RESPONS2_INCOME: {
                handleIncome(message);
                break;
            }
            case CONN_REQUEST_ACTVIEW:
            case CONN_RESPONS_ACTVIEW: {
                handleActionView(message);
                break;
            }
            // Opens the Wi-Fi exchange from this side, sending this device's address and listen
            // port as a CommRequestMessage.
            case CONN_COMM_WF_START: {
                resolveMyIpAddress();
                CommRequestMessage entry = new CommRequestMessage(myIpAddress, localPort);
                send(entry);
                break;
            }
            case TETHER_REQ:
            case TETHER_RES: {
                handleTether(message);
                break;
            }
            case WIFIINFO_REQ:
            case WIFIINFO_RES: {
                handleWifiInfo(message);
                break;
            }
            case DEVICEINFO_REQ:
            case DEVICEINFO_RES: {
                handleDeviceInfo(message);
                break;
            }
            case REMOVEPAIR_REQ:
            case REMOVEPAIR_RES: {
                handleRemovePair(message);
                break;
            }
            case SENDSMS_REQ:
            case SENDSMS_RES: {
                handleSms(message);
                break;
            }
            case SEARCHSTART_REQ:
            case SEARCHSTART_RES:
            case SEARCHIND_REQ:
            case SEARCHIND_RES:
            case SEARCHEND_REQ:
            case SEARCHEND_RES: {
                handleSearch(message);
                break;
            }
            case BOOKMARK_REQ:
            case BOOKMARK_RES: {
                handleBookmark(message);
                break;
            }
            // Types not listed here, for example the catalog and content messages, return false so
            // that the caller can handle them in another way.
            default: {
                handled = false;
            }
        }
        return handled;
    }

    /**
     * Sends the next block, or the acknowledgement of one, for a block-split transfer, keeping the
     * writer's file size and transferred size current for progress. It returns false only when the
     * receiving side of an action-view transfer finds too little free space. A null incoming
     * message marks the first block and resets the transferred count to 0.
     */
    public boolean writeSeparate(MessageType sendMsgType, TransferMessage recieveMsgEntry) throws IOException {
        boolean bresult = true;
        int Result = 0;
        boolean needSend = true;
        boolean isFirst = false;
        MessageWriter w = messageWriter;
        if (DebugLog.debugEnabled) {
            DebugLog.logInfo("writeSeparateMessage()"
                    + " sendmsgtype=" + sendMsgType + " recievemessage=" + recieveMsgEntry
                    + " writer.getTransferredSize()=" + w.getTransferredSize() + " unitsize=" + getUnitSize());
        }
        // A null incoming message only happens when the sender starts a transfer, as dispatchMode
        // does for mode 7.
        if (recieveMsgEntry == null) {
            isFirst = true;
            w.setTransferredSize(0);
        }
        switch (sendMsgType) {
            /** 画面表示送受信 */
            case CONN_REQUEST_ACTVIEW: {
                // The peer's acknowledgement carries the offset it has stored, which becomes the
                // next send offset, together with its result code.
                if (recieveMsgEntry != null) {
                    w.setTransferredSize(recieveMsgEntry.getOffset());

                    ActivityResponseMessage resEntry = (ActivityResponseMessage) recieveMsgEntry;
                    Result = resEntry.result;
                }
                // Sending stops on any non-zero result, for example -3 for no free space on the
                // peer, or once the peer marks the last block.
                if (Result != 0 || (recieveMsgEntry != null && recieveMsgEntry.isReachLast())) {
                    /* 送信モード */
                    needSend = false;
                }

                if (needSend) {
                    // The next block starts at the acknowledged offset and holds at most
                    // getUnitSize() bytes, for example 0 to 10240 on Bluetooth, then 10240 onward.
                    ActivityRequestMessage rentry = new ActivityRequestMessage(context, connectionInfo, w.getTransferredSize(), getUnitSize());
                    // While canceling, the block still goes out but is marked -2, which the peer's
                    // handleActionView treats as a cancel.
                    rentry.result = (isCanceling()) ? -2 : 0;
                    if (isFirst) {
                        // Only the first block sets the total size used for progress.
                        w.setFileSize(rentry.transSize);
                    }
                    send(rentry);
                    Result = 0;
                }
                // After a block marked cancel, aborting is set so that readMessage can finish the
                // cancel once the peer answers.
                if (isCanceling()) {
                    reportProgress(7, -2);
                    setAborting(true);
                } else {
                    reportProgress(7, Result);
                }
                break;
            }
            case CONN_RESPONS_ACTVIEW: {
                /* 受信モード */
                ActivityResponseMessage resEntry;

                // On the receiving side the next offset is the received offset plus its block
                // size. For a request message the total size is kept as the file size.
                w.setTransferredSize(recieveMsgEntry.getOffset() + recieveMsgEntry.getBlockSize());
                // Only request messages carry the total size; when the peer sends an
                // acknowledgement, the earlier size is kept.
                if (recieveMsgEntry.getMESSAGE_TYPE() == MessageType.CONN_REQUEST_ACTVIEW) {
                    w.setFileSize(((ActivityRequestMessage) recieveMsgEntry).transSize);
                }
                // The acknowledgement echoes the next offset, for example offset 20480 plus block
                // 10240 gives 30720, and whether the last block arrived.
                resEntry = new ActivityResponseMessage(connectionInfo, w.getTransferredSize(), recieveMsgEntry.isReachLast());

                // The cancel mark is set first and then replaced by -3 if space runs out, so a
                // full disk takes priority over a cancel.
                resEntry.result = (isCanceling()) ? -2 : 0;

                /* 空き容量のチェックを行う */
                if (!FileUtils.hasEnoughFreeSpace()) {
                    // A false return tells handleActionView to pause and report storage full after
                    // this -3 reply has been sent.
                    bresult = false;
                    Result = -3;
                    resEntry.result = Result;
                }

                if (DebugLog.debugEnabled) {
                    DebugLog.logDebug("CONN_RESPONS_ACTVIEW offset=" + resEntry.offset);
                }
                send(resEntry);
                // Progress for action-view transfers is reported under mode 7, with -2 while
                // canceling.
                if (isCanceling()) {
                    reportProgress(7, -2);
                    setAborting(true);
                } else {
                    reportProgress(7, Result);
                }
                break;
            }
            case CONTENT_REQ: {
                ContentMessage rentry = null;
                ContentResponse resEntry;

                // On the sending side of a content transfer the incoming message is always the
                // peer's acknowledgement, so the cast needs CONTENT_RES to have come in.
                resEntry = (ContentResponse) recieveMsgEntry;
                /* 送信モード */
                w.setTransferredSize(resEntry.getOffset() + resEntry.getBlockSize());
                needSend = true;
                // The peer's last-block flag ends the transfer; the progress report below still
                // runs once more.
                if (resEntry.isReachLast()) {
                    needSend = false;
                }

                if (needSend) {
                    // The next request asks for the block after the acknowledged one, keeping the
                    // total size from the response.
                    rentry = new ContentMessage(w.getTransferredSize(), resEntry.getTransSize(), getUnitSize());
                    rentry.result = (isCanceling()) ? -2 : 0;
                    rentry.targetId = resEntry.targetId;
                    rentry.targetItem = resEntry.targetItem;
                    if (DebugLog.debugEnabled) {
                        DebugLog.logDebug("CONTENT_REQ offset=" + rentry.offset + " reqentry.mFileTotalSize=" + rentry.transSize);
                    }
                    send(rentry);
                }
                if (isCanceling()) {
                    reportProgress(18, -2);
                    setAborting(true);
                } else {
                    // When no block was sent, the final progress is reported as result 0.
                    reportProgress(18, (rentry != null) ? rentry.getResult() : 0);
                }
                break;
            }
            case CONTENT_RES: {
                ContentMessage reqEntry;
                ContentResponse resEntry;

                reqEntry = (ContentMessage) recieveMsgEntry;

                // The total size is set on every block; for the first block it is set again from
                // the same message before the count is reset.
                w.setFileSize(reqEntry.transSize);
                // The first block, at offset 0, also looks up the source path for the requested
                // item; later blocks use contentPath as found then, so a transfer must begin at
                // offset 0.
                if (reqEntry.offset == 0) {
                    /* 初回処理 */
                    /* リクエストメッセージからファイルサイズを取得 */
                    w.setFileSize(recieveMsgEntry.getTransSize());
                    /* オフセットリセット */
                    w.setTransferredSize(0);
                    /* ファイル保存場所取得 */
                    contentPath = new EntryStore(context).getPath(reqEntry.targetItem);
                } else {
                    /* 次回処理 */
                    /* リクエストメッセージからオフセットを取得 */
                    w.setTransferredSize(recieveMsgEntry.getOffset());
                }
                /** コンテンツファイルデータの取得 */
                resEntry = new ContentResponse(w.getTransferredSize(), recieveMsgEntry.isReachLast());
                // As with the action-view reply, a cancel marks this reply -2; progress is
                // reported under mode 18 after it is sent.
                resEntry.result = (isCanceling()) ? -2 : 0;
                resEntry.targetId = reqEntry.targetId;
                resEntry.targetItem = reqEntry.targetItem;

                // The reply echoes the total size, so the peer can tell when its offsets reach the
                // end.
                resEntry.transSize = reqEntry.transSize; /* 転送するデータサイズ */

                // Reads up to one unit from contentPath at the current offset into the reply.
                resEntry.encodeSeparateData(contentPath, w.getTransferredSize(), getUnitSize());
                if (DebugLog.debugEnabled) {
                    DebugLog.logDebug("CONTENT_RES offset=" + resEntry.offset + " reqentry.mFileTotalSize=" + reqEntry.transSize);
                }

                send(resEntry);
                if (isCanceling()) {
                    reportProgress(18, -2);
                    setAborting(true);
                } else {
                    reportProgress(18, resEntry.getResult());
                }
                break;
            }
            default: {
                break;
            }
        }
        // True for every case except the low-space branch of CONN_RESPONS_ACTVIEW.
        return bresult;
    }

    public abstract void onAbort();

    /**
     * Ignored until initBuffers has created the writer, so a size set earlier is lost.
     */
    public void setWriterFileSize(int fileSize) {
        if (messageWriter != null)
            messageWriter.setFileSize(fileSize);
    }

    protected void scheduleWait(int millis, int function) {
        // Replaces any pending wait timer, so each call restarts the timeout from millis; the
        // search handlers rely on this to extend the wait after every beacon.
        stopWaitTimer();
        waitTimer = new CmnTimer(this, millis, new WaitTimerTask(this, function));
        waitTimer.start();
    }

    /**
     * wait for readyLock grant.
     */
    public void waitFor(long millis) {
        // Blocks for at most millis until signalReady; an interrupt is printed and the method
        // returns as if it had timed out.
        synchronized (readyLock) {
            try {
                readyLock.wait(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * wait for resumeLock grant.
     */
    public void waitResumeLock(long millis) {
        // Used by handleTether while Wi-Fi is switched; signalResume ends the wait early and
        // otherwise it ends after millis.
        synchronized (resumeLock) {
            try {
                resumeLock.wait(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * set bluetooth socket.
     *
     * @param btSocket set bluetooth socket.
     */
    public void setBluetoothSocket(BluetoothSocket btSocket) {
        // Set under bluetoothLock, the same lock that cleanup and releaseBluetoothSocket hold
        // while closing, so a socket is not replaced halfway through a close.
        synchronized (bluetoothLock) {
            this.bluetoothSocket = btSocket;
        }
    }

    /**
     * send a message, ignoring write errors.
     *
     * @param entry entry of message to send.
     */
    public void sendQuietly(Object entry) {
        // For paths where a failed write must not stop the caller; the IOException is dropped with
        // no log.
        try {
            send(entry);
        } catch (IOException e) {
        }
    }

    /**
     * set wifi socket.
     *
     * @param wfSocket set wifi direct socket.
     */
    public void setSocket(Socket wfSocket) {
        // Guarded by socketLock for the same reason as setBluetoothSocket.
        synchronized (socketLock) {
            this.socket = wfSocket;
        }
    }

    /**
     * Shares this object's monitor with setCanceling and isAborting.
     */
    synchronized void setAborting(boolean newval) {
        aborting = newval;
    }

    /**
     * Cleanup the timers, streams and sockets
     */
    protected void cleanup() {
        try {
            if (DebugLog.debugEnabled) {
                DebugLog.logDebug("cleanup() all socket's close");
            }
            // Timers are stopped first so that no beacon or timeout task fires against streams
            // that are being closed.
            stopWaitTimer();
            stopSendTimer();
            // Each stream is nulled after closing, so readMessage then sees a null stream and ends
            // with the stream-failed path.
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            // Reader and writer buffers are closed but the objects are kept.
            if (messageReader != null) {
                messageReader.closeBuffer();
            }
            if (messageWriter != null) {
                messageWriter.closeOutputBuffer();
            }
            // Sockets are closed under the same locks as their setters and release methods.
            synchronized (bluetoothLock) {
                if (bluetoothSocket != null) {
                    bluetoothSocket.close();
                    bluetoothSocket = null;
                }
            }
            synchronized (socketLock) {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void setFunction(int aFunction) {
        // The function number is kept for later checks and also names the thread, for example the
        // class name followed by "_" and the description of function 7.
        function = aFunction;
        if (DebugLog.debugEnabled) {
            DebugLog.logInfo("set mFunction=" + DebugLog.describeMessageType(function));
        }
        setName(getClass().getSimpleName() + "_" + DebugLog.describeMessageType(function));
    }

    /**
     * Setter for cancelled
     *
     * @param cancelled set cancelled or not
     */
    void setCancelled(boolean cancelled) {
        // handleTether clears this before waiting and signalCancel sets it; package-private so
        // that controllers in this package can set it as well.
        this.cancelled = cancelled;
    }

    abstract void onBegin();

    abstract void onEnd();

    abstract boolean isReady();

    /**
     * @return true once the stream has ended or the thread was stopped.
     */
    public boolean isFinished() {
        // Only onStreamFailed sets aborted here, so this means the stream has ended.
        return aborted;
    }

    public void onStreamFailed() {
        DebugLog.logErrorMessage("onStreamReadFailed() aborted");
        // Also stops every later readMessage call, because its loop tests aborted.
        aborted = true;
    }

    /**
     * データ
     */
    protected BaseTask runTask(TransferMessage entry) {
        // Types other than the four catalog and thumbnail messages get the shared empty task,
        // which still has run() called.
        BaseTask task = EmptyTask.getInstance();
        switch (entry.getMESSAGE_TYPE()) {
            case CATALOG_REQ: {
                task = new CatalogTask(context);
                break;
            }
            case CATALOG_RES: {
                task = new CatalogSyncTask(context, (CATALOG_RESEntry) entry);
                break;
            }
            case THUMB_REQ: {
                task = new MakeThumbnailAction(context, (ThumbReqEntry) entry);
                break;
            }
            case THUMB_RES: {
                task = new ImageSaveTask(context, (ThumbResEntry) entry);
                break;
            }
            default: {
                break;
            }
        }
        // The task runs on this thread, so message reading waits until it finishes; callers read
        // getResult or isFinished afterwards.
        task.run();
        return task;
    }

    /**
     * 通知要求
     */
    protected void handleNotify(TransferMessage entry) throws IOException {
        TransferMessage req;
        MessageType msgType = entry.getMESSAGE_TYPE();
        // A request is acknowledged at once, before the notification data is handed to the
        // controller.
        if (msgType == MessageType.CONN_REQUEST_NOTIFY) {
            req = new NotifyResponseMessage(connectionInfo);
            send(req);
        }
        NotifyItemData data = null;
        /* 通知情報登録 */
        if (entry instanceof NotifyRequestMessage) {
            // Only a NotifyRequestMessage carries notification data; for a response message, data
            // stays null.
            NotifyRequestMessage nfreq = (NotifyRequestMessage) entry;
            data = new NotifyItemData(nfreq);
        }
        // The sender side only learns of completion; the receiving side switches to function 5 and
        // passes the data on.
        if (msgType == MessageType.CONN_RESPONSE_NOTIFY) {
            getController().onNotifySendCompleted(this);
        } else {
            /* 通知画面表示要求 */
            setFunction(5);
            getController().onNotifyRecvCompleted(this, data);
        }
    }

    /**
     * コール要求
     */
    protected void handlePhone(TransferMessage recieveMsgEntry) throws IOException {
        TransferMessage entry;
        MessageType msgType = recieveMsgEntry.getMESSAGE_TYPE();
        if (msgType == MessageType.CONN_REQUEST_PHONE) {
            // The wake-lock broadcast goes out before the reply, so the screen handling starts
            // while the response is sent.
            broadcaster.sendWakeLockUnlock(3);
            entry = new EmptyEntry(MessageType.CONN_RESPONSE_PHONE);
            send(entry);
            // The received message is passed on as a TextProvider, so a CONN_REQUEST_PHONE message
            // needs to implement it.
            setFunction(3);
            getController().onDialRecvCompleted(this, (TextProvider) recieveMsgEntry);
        } else if (msgType == MessageType.CONN_RESPONSE_PHONE) {
            getController().onDialSendCompleted(this);
        }
    }

    /**
     * 着信時リクエスト
     */
    protected void handleIncome(TransferMessage recieveMsgEntry) throws IOException {
        TransferMessage entry;
        MessageType msgType = recieveMsgEntry.getMESSAGE_TYPE();
        // Both incoming-call request forms get the matching response type and then the same
        // callback; the entry is cast to IncomingCall, so both forms need to implement it.
        if (msgType == MessageType.CONN_REQUEST_INCOME) {
            entry = new EmptyEntry(MessageType.CONN_RESPONSE_INCOME);
            send(entry);
            setFunction(4);
            getController().onDialIncomingRecvCompleted(this, (IncomingCall) recieveMsgEntry);
        } else if (msgType == MessageType.CONN_REQUEST2_INCOME) {
            // Replies with the second-form response so that it matches the second-form request.
            entry = new EmptyEntry(MessageType.CONN_RESPONS2_INCOME);
            send(entry);
            setFunction(4);
            getController().onDialIncomingRecvCompleted(this, (IncomingCall) recieveMsgEntry);
        } else if (msgType == MessageType.CONN_RESPONSE_INCOME) {
            getController().onDialIncomingSendCompleted(this);
        } else if (msgType == MessageType.CONN_RESPONS2_INCOME) {
            getController().onDialIncomingSendCompleted(this);
        }
    }

    protected void handleActionView(TransferMessage recieveMsgEntry) throws IOException {
        MessageType msgType = recieveMsgEntry.getMESSAGE_TYPE();
        // キャンセルend・エラーend
        if (recieveMsgEntry.getResult() == -2 || recieveMsgEntry.getResult() == -1) {
            // A result of -2 (cancel) or -1 (error) from either side ends the transfer: progress
            // shows that code, onAbort runs, and before the connection is ready the controller
            // finalizes mode 7.
            DebugLog.logWarning("onActionView() cancel message recieved.");
            reportProgress(7, recieveMsgEntry.getResult());
            onAbort();
            if (!isReady()) {
                getController().finalizeConnection(this, 7);
            }
        } else {
            if (DebugLog.verboseEnabled) {
                DebugLog.logInfo("onActionView() recievemessage=" + recieveMsgEntry + " isReachLast=" + recieveMsgEntry.isReachLast());
            }

            // キャッシュファイルの確認、キャッシュファイルがあった場合
            if (recieveMsgEntry.getOffset() == 0 && isCachedFile(recieveMsgEntry)) {
                // The cast holds because isCachedFile is true only for an ActivityRequestMessage.
                ActivityRequestMessage reqEntry = (ActivityRequestMessage) recieveMsgEntry;
                // CONN_RESPONS_ACTVIEW送信
                TransferMessage entry = new ActivityResponseMessage(connectionInfo, reqEntry.transSize, true);
                // A file of the same size is already stored, so the reply jumps straight to the
                // total size with the last-block flag set and the peer stops sending.
                send(entry);
                // The final false tells the controller the file was not newly received.
                getController().onActionViewRecvCompleted(this, resolveFilePath(reqEntry), reqEntry.mimeType, false);
            } else if (recieveMsgEntry.isReachLast()) {
                String fn = "", mt = "";
                // The last block of a request means this side is the receiver; the last block of a
                // response means the peer has stored everything this side sent.
                if (msgType == MessageType.CONN_REQUEST_ACTVIEW) {
                    setFunction(7);
                    // The ternaries always give the request values, because this branch runs only
                    // for CONN_REQUEST_ACTVIEW.
                    fn = (msgType == MessageType.CONN_REQUEST_ACTVIEW) ? ((ActivityRequestMessage) recieveMsgEntry).fileName : "";
                    mt = (msgType == MessageType.CONN_REQUEST_ACTVIEW) ? ((ActivityRequestMessage) recieveMsgEntry).mimeType : "";
                    // The MIME type chooses both the storage root and whether the saved file is
                    // checked by decoding it.
                    Boolean isImage = MimeTypes.matchesMimeType(mt, MimeTypes.imageMimeTypes);
                    // The cache file is renamed to its final name before the last acknowledgement
                    // is sent, so a failed move is reported to the sender as -1 instead.
                    String path = moveActionViewFile(fn, isImage);
                    if (path != null) {
                        /* 画像の時だけ指定されたファイルパスの画像の場合ファイル破損チェックを行う */
                        if (isImage && BitmapUtils.decodeSampled(path) == null) {
                            /* 画像ファイルの破損 */
                            FileUtils.deleteFile(path);
                            /* エラーレスポンス送信 */
                            ActivityResponseMessage entry = new ActivityResponseMessage(connectionInfo);
                            // The corrupt image is deleted and the sender gets -1; the 1 s sleep
                            // comes before finalizing so that the error is shown first.
                            entry.result = -1;
                            send(entry);
                            FileUtils.sleep(1000); /* 先にエラー表示をするためのタイマー */
                            getController().finalizeConnection(this, 7);
                        } else {
                            /* リネーム成功 */
                            {
                                /* 受信メッセージよりACTVIEW受信OKレスポンス送信する */
                                writeSeparate(MessageType.CONN_RESPONS_ACTVIEW, recieveMsgEntry);
                                // Only after the final acknowledgement is the saved file given to
                                // the media scanner with its MIME type.
                                new MediaScanRequester(context).requestMediaScan(path, mt);
                                getController().onActionViewRecvCompleted(this, path, mt, true);
                            }
                        }
                    } else {
                        /* 送信側へ結果の通知ののためにエラーレスポンス送信 */
                        ActivityResponseMessage entry = new ActivityResponseMessage(connectionInfo);
                        // The same error path as a corrupt image: result -1, a 1 s pause, then
                        // finalize mode 7.
                        entry.result = -1;
                        send(entry);
                        FileUtils.sleep(1000); /* 先にエラー表示をするためのタイマー */
                        getController().finalizeConnection(this, 7);
                    }
                } else {
                    /* 送信最終メッセージ受信 */
                    writeSeparate(MessageType.CONN_REQUEST_ACTVIEW, recieveMsgEntry);
                    // This runs after writeSeparate has seen the last-block flag and sent nothing
                    // more.
                    getController().onActionViewSendCompleted(this);
                }
            } else {
                // A mid-transfer request means this side receives and must acknowledge; otherwise
                // it is the peer's acknowledgement and this side sends the next block.
                if (recieveMsgEntry instanceof ActivityRequestMessage) {
                    // writeSeparate() returns false only when free space ran out (result -3 was
                    // sent). The 1 s pause then comes before onStorageFull.
                    if (!writeSeparate(MessageType.CONN_RESPONS_ACTVIEW, recieveMsgEntry)) {
                        FileUtils.sleep(1000); /* 先にエラー表示をするためのタイマー */
                        getController().onStorageFull(2, this, 7);
                    }
                } else {
                    // The function is set on each acknowledgement so that the thread is named for
                    // mode 7 while sending.
                    setFunction(7);
                    writeSeparate(MessageType.CONN_REQUEST_ACTVIEW, recieveMsgEntry);
                }
            }
        }
    }

    /**
     * キャッシュファイルの確認
     *
     * @return ACTVIEWリクエストメッセージの対象ファイルが既に存在する場合、trueを返します。<br>
     * ファイルが存在しない場合、falseを返します。
     */
    boolean isCachedFile(TransferMessage recieveMsgEntry) {
        // Only action-view requests at offset 0 can hit the cache; every other message returns
        // false.
        if (recieveMsgEntry != null
                && recieveMsgEntry instanceof ActivityRequestMessage) {
            ActivityRequestMessage reqEntry = (ActivityRequestMessage) recieveMsgEntry;
            if (reqEntry.offset == 0) {
                String path = resolveFilePath(reqEntry);
                File file = new File(path);
                String base = Environment.getExternalStorageDirectory()
                        + (MimeTypes.matchesMimeType(reqEntry.mimeType, MimeTypes.imageMimeTypes) ? "/Pictures/passnow" : "/passnow");
                // The file counts as cached only if it lies inside the storage root, exists, and
                // has exactly the announced total size; a partly written file of another size is
                // received again.
                if (isInsideDirectory(new File(base), file) && file.exists() && file.length() == reqEntry.transSize) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 端末情報要求/応答
     */
    protected void handleDeviceInfo(TransferMessage recieveMsgEntry) throws IOException {
        if (DebugLog.verboseEnabled) {
            DebugLog.logInfo("onDeviceInfo() recievemessage=" + recieveMsgEntry);
        }
        /** 端末情報が含まれていない場合は何もしない */
        if (recieveMsgEntry == null || !recieveMsgEntry.isDeviceInfoContained()) {
            // A message that does not report device info is ignored, with no reply and no state
            // change.
            return;
        }
        MessageType msgType = recieveMsgEntry.getMESSAGE_TYPE();

        if (msgType == MessageType.DEVICEINFO_REQ) {
            {
                /* データ取得 */
                DeviceInfoResEntry resEntry;
                // A non-zero result passes a null payload. During a call an empty device
                // info is sent in place of the real one.
                DeviceInfoReqEntry reqEntry = (recieveMsgEntry.getResult() == 0) ? (DeviceInfoReqEntry) recieveMsgEntry : null;
                // This device's own info is built even during a call, but the empty entry below is
                // sent in its place.
                DeviceInfoResEntry myInfo = new DeviceInfoResEntry(app);

                /* 通話中の場合は空の端末情報を返す */
                resEntry = (app.isInCall()) ? new DeviceInfoResEntry(null) : myInfo;

                /* ペア端末情報の保持 */
                app.applyProtocolPayload(reqEntry);

                /* Service→UI送信 */
                broadcaster.sendDeviceInfo(0);

                /* 端末情報送信 */
                send(resEntry);

                /* ペア端末情報取得済みに更新 */
                functionManager.changeFunctionKey(0, 15);
                /* クリアリクエスト */
                functionManager.clearFunction(15);
            }
        } else if (msgType == MessageType.DEVICEINFO_RES) {
            /* 端末情報取得レスポンス */
            {
                DeviceInfoResEntry resEntry;
                // A non-zero result sends null to applyProtocolPayload and reports -1 to the UI.
                resEntry = (recieveMsgEntry.getResult() == 0) ? (DeviceInfoResEntry) recieveMsgEntry : null;
                /* 端末情報設定 */
                app.applyProtocolPayload(resEntry);

                /** Service→UI送信 */
                broadcaster.sendDeviceInfo((resEntry != null) ? 0 : -1);

                /** クリアリクエスト */
                functionManager.clearFunction(15);
            }

        }
    }

    /**
     * Bluetoothソケットを閉じる。
     */
    public void releaseBluetoothSocket() {
        // Closes and nulls the Bluetooth socket under its lock; a close error is logged and the
        // field is left as it was.
        try {
            synchronized (bluetoothLock) {
                if (bluetoothSocket != null) {
                    if (DebugLog.debugEnabled) {
                        DebugLog.logDebug("releaseSocketBT() mBtSocket=" + bluetoothSocket + " close");
                    }
                    bluetoothSocket.close();
                    bluetoothSocket = null;
                }
            }
        } catch (IOException e) {
            DebugLog.logErrorWithThrowable("relaeaseSocketBT() of connect socket failed", e);
        }
    }

    /**
     * テザリングON/OFF
     */
    protected void handleTether(TransferMessage recieveMsgEntry) throws IOException {
        MessageType msgType = recieveMsgEntry.getMESSAGE_TYPE();
        if (msgType == MessageType.TETHER_REQ) {
            final TetherReqEntry reqEntry = (TetherReqEntry) recieveMsgEntry;
            // The requested tethering state decides whether Wi-Fi is switched back on after the
            // change.
            final boolean target = reqEntry.isTetherNewSetting();

            /** テザリング設定中の状態に更新 */
            functionManager.changeFunctionKey(0, 6);
            // Wi-Fi is turned off before tethering is applied; the static flag records this so
            // that it can be turned back on later, and waitResumeLock gives the switch up to 5000
            // ms.
            if (app.isWifiEnabled()) {
                if (DebugLog.debugEnabled) {
                    DebugLog.startTimer("WifiSetting Changing wait");
                }
                app.setWifiEnabled(false);
                wifiSettingChanging = true;
                // Wi-Fi設定中に待機
                waitResumeLock(5000);
                if (DebugLog.debugEnabled) {
                    DebugLog.stopTimer("WifiSetting Changing wait");
                }
            }
            if (DebugLog.debugEnabled)
                DebugLog.startTimer("TetherSetting Changing wait");
            // cancelled is cleared right after the setting is applied so that only a signalCancel
            // during the wait below counts as success; together with the two Wi-Fi waits, this can
            // block for about 15 s.
            app.applyDeviceSetting(target);
            setCancelled(false);

            // テザリング設定中に待機
            waitCancelLock(5 * 1000);
            if (DebugLog.debugEnabled)
                DebugLog.stopTimer("TetherSetting Changing wait");
            /** WIFIが復帰前の場合、復帰する */
            if (!target && wifiSettingChanging) {
                if (DebugLog.debugEnabled)
                    DebugLog.startTimer("WifiSetting Changing wait");
                // Turned back on only when tethering was switched off and this method had turned
                // Wi-Fi off; the flag is cleared so that no other call restores it again.
                app.setWifiEnabled(true);
                wifiSettingChanging = false;
                waitResumeLock(5 * 1000);
                if (DebugLog.debugEnabled)
                    DebugLog.stopTimer("WifiSetting Changing wait");
            }
            /** テザリング設定がタイムアウトした場合 */
            if (!isCancelled()) {
                // The peer gets a fail response and the controller is told the change did not take
                // effect.
                if (DebugLog.verboseEnabled) {
                    DebugLog.logInfo("onTetherChange():Timeout");
                }
                /** テザリングNG応答送信 */
                TetherResEntry resEntry = new TetherResEntry();
                resEntry.setFailResult();
                send(resEntry);
                /** テザリング設定中の状態を解除 */
                getController().onTetherChangeRecvCompleted(this, false);
            } else {
                /** 表示切り替え */
                TetherResEntry resEntry = new TetherResEntry(app.isWifiEnabled(), target, app.getTetherSize());
                // On success the reply reports the current Wi-Fi state, the requested tethering
                // state and the tether size from the application.
                send(resEntry);
                /** テザリング設定中の状態を解除 */
                getController().onTetherChangeRecvCompleted(this, target);
            }
        } else if (msgType == MessageType.TETHER_RES) {
            // A non-zero result sends null to applyProtocolPayload and -1 to the UI, and the
            // sender's wait still ends.
            TetherResEntry resEntry = (recieveMsgEntry.getResult() == 0) ? (TetherResEntry) recieveMsgEntry : null;
            app.applyProtocolPayload(resEntry);
            /** Service→UI送信 */
            broadcaster.sendDeviceInfo((resEntry != null) ? 0 : -1);
            /** テザリング設定中の状態を解除 */
            getController().onTetherChangeSendCompleted(this);
        }
    }

    /**
     * Wi-Fiソケットを閉じる。
     */
    public void releaseSocket() {
        // Closes and nulls the Wi-Fi socket under socketLock; a close error is logged and the
        // field is kept.
        try {
            synchronized (socketLock) {
                if (socket != null) {
                    if (DebugLog.debugEnabled) {
                        DebugLog.logDebug("releaseSocket() mSocket=" + socket + " close");
                    }
                    socket.close();
                    socket = null;
                }
            }
        } catch (IOException e) {
            DebugLog.logErrorWithThrowable("relaeaseSocket() of connect socket failed", e);
        }
    }

    /**
     * WifiDirect接続情報
     */
    protected void handleWifiInfo(TransferMessage recieveMsgEntry) throws IOException {
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onWifiDirectConnectInfo() message.getMESSAGE_TYPE()=" + recieveMsgEntry.getMESSAGE_TYPE());
        }
        TransferMessage entry = null;
        if (recieveMsgEntry.getMESSAGE_TYPE() == MessageType.WIFIINFO_REQ) {
            WifiInfoRequest rreq = (WifiInfoRequest) recieveMsgEntry;
            /* 別スレッドでWiFi-Directに接続する */

            broadcaster.sendWifiGroupEntry(rreq);
            // The Wi-Fi join runs on a separate thread, so the response below is sent without
            // waiting for the join.
            new AdhocConnectRequester(this, context, rreq).start();
            entry = new WifiInfoResponse();
            send(entry);
            // Before the connection is ready, the function state moves to 1001 and is then
            // cleared.
            if (!isReady()) {
                functionManager.changeFunctionKey(0, 1001);
                /** クリアリクエスト */
                functionManager.clearFunction(1001);
            }
        } else if (recieveMsgEntry.getMESSAGE_TYPE() == MessageType.WIFIINFO_RES) {
            // The side that asked for the Wi-Fi info starts the connecting timer once the peer has
            // answered.
            if (!isReady()) {
                functionManager.clearFunction(1001);
                // When not ready, the function is cleared and there is a 1 s pause before
                // startConnectingTimer(). When ready, startConnectingTimer() runs at once.
                FileUtils.sleep(1000);
                getController().startConnectingTimer();
            } else {
                getController().startConnectingTimer();
            }

        }
    }

    /**
     * ペア解除メッセージ処理
     * <p/>
     * <pre>
     * [REMOVEPAIR_REQ][REMOVEPAIR_RES]
     * </pre>
     */
    protected void handleRemovePair(TransferMessage entry) throws IOException {
        MessageType msgType = entry.getMESSAGE_TYPE();
        if (msgType == MessageType.REMOVEPAIR_REQ) {
            // The function state is updated and cleared before the response is sent.
            functionManager.changeFunctionKey(0, 10);
            functionManager.clearFunction(10);
            send(new EmptyEntry(MessageType.REMOVEPAIR_RES));
            // onRemovePairRecvCompleted runs only after the response has been sent and a 1 s pause.
            FileUtils.sleep(1000);
            getController().onRemovePairRecvCompleted(this);
        } else if (msgType == MessageType.REMOVEPAIR_RES) {
            // The requesting side clears function 10 and reports completion once the peer
            // confirms.
            functionManager.clearFunction(10);
            getController().onRemovePairSendCompleted(this);
        }
    }

    /**
     * キャンセル判定.
     */
    synchronized boolean isCanceling() {
        // Read under this object's monitor, the same one setCanceling uses.
        return canceling;
    }

    protected void handleSms(TransferMessage recieveMsgEntry) {
        MessageType msgType = recieveMsgEntry.getMESSAGE_TYPE();
        // SMS sending is left to the controller; this side sends no reply here.
        if (msgType == MessageType.SENDSMS_REQ) {
            SendSmsReqEntry reqEntry = (SendSmsReqEntry) recieveMsgEntry;
            getController().sendSms(this, reqEntry.getPhoneNumber(), reqEntry.getSmsBody());
        } else if (msgType == MessageType.SENDSMS_RES) {
            SendSmsResEntry resEntry = (SendSmsResEntry) recieveMsgEntry;
            // The peer's result code is passed on unchanged.
            getController().onSmsSendCompleted(this, resEntry.phoneNumber, resEntry.mResult);
        }
    }

    /**
     * 通信中断か判定.
     */
    synchronized boolean isAborting() {
        // Read under the same monitor as setAborting.
        return aborting;
    }

    protected void initBuffers() {
        // The sockets must be set before this call, because the buffer size depends on
        // getTransportType: 10240 bytes on Bluetooth and 102400 on Wi-Fi.
        messageReader = new MessageReader(context);
        messageWriter = new MessageWriter(context);
        buffer = new byte[(getTransportType() == 1) ? 10 * 1024 : 100 * 1024];
    }

    protected void handleSearch(TransferMessage recieveMsgEntry)
            throws IOException {
        // Both timers are cancelled on any search message; the cases below schedule the next one
        // as needed.
        stopSendTimer();
        stopWaitTimer();
        TransferMessage entry;
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("onSearch() message.getMESSAGE_TYPE()="
                    + recieveMsgEntry.getMESSAGE_TYPE());
        }
        switch (recieveMsgEntry.getMESSAGE_TYPE()) {
            case SEARCHSTART_REQ: {
                DebugLog.logDebug("[BEACON][RECV] get  start-request.");

                /** 検索中に更新 */
                functionManager.changeFunctionKey(0, 20);
                int searchparam = 0;
                if (recieveMsgEntry instanceof SearchStartReqEntry) {
                    searchparam = ((SearchStartReqEntry) recieveMsgEntry)
                            .getSearchParam();
                }
                // During a call a search start is refused with -1, and the search is finalized
                // after a 1 s pause.
                if (CommandFilter.isCallCommand(20) && app.isInCall()) {
                    SearchStartResEntry resEntry = new SearchStartResEntry(
                            -1, searchparam);
                    send(resEntry);
                    FileUtils.sleep(1000);
                    getController().finalizeCancel(this, 20);
                } else {
                    DebugLog.logDebug("[BEACON][RECV] send start-response.");
                    SearchStartResEntry resEntry = new SearchStartResEntry(0,
                            searchparam);
                    // Accepting the search resets the beacon count and allows 12000 ms for the
                    // first beacon; each beacon received restarts that wait.
                    send(resEntry);
                    beaconCount = 0;
                    DebugLog.logDebug("[BEACON][RECV] beaconcount="
                            + beaconCount + " waittime=12000");
                    scheduleWait(12000, 20);
                    // The launcher and broadcaster are told that the search started on the
                    // receiving side, marked by the false flag.
                    getController().getLauncher().sendCalledPairDevice(0);
                    getController().getBroadcaster().sendSearchStart(0, false);
                }
                break;
            }
            case SEARCHSTART_RES: {
                // The requester waits 10000 ms before its first beacon; a refusal is broadcast as
                // -1 and the search is finalized.
                if (recieveMsgEntry.getResult() == 0) {
                    DebugLog.logDebug("[BEACON][SEND] get  start response.");
                    beaconCount = 0;
                    DebugLog.logDebug("[BEACON][SEND] beaconcount="
                            + beaconCount + " delaytime=10000");
                    entry = new EmptyEntry(MessageType.SEARCHIND_REQ);
                    scheduleSend(10000, 20,
                            entry);
                    getController().getBroadcaster().sendSearchStart(0,  true);
                } else {
                    getController().getBroadcaster().sendSearchStart( -1,  true);
                    getController().finalizeCancel(this, 20);
                }
                break;
            }
            case SEARCHIND_REQ: {
                DebugLog.logDebug("[BEACON][RECV] get  beacon-request.  beaconcount="
                        + beaconCount);
                // Each beacon is answered and the count goes up; if no beacon follows within 12000
                // ms the wait timer fires.
                entry = new EmptyEntry(MessageType.SEARCHIND_RES);
                send(entry);
                DebugLog.logDebug("[BEACON][RECV] beaconcount countup");
                beaconCount++;
                DebugLog.logDebug("[BEACON][RECV] beaconcount=" + beaconCount
                        + " waittime=12000");
                scheduleWait(12000, 20);
                break;
            }
            case SEARCHIND_RES: {
                DebugLog.logDebug("[BEACON][SEND] get  beacon-response. beaconcount="
                        + beaconCount);
                // The count is reset to 0 at the start response and rises by one for each response
                // below 5, so the sixth beacon response sends the end request; its answer is given
                // 5000 ms.
                if (beaconCount >= 5) {
                    entry = new EmptyEntry(MessageType.SEARCHEND_REQ);
                    send(entry);
                    DebugLog.logDebug("[BEACON][SEND] beaconcount=6 waittime=5000");
                    scheduleWait(5000, 20);
                } else {
                    DebugLog.logDebug("[BEACON][SEND] beaconcount countup");
                    beaconCount++;
                    DebugLog.logDebug("[BEACON][SEND] beaconcount="
                            + beaconCount + " delaytime=10000");
                    entry = new EmptyEntry(MessageType.SEARCHIND_REQ);
                    scheduleSend(10000, 20, entry);
                }
                break;
            }
            case SEARCHEND_REQ: {
                entry = new EmptyEntry(MessageType.SEARCHEND_RES);
                send(entry);
                // The receiver answers the end, reports search end with result 0, and broadcasts
                // the end action only while the app shows the paired-device screen in the
                // foreground.
                getController().onSearchEndRecvCompleted(this, 20, 0);
                /* 検索終了をブロードキャストで通知する */
                if (app.isCalledPairDeviceShowForeground()) {

                    // An intent with only an action and no extras or target, sent through the
                    // context.
                    Intent intent = new Intent();
                    intent.setAction("jp.co.welrirel.android.passnow.ACTION_SEARCH_END");
                    context.sendBroadcast(intent);
                }
                DebugLog.logDebug("[BEACON] end");
                break;
            }
            case SEARCHEND_RES: {
                DebugLog.logDebug("[BEACON] end");
                // Ends the requester's search after the peer confirms.
                getController().onSearchEndSendCompleted(this, 20, 0);
                break;
            }
            default: {
                break;
            }
        }
    }

    protected void handleBookmark(TransferMessage message) throws IOException {
        TransferMessage entry;
        MessageType msgType = message.getMESSAGE_TYPE();
        if (msgType == MessageType.BOOKMARK_REQ) {
            int result = 0;
            String url = null;
            // A request without bookmark support gets no reply here and is reported to the
            // controller as result -1 with a null url.
            if (message.isBookmarkSupported()) {
                boolean incall = app.isInCall();
                boolean earpieceOn = app.isEarpieceOn();
                // The url is used only when there is no call and isEarpieceOn() is false.
                // Otherwise the result is -1.
                if (!incall && !earpieceOn) {
                    url = ((UrlProvider) message).getUrl();

                    /** スリープ解除要求を送信 */
                    if (!app.isKeyguardLocked()) {
                        broadcaster.sendWakeLockUnlock(21);
                    }
                } else {
                    result = -1;
                }
                // A reply is sent even when refused; in that case its url is null.
                entry = new BOOKMARK_RESEntry(url);
                send(entry);
                // The function is set to 21 only when a reply was sent.
                setFunction(21);
            } else {
                result = -1;
            }
            getController().onBookmarkRecvCompleted(this, url, 21, result);

        } else if (msgType == MessageType.BOOKMARK_RES) {
            // The peer's result is passed through as it is.
            getController().onBookmarkSendCompleted(this, 21, message.getResult());
        }
    }

    /**
     * Starts the scenario for the current mode by sending its first message, and is called once
     * the mode has been synced. Mode 7 starts the block transfer and mode 20 also arms a 5000 ms
     * wait for the start response; any mode not listed sends the same device-info message as mode
     * 2.
     */
    protected void dispatchMode() throws IOException {
        /** 接続モードにより処理を切り替え */
        switch (connectionInfo.getMode()) {
            case 2: {
                /** 端末情報送信 */
                CommSendInfoMessage entry = new CommSendInfoMessage(app, connectionInfo, getController().isOwner());
                send(entry);
                break;
            }
            case 3: {
                /* シナリオ開始 */
                send(new PhoneRequestMessage(connectionInfo));
                break;
            }
            case 4: {
                /* シナリオ開始 */
                if(app.getPairProtocolVersion() == 1 || app.getPairDeviceName().equals("SHF31")) {
                    // The first form of the incoming-call request goes to peers with protocol
                    // version 1 or one named device; all others get the second form.
                    send(new IncomeRequestMessage(connectionInfo));
                }
                else{
                    send(new CONN_REQUEST2_INCOMEEntry(connectionInfo));
                }
                break;
            }
            case 5: {
                /* 通知要求 */
                send(new NotifyRequestMessage(connectionInfo));
                break;
            }
            case 6: {
                /* テザリングON/OFFリクエスト */
                send(new TetherReqEntry(connectionInfo));
                break;
            }
            // Mode 7 has no single message; writeSeparate with null resets the counters and sends
            // the first block.
            case 7: {
                /* 送信開始 */
                writeSeparate(MessageType.CONN_REQUEST_ACTVIEW, null);
                break;
            }
            case 10: {
                /* ペア解除リクエスト */
                send(new EmptyEntry(MessageType.REMOVEPAIR_REQ));
                break;
            }
            case 12:
            case 13: {
                send(new ConnectRequest());
                break;
            }
            case 15: {
                /* 端末情報リクエスト */
                send(new DeviceInfoReqEntry(app));
                break;
            }
            case 19: {
                /* SMS送信リクエスト */
                send(new SendSmsReqEntry(connectionInfo));
                break;
            }
            case 20: {
                /** 探すモードの場合 */
                SearchStartReqEntry entry = new SearchStartReqEntry(connectionInfo);
                send(entry);
                DebugLog.logDebug("[BEACON][SEND] send start-request. waittime=5000");
                // If no start response arrives within 5000 ms, the wait timer fires for function
                // 20.
                scheduleWait(5000, 20);
                break;
            }
            case 21: {
                /* Bookmark リクエスト */
                send(new BOOKMARK_REQEntry(connectionInfo));
                break;
            }
            case 1000: {
                /* 送信開始 */
                send(new SendCommSendInfoEntry(app, connectionInfo));
                break;
            }
            case 1001: {
                /** Wi-Fi 情報送信 */
                resolveMyIpAddress();
                WifiInfoRequest entry = new WifiInfoRequest(connectionInfo, myIpAddress);
                send(entry);
                break;
            }
            case 1005: {
                /* WIFIQUITリクエスト */
                send(new EmptyEntry(MessageType.WIFIQUIT_REQ));
                break;
            }
            // Any mode not listed above falls back to the mode-2 device info.
            default:
                send(new CommSendInfoMessage(app, connectionInfo, getController().isOwner()));
        }
    }

    /**
     * CATALOG_REQ/CATALOG_RESを受信した
     */
    protected void handleCatalog(TransferMessage recieveMsgEntry)
            throws IOException {
        BaseTask task;
        MessageType msgType = recieveMsgEntry.getMESSAGE_TYPE();
        // Media sync runs before the catalog task so that the catalog sent back reflects the
        // synced library.
        if (msgType == MessageType.CATALOG_REQ) {
            /** メディアライブラリ同期 */
            runMediaSync();
        }
        // The task runs on this thread; for a request its result is sent, and for a response only
        // success (0) or failure (-1) goes to the UI.
        task = runTask(recieveMsgEntry);
        /* 送受信メソッドに応じて処理を分岐する */
        if (msgType == MessageType.CATALOG_REQ) {
            /* 送信側 */
            send(task.getResult());
        } else if (msgType == MessageType.CATALOG_RES) {
            /* 受信側 */
            getController().getBroadcaster()
                    .sendCatalog( (task.isFinished()) ? 0 : -1);
        }
    }

    public int getUnitSize() {
        // On Bluetooth the block size follows the writer's buffer, or 10240 before initBuffers; on
        // Wi-Fi it is always 102400.
        return (getTransportType() == 1) ?
                ((messageWriter != null) ? messageWriter.getBufferSize() : 10240) : 100 * 1024;
    }

    public boolean isCancelRequested() {
        // Cancel detection is just the controller's isCanceled() state.
        return getController().isCanceled();
    }

    /**
     * メディア同期を実行する。
     */
    protected void runMediaSync() {
        // Runs on the calling thread, so catalog handling waits for it.
        MediaSyncAction act = new MediaSyncAction(context);
        act.run();
    }

    protected Date currentDate() {
        // Overridable source of the time used in clash-renamed file names.
        return new Date();
    }

    protected void resolveMyIpAddress() {
        if (DebugLog.verboseEnabled) {
            DebugLog.logInfo("Wifi getMyIpAddress() ");
        }
        try {
            // Walks every interface and address in order and keeps the first non-loopback IPv4
            // address whose text fully matches the pattern.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                final NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements(); ) {
                    final InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        // only ipv4
                        if (inetAddress instanceof Inet4Address) {
                            String ipAddress = inetAddress.getHostAddress();
                            if (DebugLog.verboseEnabled) {
                                DebugLog.logInfo("Wifi getMyIpAddress() candidate:" + ipAddress);
                            }
                            // 192.168.49.1 or 192.168.49.xx
                            if (ipAddress.matches("192.168.49.*")) {
                                // The first match wins and ends the search; if none matches,
                                // myIpAddress keeps its earlier value, which is null after
                                // construction.
                                this.myIpAddress = ipAddress;
                                if (DebugLog.verboseEnabled) {
                                    DebugLog.logInfo("Wifi getMyIpAddress() mMyIpAddress:" + this.myIpAddress);
                                }
                                return;
                            }
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            // A failure to list interfaces is printed and leaves myIpAddress unchanged.
            ex.printStackTrace();
        }
    }

    public void signalCancel() {
        // Sets cancelled while holding the monitor that handleTether waits on; because cancelled
        // is set before the waiter can wake, it sees true after waitCancelLock returns.
        synchronized (cancelLock) {
            cancelLock.notifyAll();
            setCancelled(true);
        }
    }

    public void signalResume() {
        // Ends a waitResumeLock wait early; a call made while nobody waits is lost.
        synchronized (resumeLock) {
            resumeLock.notifyAll();
        }
    }
}
