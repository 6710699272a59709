/*
 * Answers an SMS send request by echoing the phone number under the same JSON key the request
 * uses; the result code is inherited from ResultMessage and this constructor does not set it.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import com.google.gson.annotations.SerializedName;

import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.QuickResponseMessage;

public class SendSmsResEntry extends ResultMessage implements QuickResponseMessage {
    /** SMS 番号. */
    @SerializedName(value = "DATA_CONN_PHONENUM__")
    public String phoneNumber;

    public SendSmsResEntry(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public MessageType getMESSAGE_TYPE() {
        return MessageType.SENDSMS_RES;
    }

}
