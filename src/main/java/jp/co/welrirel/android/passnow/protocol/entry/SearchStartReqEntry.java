/*
 * Builds a search start request from the connection info, fixing the function code and taking the
 * audio number as the search parameter.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.protocol.MessageType;

public class SearchStartReqEntry extends FunctionMessage {

    int searchParam = 0;

    public SearchStartReqEntry(ConnectionInfo connectionInfo) {
        super(connectionInfo);
        // This is assigned after super, so it replaces whatever the superclass constructor set;
        // searchParam stays 0 when connectionInfo is null.
        mFunction = 20;
        if (connectionInfo != null) {
            searchParam = connectionInfo.getAudioNumber();
        }
    }

    /**
     * @return
     * searchParam を戻します。
     */
    public int getSearchParam() {
        return searchParam;
    }

    @Override
    public MessageType getMESSAGE_TYPE() {
        return MessageType.SEARCHSTART_REQ;
    }

}
