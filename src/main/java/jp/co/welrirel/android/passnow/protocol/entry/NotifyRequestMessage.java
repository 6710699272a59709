/*
 * Message of type CONN_REQUEST_NOTIFY that copies a notification from ConnectionInfo: its icon as
 * PNG bytes, plus title, text, subtext, package, app name, ticker text and time. Each string field
 * becomes empty rather than null when its source is null.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

public class NotifyRequestMessage extends BaseProtocolMessage implements TransferMessage {

	@SerializedName( "DATA_LINK_ICON______" )
	public byte[] icon;
	
	@SerializedName( "DATA_LINK_TITLE_____" )
	public String title;
	
	@SerializedName( "DATA_LINK_TEXT______" )
	public String text;
	
	@SerializedName( "DATA_LINK_SUBTEXT___" )
	public String subText;
	
	@SerializedName( "DATA_LINK_PACKAGE___" )
	public String packageName;
	
	@SerializedName( "DATA_LINK_APPNAME___" )
	public String appName;

	@SerializedName( "DATA_LINK_TICKERTEXT" )
	public String tickerText;

	@SerializedName( "DATA_LINK_NOTIFYTIME" )
	public long notifyTime;
	
	public NotifyRequestMessage() {
	}
	
	public NotifyRequestMessage( ConnectionInfo info ) {
		ByteArrayOutputStream bout = null;
		try {
			Bitmap image = info.getNotifyImage();
			
			// A null or recycled bitmap is skipped, which leaves bout null and therefore icon
			// null.
			if ( image != null && !image.isRecycled() ) {
				bout = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 100 does not change the output.
				image.compress( Bitmap.CompressFormat.PNG, 100 , bout );
			}
			this.icon = bout != null ? bout.toByteArray() : null;

			this.title = info.getNotifyTitle() !=  null ? info.getNotifyTitle() : "";
			this.text = info.getNotifyText() !=  null ? info.getNotifyText() : "";
			this.subText = info.getNotifySubText() !=  null ? info.getNotifySubText() : "";
			this.packageName = info.getNotifyPackageName() !=  null ? info.getNotifyPackageName() : "";
			this.appName = info.getNotifyAppName() !=  null ? info.getNotifyAppName() : "";
			this.tickerText = info.getNotifyTickerText() !=  null ? info.getNotifyTickerText() : "";
			this.notifyTime = info.getNotifyTime();
		} finally {
			// Closing in finally releases the stream even if a getter or the compression throws; a
			// close failure is only printed.
			if ( bout != null ) {
				try {
					bout.close();
				} catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public MessageType getMESSAGE_TYPE() {
		return MessageType.CONN_REQUEST_NOTIFY;
	}

	@Override
	public boolean isReachLast() {
		// Returns true unconditionally: the notification goes out as one complete message.
		return true;
	}
}
