/*
 * Builds a request that carries one block of a file together with the notification title, file
 * name and MIME type, on top of the ContentMessage offset, size and block fields. The constructor
 * reads everything from ConnectionInfo and then fills the block through encodeSeparateData.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;
import jp.co.welrirel.android.passnow.util.FileUtils;

public class ActivityRequestMessage extends ContentMessage implements TransferMessage {

	/**
	 * 通知タイトル<br>
	 */
	@SerializedName( "DATA_ITEM_TITLE_____" )
	public String title;

	/**
	 * ファイル名<br>
	 */
	@SerializedName( "DATA_SEND_FILENAME__" )
	public String fileName;

	/**
	 * MIMEタイプ<br>
	 */
	@SerializedName( "DATA_SEND_MIMETYPE__" )
	public String mimeType;

	
	public ActivityRequestMessage() {
		super( 0L, 0, 0 );
	}
	
	public ActivityRequestMessage( Context context, ConnectionInfo info, long ofs, int blockSize ) {
		super( ofs, FileUtils.getFileLength( info.getSendFilePath() ), blockSize );
		// A null notification title is sent as an empty string.
		this.title = info.getNotifyTitle() !=  null ? info.getNotifyTitle() : "";
		this.fileName = FileUtils.getFileName( context, info.getSendFilePath() );
		this.mimeType = info.getSendMimeType();
		
		this.transSize = FileUtils.getFileLength( info.getSendFilePath() );
		// Hands the send file path, ofs and blockSize to encodeSeparateData only after all the
		// header fields above are set.
		encodeSeparateData( info.getSendFilePath(), ofs, blockSize );
	}
	
	@Override
	public boolean isTemporaryFileNeededRead() { return true; }
	
	
	@Override
	public MessageType getMESSAGE_TYPE() {
		return MessageType.CONN_REQUEST_ACTVIEW;
	}
}
