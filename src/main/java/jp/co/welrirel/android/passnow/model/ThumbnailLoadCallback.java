/*
 * Takes the result of an EntryQuery by thumbnail id and hands the first row's data blob to the
 * adapter's ImageLoader, together with the id as key, the content path and the holder's ImageView.
 */
package jp.co.welrirel.android.passnow.model;

import android.database.Cursor;
import android.net.Uri;

import jp.co.welrirel.android.passnow.query.QueryCallback;

/**
 * サムネイルロード時に実行されるコールバック
 * 
 */
class ThumbnailLoadCallback implements QueryCallback {

    /** パス一覧アダプタ */
    final PassListAdapter adapter;

    /** 表示対象のコンテンツ項目 */
    private final ContentItem item;

    /** サムネイルID */
    private final String thumbnailId;

    /** コンテンツのパス */
    private final String path;

    /** 表示対象のRowHolder */
    private final ThumbnailHolder holder;

    /**
     * コンストラクタ
     */
    ThumbnailLoadCallback(PassListAdapter adapter,ContentItem item, String id, String path,
            ThumbnailHolder holder) {
        this.adapter = adapter;
        this.item = item;
        this.thumbnailId = id;
        this.path = path;
        this.holder = holder;
    }

    @Override
    public void onResult(Cursor cursor, Uri uri, int type, boolean success) {
        // A missing or empty result leaves the ImageView as getView left it; only a non-null
        // cursor is closed.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        // Only the first row is read, and its blob is extracted before the cursor is closed.
        cursor.moveToFirst();
        byte[] data = item.readData(cursor);
        adapter.cache.load(this.thumbnailId, this.path, this.holder.thumbnail, data);
        cursor.close();
    }
}
