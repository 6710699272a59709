/*
 * Abstract message base that adds a function code, serialised under DATA_CONN_FUNCTION__. The
 * constructor does not use its ConnectionInfo argument, so mFunction stays 0 until something sets
 * it.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import com.google.gson.annotations.SerializedName;

import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

/**
 * プロトコルの機能を使用する為の制御情報を持つフレームワークです。<br>
 *
 */
public abstract class FunctionMessage extends BaseProtocolMessage implements TransferMessage {

    @SerializedName("DATA_CONN_FUNCTION__")
    public int mFunction;

    /**
     * コンストラクタ
     * @param con ConnectionInfo
     */
    public FunctionMessage(ConnectionInfo con) {
    }
}
