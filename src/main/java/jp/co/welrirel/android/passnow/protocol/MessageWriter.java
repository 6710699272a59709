/*
 * Serialises a TransferMessage into one frame and writes it to an output stream. encode turns the
 * message into JSON with the inherited gson unless its type maps to EmptyEntry, and pulls any
 * binary body out through BinaryContent. It then lays out a text header with two zero-padded
 * 20-digit sizes, the type key and the JSON, followed by the raw body and the terminator.
 * sendMessage wraps encode and records the message it sent, and one outputBuffer is reset and
 * reused on every encode call.
 */
package jp.co.welrirel.android.passnow.protocol;

import android.content.Context;
import android.os.StrictMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Locale;

import jp.co.welrirel.android.passnow.protocol.entry.EmptyEntry;
import jp.co.welrirel.android.passnow.util.DebugLog;

/**
 * メッセージを輸送形式にエンコードして出力するクラス。<br>
 *
 * encode でエントリーの輸送が可能な byte[] 形式の出力が得られる。<br>
 *
 * <br>
 *
 */
public class MessageWriter extends MessageCodec {

    /** 出力バッファ.<br> */
    ByteArrayOutputStream outputBuffer;

    /** 最後に送信したメッセージ.<br> */
    TransferMessage lastMessage;

    /**
     * コンストラクタ.<br>
     *
     * @param context アプリケーションコンテキスト
     */
    public MessageWriter(Context context) {
        super(context);
    }

    /** sendMessage.<br>
     *
     * メッセージをエンコードして出力ストリームへ書き込む.<br>
     *
     * @param context   アクティビティコンテキスト
     * @param connectedOut 出力ストリーム
     * @param message   エントリーオブジェクト
     * @throws IOException 書き込み失敗
     * @return  常にtrue
     */
    public boolean sendMessage(Context context, OutputStream connectedOut, Object message) throws IOException {
        // The cast throws ClassCastException for objects that are not TransferMessage.
        TransferMessage msg = (TransferMessage)message;
        byte[] encoded = encode(msg);

        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("MessageWriter.sendMessage()        send " + msg.getMESSAGE_TYPE());
        }
        if (DebugLog.debugEnabled && msg.getMESSAGE_TYPE() == MessageType.UNKNOWN) {
            DebugLog.logErrorMessage("MessageWriter.sendMessage() dump " + Arrays.toString(encoded));
        }
        // If encode returned null nothing is written, yet lastMessage is still updated and true
        // returned.
        if (encoded != null && connectedOut != null) {
            // 出力用データと出力先がある時だけ書き込む
            connectedOut.write(encoded);
        }
        lastMessage = msg;
        return true;
    }

    /**
     * encode.<br>
     *
     * エントリー情報をバイナリにて、送信するデータの内容生成まで行う<br>
     *
     * @param msg   エントリーオブジェクト
     * @return エントリーを輸送形式に変換したバイト配列
     */
    public byte[] encode(TransferMessage msg) {
        String entry = "";
        byte [] content = null;

        MessageType type = msg.getMESSAGE_TYPE();
        String key = getKey(type);

        Class<?> entryClass = getEntryClass(type);
        byte[] returnvalue = null;


        try {
            if ( entryClass != EmptyEntry.class )
            {
                // エントリーあり
                if( msg.isRealContentTransferdSupported() )
                {
                    // Messages whose isRealContentTransferdSupported returns true must implement
                    // BinaryContent or this cast fails; release() runs before gson serialises msg,
                    // so the JSON reflects the object after release.
                    BinaryContent binary = (BinaryContent)msg;
                    // バイナリで入っている.
                    content = binary.getContent();
                    binary.release();
                }
                entry = gson.toJson(msg,msg.getClass());

            } else {
                // エントリーなし
                entry = "";
            }

            if (outputBuffer == null) {
                outputBuffer = new ByteArrayOutputStream(1024 * 1024);
            } else {
                outputBuffer.reset();
            }
            int contentsize = 0;
            if (null != content) {
                contentsize = content.length;
            }
            // Sizes are UTF-8 byte counts; %020d pads them to 20 digits, so an entry of 42 bytes
            // gives 00000000000000000042 and the header prefix keeps a fixed width.
            int entrysize = entry.getBytes("UTF-8").length;
            String head = String.format(Locale.JAPAN,"MESSAGE_HEAD_IDNTFR_:MESSAGE_HEAD_SIZE___:%020d:CONTENT_AREA_SIZE___:%020d:%s:%s:", entrysize, contentsize, key, entry);
            outputBuffer.write(head.getBytes("UTF-8"));
            if (null != content) {
                outputBuffer.write(content);
            } else {
                outputBuffer.write("".getBytes("UTF-8"));
            }
            outputBuffer.write(MESSAGE_DATA_TERM_WITH_COLON_REGEX.getBytes("UTF-8"));

            // toByteArray returns a copy, so later resets of outputBuffer leave the returned array
            // unchanged.
            returnvalue = outputBuffer.toByteArray();
        } catch (UnsupportedEncodingException e) {
            // 変換できない場合はnullを返す
        } catch (IOException e) {
            e.printStackTrace();
        }

        return returnvalue;

    }

    /** スレッドポリシーを全て許可に設定する.<br>
     *
     */
    public void permitAllPolicy()  {
        // Applies only to the calling thread, lifting StrictMode checks such as network access on
        // the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /** outputBufferをクローズします.<br>
     *  
     */
    public void closeOutputBuffer() {
        try {
            if (outputBuffer != null) {
                // Closing a ByteArrayOutputStream has no effect, and the field is kept, so encode
                // can still reuse it.
                outputBuffer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
