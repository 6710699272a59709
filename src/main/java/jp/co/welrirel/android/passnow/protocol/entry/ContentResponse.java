/*
 * Carries one block of a content transfer reply: a result code, the target id and item, a byte
 * offset, a block size, the bytes, and whether this is the last block, each written under a fixed
 * JSON key. Because it implements ContentInfo and BinaryContent, the inherited support flags for
 * data and real content transfer are true. Its offset, block-size and block setters let the
 * inherited encodeSeparateData store a file slice in this object.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import com.google.gson.annotations.SerializedName;

import jp.co.welrirel.android.passnow.protocol.BinaryContent;
import jp.co.welrirel.android.passnow.protocol.ContentInfo;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

public class ContentResponse extends BaseProtocolMessage
        implements TransferMessage, ContentInfo, BinaryContent {

    @SerializedName("DATA_CONN_RESULT")
    public int result = 0;

    @SerializedName("DATA_CONN_TARGETID")
    public long targetId = 0;

    @SerializedName("DATA_CONN_TARGETITEM")
    public String targetItem = "";

    /**
     * The trailing underscores are part of these keys and must match the peer's names exactly.
     */
    @SerializedName("DATA_ITEM_CONTENTS__")
    public byte[] contents = null;

    @SerializedName("DATA_CONN_OFFSET____")
    public long offset;

    @SerializedName("DATA_CONN_UNIT_SIZE_")
    public int blockSize;

    @SerializedName("DATA_SEND_FILE______")
    public int transSize = 0;

    @SerializedName("DATA_CONN_FINISHED__")
    public boolean reachLast;

    public ContentResponse(long offset, boolean reachLast) {
        super();
        this.offset = offset;
        // Block size starts at 0 and is set when encodeSeparateData records a slice.
        this.blockSize = 0;
        this.reachLast = reachLast;
    }

    @Override
    public int getResult() {
        return this.result;
    }

    @Override
    public String getTargetItem() {
        return targetItem;
    }

    @Override
    public long getTargetId() {
        return targetId;
    }

    @Override
    public boolean isReachLast() {
        return reachLast;
    }

    @Override
    public int getBlockSize() {
        return blockSize;
    }

    @Override
    public byte[] getContent() {
        return contents;
    }

    /**
     * 未設定の場合のみ内容を設定する
     */
    @Override
    public void setContent(byte[] array) {
        // Keeps the first non-null array. A null argument never clears contents; use release
        // or setBlock to replace or drop a block.
        if (contents == null && array != null) {
            contents = array;
        }
    }

    @Override
    public int getTransSize() {
        return transSize;
    }

    /**
     * Result codes here are 0 by default, -1 after setFailResult and -2 after setCancelResult.
     */
    @Override
    public void setFailResult() {
        this.result = -1;
    }

    @Override
    public void setCancelResult() {
        this.result = -2;
    }

    @Override
    public MessageType getMESSAGE_TYPE() {
        return MessageType.CONTENT_RES;
    }

    /**
     * Gives the same answers as the base class, stated explicitly: no separate delivery and no
     * temporary file read.
     */
    @Override
    public boolean isSeparateDelivary() {
        return false;
    }

    @Override
    public boolean isTemporaryFileNeededRead() {
        return false;
    }

    @Override
    public long getOffset() {
        return offset;
    }

    @Override
    public void setOffset(long offset) {
        this.offset = offset;
    }

    @Override
    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    /**
     * Replaces contents unconditionally, unlike setContent.
     */
    @Override
    public void setBlock(byte[] block) {
        contents = block;
    }

    /**
     * Clearing the array also lets the next setContent call store a new one.
     */
    @Override
    public void release() {
        contents = null;
    }
}
