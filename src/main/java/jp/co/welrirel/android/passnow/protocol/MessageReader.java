/*
 * Reassembles framed messages from a byte stream that may arrive in arbitrary chunks, turning each
 * complete frame into a TransferMessage queued for nextMessage. analyzeReceiveData appends each
 * chunk to the inherited buffer and waits until a fixed-length header window is present. It then
 * realigns on the header marker, reads the type and size from that window, and waits for header
 * plus body plus terminator before parsing; bytes past the frame are fed back through the same
 * method. The fields headerPending, currentType and currentSize carry this state between calls,
 * and reset, closeBuffer and dispose return it to the waiting-for-header state.
 */
package jp.co.welrirel.android.passnow.protocol;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import jp.co.welrirel.android.passnow.protocol.entry.ActivityRequestMessage;
import jp.co.welrirel.android.passnow.protocol.entry.ContentResponse;
import jp.co.welrirel.android.passnow.util.DebugLog;
import jp.co.welrirel.android.passnow.util.FileUtils;
import jp.co.welrirel.android.passnow.util.MimeTypes;

/**
 * 受信データを解析してメッセージを取り出すクラス。<br>
 *
 * analyzeReceiveData()で解析し、nextMessage()で解析した結果を取得する。<br>
 *
 * <br>
 *
 */
public class MessageReader extends MessageCodec {


    /**
     * エントリーを解釈した結果を保持するリスト。<br>
     * nextMessage()を使用して、エントリー単位で取得する。<br>
     */
    ArrayList<TransferMessage> pendingMessages = new ArrayList<TransferMessage>();


    /**
     * 次に取込み開始するデータがヘッダー内容受信中ならtrue/本体処理中ならfalseを示すフラグ。<br>
     */
    boolean headerPending = true;

    /**
     * メッセージタイプ. <br>
     *
     * 解析前は、UNKNOWN<br>
     *
     */
    MessageType currentType = MessageType.UNKNOWN;

    /** 現在の内部コンテンツ領域サイズ. */
    int currentSize = 0;

    /**
     * コンストラクタ.<br>
     *
     * @param context アプリケーションコンテキスト
     */
    public MessageReader(Context context) {
        super(context);
        // reset tolerates a null buffer, which analyzeReceiveData creates lazily on first use.
        reset();
    }


