/*
 * Builds an SMS send request holding the destination number, message body and message id taken
 * from the connection info, each under a fixed JSON key.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import com.google.gson.annotations.SerializedName;

import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.QuickResponseMessage;

/**
 * Implements QuickResponseMessage on top of the function-message base, as SendSmsResEntry also
 * does.
 */
public class SendSmsReqEntry extends FunctionMessage implements QuickResponseMessage {
    /** SMS 番号. */
    @SerializedName(value = "DATA_CONN_PHONENUM__")
    public String  phoneNumber;
    /** SMS 内容. */
    @SerializedName(value = "DATA_CONN_FUNC_SMSBODY")
    public String  smsBody;
    /** SMS ID. */
    @SerializedName(value = "DATA_CONN_FUNC_SMSBODY_ID")
    public int     smsBodyId;

    /**
     * コンストラクタ.
     * @param connectionInfo 接続情報
     */
    public SendSmsReqEntry(ConnectionInfo connectionInfo) {
        super(connectionInfo);
        // With a null connection info, the number and body stay null and smsBodyId stays 0.
        if (connectionInfo != null) {
            phoneNumber = connectionInfo.getSmsNumber();
            smsBody = connectionInfo.getSmsBody();
            // The id comes from getMessageId and is kept alongside the body text.
            smsBodyId = connectionInfo.getMessageId();
        }
    }

    /**
     * 電話番号のゲッタ
     * @return
     * 電話番号を戻します。
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * smsBodyのゲッタ
     * @return
     * smsBodyを戻します。
     */
    public String getSmsBody() {
        return smsBody;
    }

    @Override
    public MessageType getMESSAGE_TYPE() {
        return MessageType.SENDSMS_REQ;
    }

}
