/*
 * Defines the catalog request message, which has no payload fields of its own and only reports its
 * message type.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

public class CatalogRequestEntry extends BaseProtocolMessage implements TransferMessage {

    @Override
    public MessageType getMESSAGE_TYPE() {
        return MessageType.CATALOG_REQ;
    }

}
