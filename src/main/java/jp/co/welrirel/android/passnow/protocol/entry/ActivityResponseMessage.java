/*
 * Reply of type CONN_RESPONS_ACTVIEW that holds only the offset and reach-last flag kept by
 * ContentResponse; neither constructor reads its ConnectionInfo argument.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

public class ActivityResponseMessage extends ContentResponse implements TransferMessage {

	
	/**
	 * info is not used; the reply starts at offset 0 with reachLast true.
	 */
	public ActivityResponseMessage( ConnectionInfo info ) {
		super( 0L, true );
	}

	/**
	 * Passes ofs and reachLast straight to ContentResponse.
	 */
	public ActivityResponseMessage( ConnectionInfo info, long ofs, boolean reachLast ) {
		super( ofs, reachLast );
	}
	
	@Override
	public MessageType getMESSAGE_TYPE() {
		return MessageType.CONN_RESPONS_ACTVIEW;
	}
}
