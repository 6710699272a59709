/*
 * Builds a bookmark request that carries the URL to send, copied from the connection info when one
 * is given, and exposes it through the UrlProvider interface.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.UrlProvider;

public class BOOKMARK_REQEntry extends FunctionMessage implements UrlProvider {

    /** URL. */
    public String mUrl;

    /**
     * コンストラクタ.
     *
     * @param connectionInfo 接続情報
     */
    public BOOKMARK_REQEntry(ConnectionInfo connectionInfo) {
        super(connectionInfo);
        // With a null connection info, mUrl stays null, so getUrl returns null.
        if (connectionInfo != null) {
            mUrl = connectionInfo.getSendUrl();
        }
    }

    @Override
    public MessageType getMESSAGE_TYPE() {
        return MessageType.BOOKMARK_REQ;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

}
