/*
 * Message of type CONN_COMM_NG that carries only the sender's setting state, which
 * getPairSettingState returns as sent.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import com.google.gson.annotations.SerializedName;

import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

public class CommNgMessage extends BaseProtocolMessage implements TransferMessage {

	/**
	 * 自端末状態
	 */
	@SerializedName( "DATA_CONN_ST_SETTING" )
	public int settingState;

	/**
	 * The no-argument form leaves settingState at zero.
	 */
	public CommNgMessage() {}
	
	/** コンストラクタ */
	public CommNgMessage( int settingState ) {
		this.settingState = settingState;
	}
	
	@Override
	public MessageType getMESSAGE_TYPE() {
		return MessageType.CONN_COMM_NG;
	}

	@Override
	public int getPairSettingState() {
		return this.settingState;
	}


}
