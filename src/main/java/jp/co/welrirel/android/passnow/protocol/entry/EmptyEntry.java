/*
 * Represents a message of any given type with no payload; it reports itself as last and prints its
 * type in toString.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;

public class EmptyEntry extends BaseProtocolMessage implements TransferMessage {
    MessageType messageType = MessageType.UNKNOWN;

    public EmptyEntry(MessageType messageType) {
        super();
        // The constructor argument replaces the UNKNOWN default, so passing null leaves the type
        // null.
        this.messageType = messageType;
    }

    @Override
    public MessageType getMESSAGE_TYPE() {
        return messageType;
    }

    @Override
    public boolean isReachLast() {
        return true;
    }

    @Override
    public String toString() {
        return String.format("[%s] EmptyEntry", messageType);
    }
}