    /**
     * 通信でのレシーブデータを解析する。
     *
     * @param recvdata レシーブデータ
     * @param length   このデータのサイズ
     * @return 解析結果
     * @throws IOException  読み取り失敗
     *
     */
    public ReceiveResult analyzeReceiveData(byte[] recvdata,int length) throws IOException {
        String stringTodecode = "";
        String tempstring = "";
        int headerIndex = -1;
        int entrysize = -1;
        MessageType msgtype = MessageType.UNKNOWN;
        ReceiveResult result = ReceiveResult.OK;

        // Created on first use and again after closeBuffer sets it to null; 2 MB is only the
        // initial capacity, since ByteArrayOutputStream grows as needed.
        if (buffer == null) {
            buffer = new ByteArrayOutputStream(2*1024*1024);
        }

        if (headerPending) {
            buffer.write(recvdata, 0, length);

            // Until fullHeaderLength bytes have accumulated the header cannot be read, so the
            // chunk stays buffered and the caller has to feed more data.
            if (buffer.size() < fullHeaderLength) {
                return ReceiveResult.MORE_RECIEVE;
            }

            byte btemp[] = buffer.toByteArray();
            // Only the first fullHeaderLength bytes are decoded, and the marker, type and size are
            // all looked for inside this window.
            tempstring = new String(Arrays.copyOfRange(btemp, 0, fullHeaderLength), "UTF-8");

            headerIndex = findHeaderIndex(tempstring);
            // Without a marker the bytes stay buffered and more data is requested; later chunks
            // are appended, but the window examined is still the first fullHeaderLength bytes.
            if (headerIndex < 0) {
                // "MESSAGE_HEAD_IDNTFR_:"が見つからなかった。
                return ReceiveResult.MORE_RECIEVE;
            }
            if (headerIndex > 0) {
                // "MESSAGE_HEAD_IDNTFR_:"が最初にない。
                DebugLog.logWarning("analyzeRecieveData() forgets before " + headerIndex + " data");
                // "MESSAGE_HEAD_IDNTFR_:"から最後までを切り出す
                tempstring = tempstring.substring(headerIndex);
                // いったんbufferをクリアして、最初から書き込み直す
                buffer.reset();
                stringTodecode = tempstring;
                byte[] b = FileUtils.getUtf8Bytes(stringTodecode);
                buffer.write(b);
                // The bytes received after the window follow it, and the header is read again from the marker.
                buffer.write(btemp, fullHeaderLength, btemp.length - fullHeaderLength);
                // Calling itself with length 0 appends nothing and re-runs the header check on the
                // realigned buffer; for example, a marker at index 5 of the window means the first
                // 5 characters are dropped and the header is read from there.
                return this.analyzeReceiveData(btemp, 0);
            }

            // entrysizeとキーの取込み ヘッダー情報からレシーブデータのサイズをココで決定する
            msgtype = this.getTypeOf(tempstring);
            entrysize = this.getTotalSize(tempstring);

            // The upper bound keeps fullHeaderLength + entrysize + 1 + terminator length, summed
            // as an int below, from overflowing; a negative size or an unrecognised type fails the
            // frame, leaving the buffer and state as they were.
            if (entrysize < 0
                    || entrysize > Integer.MAX_VALUE - (fullHeaderLength + 1 + (MESSAGE_DATA_TERM_WITH_COLON_REGEX.getBytes("UTF-8").length))
                    || msgtype == MessageType.UNKNOWN) {
                DebugLog.logErrorMessage("analyzeRecieveData() failed. entrysize=" + entrysize + " msgtype=" + msgtype);
                result = ReceiveResult.NG;
                return result;
            }

            // From here the header counts as consumed, so later calls skip straight to appending
            // and the completeness check using the size kept in currentSize.
            currentType = msgtype;
            currentSize = entrysize;
            headerPending = false;

        } else {
            buffer.write(recvdata, 0, length);
        }

        // A frame is complete at fullHeaderLength + currentSize + 1 + terminator bytes; for
        // example, with a 100-byte header window, a size of 50 and a 10-byte terminator, 161 bytes
        // must be buffered before parsing.
        if ( buffer.size() < fullHeaderLength + currentSize + 1 + (MESSAGE_DATA_TERM_WITH_COLON_REGEX.getBytes("UTF-8").length) ) {
            // ヘッダー、本体、終端文字列の合計に満たない時は続きのデータを受信する
            return ReceiveResult.MORE_RECIEVE;
        } else {
            // 必要なデータが揃っている時は解析し、余った分は次のデータとして扱う
            byte[] received = buffer.toByteArray();
            byte[] nextdata = null;
            boolean hasnextdata = false;
            try {
                String checknext = "";

                if (DebugLog.debugEnabled) {
                    DebugLog.logDebug("mOutput.size()=" + buffer.size() + " tempstring.length()=" + currentSize + "148");
                }
                // Anything past that length belongs to the next frame, so it is copied out and the
                // buffer is cut back to exactly one frame before parseMessage sees it.
                if (buffer.size() - ( fullHeaderLength + currentSize + 1 + (MESSAGE_DATA_TERM_WITH_COLON_REGEX.getBytes("UTF-8").length)  ) > 0) {
                    // 終端以降に余っているデータがある時

                    nextdata = Arrays.copyOfRange(received,
                            fullHeaderLength + currentSize + 1 + (MESSAGE_DATA_TERM_WITH_COLON_REGEX.getBytes("UTF-8").length),
                            received.length);
                    checknext = new String(nextdata, "UTF-8");
                    checknext = checknext.trim();
                    // Leftovers that are only whitespace after trimming are dropped instead of
                    // being treated as another frame.
                    if (!checknext.isEmpty()) {
                        hasnextdata = true;
                        if (DebugLog.debugEnabled) {
                            DebugLog.logDebug("nextdata.length=" + nextdata.length);
                        }
                    }

                    buffer.reset();
                    buffer.write(received, 0, fullHeaderLength + currentSize + 1 + (MESSAGE_DATA_TERM_WITH_COLON_REGEX.getBytes("UTF-8").length));
                    received = buffer.toByteArray();
                }
                // A null result is reported as NG, but the finally block still clears the buffer
                // and, if a following frame was found, its result replaces NG.
                TransferMessage msg = parseMessage(buffer, received);
                if (msg == null) {
                    DebugLog.logErrorMessage("analyzeRecieveData() failed. making CTPMessage value="+getCompletedString(buffer,true));
                    result = ReceiveResult.NG;
                    return result;
                } else {

                    // pendingMessageに、分解したオブジェクトを追加
                    pendingMessages.add(msg);

                    /**
                     * データが分かれている場合は、一時ファイルへ書き込み.<br>
                     */
                    if (msg.isSeparateDelivary() && msg.isTemporaryFileNeededRead()) {
                        // Only split deliveries that ask for a temporary file have their chunk
                        // written to the cache file, after the message is already queued.
                        saveAttachment(msg);
                    }

                }
                if (DebugLog.debugEnabled) {
                    DebugLog.logDebug("MessageReader.analyzeRecieveData() get  "+msg.getMESSAGE_TYPE());
                }

                // State goes back to header-waiting so the next frame's header is read afresh.
                headerPending = true;
                msgtype = MessageType.UNKNOWN;
                entrysize = 0;

                currentType = msgtype;
                currentSize = entrysize;
                result = ReceiveResult.OK;

                return result;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The finally block runs on every exit from the try, so the buffer is emptied
                // after each parsed frame or parse failure.
                if (buffer != null) {
                    buffer.reset();
                }
                // A return inside finally replaces whatever the try returned, so with leftover
                // data the caller sees only the result for the last frame in the chunk, while
                // every parsed frame stays queued.
                if (hasnextdata) {
                    // 続きが見つかったなら続行（再帰呼び出し）し、その結果を返す
                    headerPending = true;
                    msgtype = MessageType.UNKNOWN;
                    entrysize = 0;
                    currentType = msgtype;
                    currentSize = entrysize;
                    result = this.analyzeReceiveData(nextdata,(null != nextdata ? nextdata.length : 0));
                    return result;
                }
            }
        }
        // Reached only when an IOException was caught and no following data was found, so the
        // caller gets null rather than a ReceiveResult.
        return null;
    }

