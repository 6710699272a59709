/*
 * Message of type CONN_REQUEST_INCOME that carries an incoming call's phone number, person and
 * status. The values are copied from ConnectionInfo and read back through the IncomingCall
 * getters.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import com.google.gson.annotations.SerializedName;

import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.protocol.IncomingCall;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

public class IncomeRequestMessage extends BaseProtocolMessage implements TransferMessage, IncomingCall {

	@SerializedName( "DATA_CONN_PHONENUM__" )
	public String mPhoneNum;
	
	@SerializedName( "DATA_LINK_PERSONAL__" )
	public String mPersonal;
	
	@SerializedName( "DATA_LINK_INCOM_STAT" )
	public int mIncomeStat;

	
	/**
	 * The no-argument form leaves both strings null and the status 0.
	 */
	public IncomeRequestMessage() {
	}
	
	public IncomeRequestMessage( ConnectionInfo info ) {
		mPhoneNum = info.getPhoneNumber();
		mPersonal = info.getIncomingPerson();
		mIncomeStat = info.getIncomingStatus();
	}
	
	@Override
	public String getPhoneNumber() {
		return mPhoneNum;
	}

	@Override
	public String getPersonalName() {
		return mPersonal;
	}
	
	@Override
    public int getIncomingStatus() {
		return mIncomeStat;
	}
	
	@Override
	public MessageType getMESSAGE_TYPE() {
		return MessageType.CONN_REQUEST_INCOME;
	}

	@Override
	public boolean isReachLast() {
		// Returns true unconditionally, so the message reports itself complete in one piece.
		return true;
	}
	
}
