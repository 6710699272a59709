package jp.co.welrirel.android.passnow.query;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

import jp.co.welrirel.android.passnow.util.TraceLog;

/**
 * クエリー・ハンドラーＩＮ／ＯＵＴ
 */
class QueryHandler extends AsyncQueryHandler {

    /** ＯＷＮＥＲ基類 **/
    final QueryBase owner;
    private final QueryCallback callback;

    /**
     * クエリーハンドラ　ＩＮＳ
     * @param resolver
     * @param callback
     */
    QueryHandler(
            final QueryBase base,
            final ContentResolver resolver,
            final QueryCallback callback) {

        super(resolver);
        this.owner = base;
        this.callback = callback;
    }

    /**
     *　（ＯＶＥＲＲＩＤＥ）クエリー完了コールバック
     */
    protected void onQueryComplete(
            final int token,
            final Object cookie,
            final Cursor cursor) {

        // The base implementation is called first; the callback only runs after the result has
        // been logged.
        super.onQueryComplete(
                token, cookie, cursor);

        TraceLog.logTrace(
                QueryBase.LOG_TAG.
                concat("token =").
                concat(String.
                        valueOf(token)).
                concat(" cookie = ").
                concat(String.
                        valueOf(cookie)).
                concat(" cursor = ").
                concat(String.
                        valueOf(cursor)));

        if (callback != null){

            // （注意）　カーソルがＮＵＬＬを
            //  返してくるケースがあるので、対応。
            if (cursor != null){
            	// A cursor arrives with hasCursor true; uri is always null and type is always -1.
            	callback.onResult(cursor, null, -1, true);
            } else {
            	// A null cursor still reaches the callback, with hasCursor false, so callers must
            	// check before reading.
            	callback.onResult(null, null, -1, false);
            	
            }
        }

    }

}
