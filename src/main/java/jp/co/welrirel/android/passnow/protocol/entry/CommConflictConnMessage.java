/*
 * Conflict message of type CONN_CONFLICT_CONN that carries the sender's setting state and setting
 * flag plus a Wi-Fi-in-use flag. isConflictedWifi turns that int flag into a boolean.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import com.google.gson.annotations.SerializedName;

import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

public class CommConflictConnMessage extends BaseProtocolMessage implements TransferMessage {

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
	 * Wi-Fi使用中フラグ<br>
	 * ...1:使用中
	 */
	@SerializedName( "DATA_CONN_ISUSING_WF" )
	public int usingWifi;

	public CommConflictConnMessage() {}

	/** コンストラクタ */
	public CommConflictConnMessage( int st, int flag, int isUsingWf ) {
		this.settingState = st;
		this.settingFlag = flag;
		this.usingWifi = isUsingWf;
	}
	
	@Override
	public MessageType getMESSAGE_TYPE() {
		return MessageType.CONN_CONFLICT_CONN;
	}

	@Override
	public int getPairSettingState() {
		return this.settingState;
	}

	@Override
	public boolean isConflictedWifi() {
		// Only the value 1 counts as in use, so 0, 2 or any other value gives false.
		return usingWifi == 1;
	}
	
}
