/*
 * Defines the SYNC_PREPARE_OK message, which has no payload fields of its own and only reports its
 * type.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

/**
 * SYNC_PREPARE_OK
 */
public class SyncPrepareOkEntry extends BaseProtocolMessage implements TransferMessage {

    /**
     * コンストラクタ.
     */
    public SyncPrepareOkEntry() {
        super();
    }

    @Override
    public MessageType getMESSAGE_TYPE() {
        return MessageType.SYNC_PREPARE_OK;
    }

}