    /**
     * 分割配信されたデータを一時ファイルへ保存する<br>
     *
     * @param attachment  添付ファイル
     */
    public void saveAttachment(Object attachment)
    {
        // Stays true for ContentResponse, so only ActivityRequestMessage is checked against the
        // image MIME types.
        boolean matchesAllowedMime = true;
        boolean append = false;
        byte[] data = null;

        if(attachment instanceof ActivityRequestMessage)
        {
            ActivityRequestMessage msg = (ActivityRequestMessage)attachment;
            data = msg.contents;
            // An offset of 0 marks the first chunk, which opens the cache file fresh; later chunks
            // are appended to it.
            append = msg.offset != 0;
            matchesAllowedMime = MimeTypes.matchesMimeType(msg.mimeType , MimeTypes.imageMimeTypes);
        }

        if(attachment instanceof ContentResponse)
        {
            ContentResponse msg = (ContentResponse)attachment;
            data = msg.contents;
            append = msg.offset != 0;
        }

        // Objects of any other type leave data null and nothing is written; write failures are
        // only printed, not reported to the caller.
        if (data != null) {
            FileOutputStream out = null;
            try {
                out = openCacheStream(append, matchesAllowedMime);
                out.write(data);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }



    /**
     * 再解析のために、リセットします.<br>
     */
    public void reset(){
        pendingMessages.clear();
        headerPending = true;
        currentType = MessageType.UNKNOWN;
        currentSize = 0;
        if (buffer != null) {
            buffer.reset();
        }
    }

    /**
     * 受信中のメッセージが無ければ、リセットします.<br>
     */
    public void resetIfUnknown(){
        // A frame whose header has been read is kept, but bytes still short of a header are
        // discarded together with any queued messages.
        if (currentType == MessageType.UNKNOWN) {
            reset();
        }
    }

    /**
     * ストリームを閉じます.<br>
     */
    public void closeBuffer() {
        pendingMessages.clear();
        headerPending = true;
        currentType = MessageType.UNKNOWN;
        currentSize = 0;
        try {
            if (buffer != null) {
                buffer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Dropping the reference makes the next analyzeReceiveData call allocate a new buffer.
        buffer = null;
    }

    /**
     * 解放処理.<br>
     */
    public void dispose(){
        reset();
        closeBuffer();
        deleteCacheFiles();
    }

    /**
     * 次のメッセージ情報を取り出す。<br>
     *
     * 取り出したメッセージはリストから削除する。<br>
     * 戻り値がnullなら、エントリーは受け取れなかった。<br>
     *
     * @return エントリークラスのオブジェクト<br>
     */
    public Object nextMessage() {

        Object returnvalue = null;

        // Messages come out in the order they were parsed, and null means the queue is empty.
        if (pendingMessages.size() != 0) {
            returnvalue = pendingMessages.get(0);
            pendingMessages.remove(0);
        }

        return returnvalue;

    }

    /**
     * 受信中のメッセージがあればtrue/クリア後や未受信時はfalseを返す。<br>
     *
     * @return  受信中のメッセージがあればtrue/クリア後や未受信時はfalse
     */
    public boolean isMessageReceiving(){
        // True between accepting a header and parsing its frame; false while bytes short of a
        // header are still buffered.
        return (currentType != MessageType.UNKNOWN);
    }

    /**
     * メッセージを保持しているなら true を返す。<br>
     *
     * @return  true=メッセージあり/false=メッセージなし
     */
    public boolean hasMessages()
    {
        return (pendingMessages.size()>0);
    }

}
