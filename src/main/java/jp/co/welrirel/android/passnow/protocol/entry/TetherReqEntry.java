/*
 * Requests a new tethering setting, taking the on/off flag from the connection info, from a plain
 * boolean, or defaulting to false. The result code starts at 0 and can be switched to the failure
 * or cancel code.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import com.google.gson.annotations.SerializedName;

import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

public class TetherReqEntry extends BaseProtocolMessage implements TransferMessage {
    /** 実行結果. */
    @SerializedName(value = "DATA_CONN_RESULT")
    public int result = 0;

    /** tetherの設定フラグ. */
    @SerializedName(value = "DATA_CONN_TETHER_NEWSETTING")
    public boolean tetherNewSetting;

    /**
     * コンストラクタ.
     */
    public TetherReqEntry(ConnectionInfo connectionInfo){
        // connectionInfo is dereferenced directly, so it must not be null.
        tetherNewSetting = connectionInfo.isTetherInfo();
    }

    /**
     * コンストラクタ.
     */
    public TetherReqEntry(){
        tetherNewSetting = false;
    }

    /**
     * コンストラクタ.
     */
    public TetherReqEntry(boolean newsetting){
        tetherNewSetting = newsetting;
    }


    /**
     * @return tetherNewSetting
     */
    public boolean isTetherNewSetting() {
        return tetherNewSetting;
    }

    @Override
    public MessageType getMESSAGE_TYPE() {
        return MessageType.TETHER_REQ;
    }

    @Override
    public int getResult() {
        return result;
    }

    @Override
    public void setFailResult() {
        // -1 marks failure and -2 cancellation; 0 is the initial value from the field initializer.
        result = -1;
    }

    @Override
    public void setCancelResult() {
        result = -2;
    }

    @Override
    public boolean isReachLast() {
        // Returns true for every instance.
        return true;
    }

}
