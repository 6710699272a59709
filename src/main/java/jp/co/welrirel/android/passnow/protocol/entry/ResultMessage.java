/*
 * Abstract message base holding a result code in mResult, serialised as DATA_CONN_RESULT.
 * setFailResult writes -1, while setCancelResult stays the inherited no-op and leaves the code
 * unchanged.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import com.google.gson.annotations.SerializedName;

import jp.co.welrirel.android.passnow.protocol.TransferMessage;

/**
 * 結果コードを持つ Message を定義するためのフレームワーク<br>
 *
 */
public abstract class ResultMessage extends BaseProtocolMessage implements TransferMessage {

    /** result */
    @SerializedName("DATA_CONN_RESULT")
    public int mResult = 0;

    @Override
    public int getResult() {
        return mResult;
    }

    @Override
    public void setFailResult() {
        mResult = -1;
    }

}
