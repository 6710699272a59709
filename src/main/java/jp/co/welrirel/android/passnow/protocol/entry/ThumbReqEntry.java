/*
 * Requests one content item, identified by a target id and an item name, with an offset into its
 * data and a result code; the id and name also serve the ContentInfo interface.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import com.google.gson.annotations.SerializedName;

import jp.co.welrirel.android.passnow.protocol.ContentInfo;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

public class ThumbReqEntry extends BaseProtocolMessage implements TransferMessage, ContentInfo {
    /** 実行結果. */
    @SerializedName(value = "DATA_CONN_RESULT")
    public int result;

    /** ターゲットアイテム. */
    @SerializedName(value = "DATA_CONN_TARGETITEM")
    public String targetItem;

    /** ターゲットid. */
    @SerializedName(value = "DATA_CONN_TARGETID")
    public long targetId;

    /** Offset. */
    @SerializedName(value = "DATA_CONN_OFFSET")
    public int offset;

    /**
     * コンストラクタ.
     */
    public ThumbReqEntry(){
        // targetId and result keep their default 0 here, so this request has id 0, offset 0 and an
        // empty item name rather than null.
        targetItem = "";
        offset = 0;
    }


    /**
     * コンストラクタ.
     */
    public ThumbReqEntry(long targetId,String targetItem, int offset){
        // result is not set, so it starts at 0; targetItem is null if the caller passes null.
        this.targetId = targetId;
        this.targetItem = targetItem;
        this.offset = offset;
    }


    /**
     * ContentInfo is served from the request fields: getTargetId() returns targetId and
     * getTargetItem() returns targetItem.
     */
    @Override
    public long getTargetId() {
        return targetId;
    }

    @Override
    public String getTargetItem() {
        return targetItem;
    }

    @Override
    public MessageType getMESSAGE_TYPE() {
        return MessageType.THUMB_REQ;
    }

    @Override
    public int getResult() {
        return result;
    }

    @Override
    public void setFailResult() {
        // -1 marks failure and -2 cancellation; unlike the tether entries, this class does not
        // override isReachLast.
        result = -1;
    }

    @Override
    public void setCancelResult() {
        result = -2;
    }

}
