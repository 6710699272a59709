/*
 * Carries content back as Base64 text with its target id, item name, offset and sizes, and decodes
 * that text back into bytes. setData fills a whole response from raw bytes, while
 * setEncodedContent alone sets the encoded payload and size fields for a given offset.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import jp.co.welrirel.android.passnow.protocol.ContentInfo;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;
import jp.co.welrirel.android.passnow.util.DebugLog;

public class ThumbResEntry extends BaseProtocolMessage implements TransferMessage, ContentInfo {

    /** 実行結果. */
    @SerializedName(value = "DATA_CONN_RESULT")
    public int result = 0;

    /** ターゲットID. */
    @SerializedName(value = "DATA_CONN_TARGETID")
    public long targetId;

    /** 取得対象. */
    @SerializedName(value = "DATA_CONN_TARGETITEM")
    public String targetItem;

    /** codec 種別. */
    @SerializedName(value = "DATA_CONN_CODEC")
    public String codec;

    /** 取得コンテンツ. */
    @SerializedName(value = "DATA_CONN_CONTENT")
    public String content;

    /** オフセット. */
    @SerializedName(value = "DATA_CONN_OFFSET")
    public int offset;

    /** 実データサイズ. */
    @SerializedName(value = "DATA_CONN_READEDSIZE")
    public int readSize;

    /** 実データ総サイズ. */
    @SerializedName(value = "DATA_CONN_TOTALSIZE")
    public int totalSize;

    @Override
    public long getTargetId() {
        return targetId;
    }

    public void setData(long targetId,String targetItem, byte[] data) {
        this.result = 0;
        this.targetId = targetId;
        this.targetItem = targetItem;
        // Always passes offset 0, so a response built this way describes the whole array from its
        // start.
        setEncodedContent(data,0);
    }

    public void setEncodedContent(byte[] data, int offset) {
        this.result = 0;
        this.codec = "Base64";
        // Base64.DEFAULT may insert line breaks into longer output, and decodeData uses the same
        // flag, so the round trip restores the bytes. Example: a 3-byte array encodes to 4
        // characters, and readSize and totalSize become 3.
        this.content = Base64.encodeToString(data, Base64.DEFAULT);
        this.offset = offset;
        // data must not be null; readSize and totalSize are both set to the full length, whatever
        // the offset is.
        this.readSize = data.length;
        this.totalSize = data.length;
    }


    @Override
    public String getTargetItem() {
        return targetItem;
    }

    public byte[] decodeData() {
        byte[] ret = null;
        try {
            // Any failure, including null or malformed content, is logged and yields null instead
            // of an exception.
            ret = Base64.decode(content, Base64.DEFAULT);
        } catch (Exception e) {
            DebugLog.logErrorMessage("decodeData() failed. mEncodedData=" + content);
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }


    @Override
    public MessageType getMESSAGE_TYPE() {
        return MessageType.THUMB_RES;
    }

    @Override
    public int getResult() {
        return result;
    }

    @Override
    public void setFailResult() {
        result = -1;
    }

    @Override
    public void setCancelResult() {
        result = -2;
    }

}
