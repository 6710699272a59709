/*
 * Holds a search start result: the caller's result code, stored in the inherited mResult, and the
 * searchCount value.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import jp.co.welrirel.android.passnow.protocol.MessageType;

public class SearchStartResEntry extends ResultMessage {

    int searchCount = 0;

    public SearchStartResEntry(int result, int searchCount){
        this.mResult = result;
        this.searchCount = searchCount;
    }

    @Override
    public MessageType getMESSAGE_TYPE() {
        return MessageType.SEARCHSTART_RES;
    }

}
