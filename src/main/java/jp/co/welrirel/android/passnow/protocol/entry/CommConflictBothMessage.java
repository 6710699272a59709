/*
 * Conflict message of type CONN_CONFLICT_BOTH that carries the sender's setting state and setting
 * flag as two ints. getPairSettingState returns the state exactly as it was sent.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import com.google.gson.annotations.SerializedName;

import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

public class CommConflictBothMessage extends BaseProtocolMessage implements TransferMessage {

	/**
	 * 自端末状態
	 */
	@SerializedName( "DATA_CONN_ST_SETTING" )
	public int settingState;

	/**
	 * 設定フラグ
	 */
	@SerializedName( "DATA_CONN_ISSETTING_" )
	public int settingFlag;

	/**
	 * The no-argument form leaves both ints at zero.
	 */
	public CommConflictBothMessage() {}

	/** コンストラクタ */
	public CommConflictBothMessage( int st, int flag ) {
		this.settingState = st;
		this.settingFlag = flag;
	}
	
	@Override
	public MessageType getMESSAGE_TYPE() {
		return MessageType.CONN_CONFLICT_BOTH;
	}

	@Override
	public int getPairSettingState() {
		return this.settingState;
	}
}
