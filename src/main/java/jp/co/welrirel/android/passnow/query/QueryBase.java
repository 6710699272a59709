/*
 * Base for query classes. It holds a ContentResolver and runs each query on a new
 * AsyncQueryHandler, which delivers the cursor to the caller's QueryCallback.
 */
package jp.co.welrirel.android.passnow.query;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * AsyncQueryHandlerをラップするＱｕｅｒｙ系基類
 */
public class QueryBase {

    /** ロ?グ識別?タグ**/
    protected static final String LOG_TAG =
            QueryBase.class.
            getSimpleName().
                concat("-");

    /** コンテントリゾルバー **/
    private ContentResolver resolver;

    /**
     *　クエリー基底クラスＩＮＳ
     * @param resolver
     */
    protected QueryBase(final ContentResolver resolver) {
        super();
        this.resolver = resolver;
    }

    /**
     * リゾルバー取得ＧＥＴ
     */
    protected ContentResolver getResolver(){
        return resolver;
    }

    /**
     * クエリー基底メソッド
     * @param uri URI
     * @param projection 射影情報
     * @param where WHERE句
     * @param selectionArgs 変数配列
     * @param sortOrder ＳＯＲＴ句
     */
    protected void query(
            final Uri uri, final String[] projection,
            final String where, final String[] selectionArgs,
            final String sortOrder,
            final QueryCallback callback) {

        // A fresh handler per call means concurrent queries never share a callback.
        // AsyncQueryHandler needs a Looper on the calling thread, and the result comes back on
        // that thread.
        final QueryHandler handler =
                new QueryHandler(this,
                        getResolver(),
                        callback);

        // Token 0 and a null cookie are passed, so results cannot be told apart by token.
        handler.startQuery(
                0, null, uri, projection,
                where,
                selectionArgs, sortOrder);
    }

}
