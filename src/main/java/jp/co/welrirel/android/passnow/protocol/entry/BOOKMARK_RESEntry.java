/*
 * Wraps the URL returned for a bookmark request and derives the result code from whether a URL is
 * present.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.UrlProvider;

public class BOOKMARK_RESEntry extends ResultMessage implements UrlProvider {

    /** URL. */
    public String mUrl;

    /**
     * コンストラクタ.
     *
     * @param url URL
     */
    public BOOKMARK_RESEntry(String url) {
        mUrl = url;
        // Only null counts as failure: any non-null URL gives result 0, and null gives -1.
        if (mUrl != null) {
            mResult = 0;
        } else {
            mResult = -1;
        }
    }

    @Override
    public MessageType getMESSAGE_TYPE() {
        return MessageType.BOOKMARK_RES;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

}
