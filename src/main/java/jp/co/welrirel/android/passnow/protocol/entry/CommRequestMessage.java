/*
 * Message of type CONN_COMM_REQUEST that carries a client IP address as text and a port number,
 * both given at construction.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import com.google.gson.annotations.SerializedName;

import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

public class CommRequestMessage extends BaseProtocolMessage implements TransferMessage {

	/** IPアドレス */
	@SerializedName( "DATA_CONN_CLTIPADDR_" )
	public String clientIpAddress;

	/** port番号 */
	@SerializedName( "DATA_CONN_PORT______" )
	public int port;

	/**
	 * The no-argument form leaves the address null and the port 0.
	 */
	public CommRequestMessage() {}
	
	public CommRequestMessage( String clientIp, int port ) {
		this.clientIpAddress = clientIp;
		this.port = port;
	}
	
	@Override
	public MessageType getMESSAGE_TYPE() {
		return MessageType.CONN_COMM_REQUEST;
	}
}
