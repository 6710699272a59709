/*
 * Builds asynchronous queries on the files and thumbnails provider URIs and passes each result to
 * a QueryCallback through QueryBase.query.
 */
package jp.co.welrirel.android.passnow.query;

import android.content.ContentResolver;

import jp.co.welrirel.android.passnow.util.ProviderUris;

/**
 * エントリー③
 */
public class EntryQuery extends QueryBase {

    /** ロ?グ識別?タグ **/
    protected static final String ENTRY_LOG_TAG =
            EntryQuery.class.
            getSimpleName().
            concat("-");

    /**
     * エントリー属性情報ＩＮＳ
     */
    public EntryQuery(final ContentResolver resolver) {
        super(resolver);
    }

    /**
     *　直近取得クエリー
     */
    public void queryRecentWithLimit(
            final String limit,
            final QueryCallback callback) {

        // Only the id, thumbnail id and hashcode columns are fetched for the recent list.
        final String[] projection = {
                "_id",
                "thumbnail_id",
                "hashcode",
        };
        // The limit text is appended after the ORDER BY terms, so "10" gives "updated DESC,
        // date_taken DESC LIMIT 10" and caps the row count.
        final String sortOrder =
                "updated" + " DESC, " +
                "date_taken" + " DESC " +
                "LIMIT " + limit;

        query(ProviderUris.filesUri,
                projection, null, null, sortOrder, callback);
    }

    /**
     * エントリー全取得
     */
    public void queryAll(final QueryCallback callback) {

        final String[] projection = {
                "_id",
                "_data",
                "content_size",

                "thumbnail_id",

                "entry_status",
                "updated",
                "mime_type",
                "hashcode",
                "date_taken",

        };

        // Same ordering as the recent query, newest updated first and then newest date_taken, but
        // with no row limit.
        final String sortOrder =
                "updated" + " DESC, " +
                "date_taken" + " DESC";

        query(ProviderUris.filesUri,
                projection, null, null,
                sortOrder, callback);
    }

    /**
     * A null projection returns every column of the thumbnails URI; id is bound through the ?
     * placeholder.
     */
    public void queryById(final String id, final QueryCallback callback) {
        query(ProviderUris.thumbnailsUri,
                null, "_id" + "=?",
                new String[]{ id }, null,
                callback);
    }


}
