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
    ByteArrayOutputStream buffer2;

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
        TransferMessage msg = (TransferMessage)message;
        byte[] mOutput = encode(msg);

        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("MessageWriter.sendMessage()        send " + msg.getMESSAGE_TYPE());
        }
        if (DebugLog.debugEnabled && msg.getMESSAGE_TYPE() == MessageType.UNKNOWN) {
            DebugLog.logErrorMessage("MessageWriter.sendMessage() dump " + Arrays.toString(mOutput));
        }
        if (mOutput != null && connectedOut != null) {
            // 出力用データと出力先がある時だけ書き込む
            connectedOut.write(mOutput);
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
        byte [] stringContent = null;

        MessageType type = msg.getMESSAGE_TYPE();
        String key = getKey(type);

        Class<?> formkey = getEntryClass(type);
        byte[] returnvalue = null;


        try {
            if ( formkey != EmptyEntry.class )
            {
                // エントリーあり
                if( msg.isRealContentTransferdSupported() )
                {
                    BinaryContent tmp = (BinaryContent)msg;
                    // バイナリで入っている.
                    stringContent = tmp.getContent();
                    tmp.release();
                }
                entry = gson.toJson(msg,msg.getClass());

            } else {
                // エントリーなし
                entry = "";
            }

            if (buffer2 == null) {
                buffer2 = new ByteArrayOutputStream(1024 * 1024);
            } else {
                buffer2.reset();
            }
            int totalsize = 0;
            if (null != stringContent) {
                totalsize = stringContent.length;
            }
            int entrysize = entry.getBytes("UTF-8").length;
            String head = String.format(Locale.JAPAN,"MESSAGE_HEAD_IDNTFR_:MESSAGE_HEAD_SIZE___:%020d:CONTENT_AREA_SIZE___:%020d:%s:%s:", entrysize, totalsize, key, entry);
            buffer2.write(head.getBytes("UTF-8"));
            if (null != stringContent) {
                buffer2.write(stringContent);
            } else {
                buffer2.write("".getBytes("UTF-8"));
            }
            buffer2.write(":MESSAGE_DATA_TERM___".getBytes("UTF-8"));

            returnvalue = buffer2.toByteArray();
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
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /** buffer2をクローズします.<br>
     *  
     */
    public void closeBuffer2() {
        try {
            if (buffer2 != null) {
                buffer2.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
