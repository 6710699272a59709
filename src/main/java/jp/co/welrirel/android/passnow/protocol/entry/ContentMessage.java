/*
 * Holds one block of content that moves in pieces. The offset, block size and total transfer size
 * place the block, contents holds its bytes, and result records failure or cancel. isReachLast
 * uses the three numbers to tell whether this block is the final one. Subclasses such as
 * ActivityRequestMessage add their own fields.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import com.google.gson.annotations.SerializedName;

import jp.co.welrirel.android.passnow.protocol.BinaryContent;
import jp.co.welrirel.android.passnow.protocol.ContentInfo;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

public class ContentMessage extends BaseProtocolMessage implements TransferMessage, ContentInfo, BinaryContent {

	/**
	 * 開始位置<br>
	 */
	@SerializedName( "DATA_CONN_OFFSET____" )
	public long offset;

	
	/**
	 * ブロックサイズ<br>
	 */
	@SerializedName( "DATA_CONN_UNIT_SIZE_" )
	public int blockSize;

	/**
	 * 転送サイズ<br>
	 */
	@SerializedName( "DATA_SEND_FILE______" )
	public int transSize;

	
	/**
	 * リクエスト対象のID<br>
	 */
	@SerializedName( "DATA_CONN_TARGETID" )
	public long targetId;
	

	/**
	 * リクエスト対象のアイテム名<br>
	 */
	@SerializedName( "DATA_CONN_TARGETITEM" )
	public String targetItem;

	/**
	 * コンテンツ
	 */
	@SerializedName( "DATA_ITEM_CONTENTS__" )
	public byte[] contents;

	/**
	 * 処理結果<br>
	 * ...-1:失敗 -2:キャンセル
	 */
	@SerializedName( "DATA_CONN_RESULT" )
	public int result;
	
	/**
	 * contents starts as an empty array rather than null, so setContent accepts the first block.
	 * result starts at 0, which is neither the fail code nor the cancel code.
	 */
	public ContentMessage( long ofs, int trans, int blockSize ) {
		super();
		this.result = 0;
		this.targetId = 0L;
		this.targetItem = "";
		this.contents = new byte[0];
		this.offset = ofs;
		this.transSize = trans;
		this.blockSize = blockSize;
	}
	
	@Override
	public long getTargetId() { return this.targetId; }

	/** コンテンツが未設定の場合のみ設定する */
	@Override
	public void setContent( byte[] content ) {
		// Keeps the first non-null content: a null or empty array may be replaced, but once bytes
		// are present, later calls are ignored. setBlock is the call that overwrites.
		if ( (this.contents == null || this.contents.length == 0) && content != null ) {
			this.contents = content;
		}
	}

	@Override
	public String getTargetItem() { return this.targetItem; }

	@Override
	public byte[] getContent() { return this.contents; }
	
	/**
	 * Drops the bytes by swapping in an empty array, which also lets setContent accept new content
	 * afterwards.
	 */
	@Override
	public void release() { this.contents = new byte[0]; }
	
	@Override
	public MessageType getMESSAGE_TYPE() {
		return MessageType.CONTENT_REQ;
	}

	@Override
	public int getBlockSize() {
		return this.blockSize;
	}

	@Override
	public long getOffset() {
		return this.offset;
	}

	@Override
	public int getResult() {
		return this.result;
	}
	
	@Override
	public void setOffset(long offset) {
		this.offset = offset;
	}

	@Override
	public int getTransSize() {
		return this.transSize;
	}

	@Override
	public boolean isReachLast() {
		// The sum is a long. With transSize 10000 and blockSize 4096, offset 4096 gives 8192
		// (false) and offset 8192 gives 12288 (true).
		return offset + blockSize >= transSize;
	}

	@Override
	public boolean isSeparateDelivary() {
		return true;
	}

	@Override
	public void setFailResult() {
		this.result = -1;
	}
	
	@Override
	public void setCancelResult() {
		this.result = -2;
	}

	@Override
	public void setBlock( byte[] block ) {
		this.contents = block;
	}

	@Override
	public void setBlockSize(int size) {
		this.blockSize = size;
	}
}
