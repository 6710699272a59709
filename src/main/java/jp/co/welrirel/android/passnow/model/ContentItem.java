package jp.co.welrirel.android.passnow.model;

import android.database.Cursor;

import jp.co.welrirel.android.passnow.util.ListItemType;

/**
 * ListViewに登録する項目の実装クラス。
 *
 */
public class ContentItem extends ListItemBase {
    /** ログのフィルタタグ */
    protected static final String logTag = new StringBuilder(ContentItem.class.getSimpleName()).append("-").toString();

    /**
     * -1 and null mark fields not yet read from a cursor.
     */
    private long id = -1;
    private String path = null;
    private long contentSize = -1;
    /**
     * 0 means no thumbnail yet; PassListAdapter then asks the connection worker to generate one
     * instead of querying by id.
     */
    private long thumbnailId = 0;
    private String mimeType = null;
    private long updated = -1;
    private String hashCode = null;
    private long sortOrder = -1;
    private boolean dirty = false;

    /**
     * コンストラクタ。
     */
    public ContentItem() {
        super();
        // Fixes the view type to thumbnail, which makes PassListAdapter cast the row to
        // ContentItem and use the contents layout.
        setViewType(ListItemType.ITEM_VIEW_TYPE_THUMBNAIL.ordinal());
    }

    /**
     * サムネイルIDの設定を行う
     *
     * @param thumbnailId サムネイルID
     */
    public void setThumbnailId(long thumbnailId) {
        this.thumbnailId = thumbnailId;
    }

    /**
     * IDの読み取りを行う
     *
     * @param cursor カーソル
     */
    public void readId(Cursor cursor) {
        // getColumnIndex returns -1 for a column absent from the projection, and the getter then
        // fails. Every read method here needs its column present and the cursor on a row.
        int cid = cursor.getColumnIndex("_id");
        this.id = cursor.getLong(cid);
    }

    /**
     * パスの設定を行う
     *
     * @param path パス
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * パスの取得を行う
     * 
     * @return パス
     */
    public String getPath() {
        return this.path;
    }

    /**
     * パスの読み取りを行う
     *
     * @param cursor カーソル
     */
    public void readPath(Cursor cursor) {
        int cid = cursor.getColumnIndex("_data");
        this.path = cursor.getString(cid);
    }

    /**
     * Dirtyの設定を行う
     *
     * @param dirty Dirtyの状態
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * サイズの取得を行う
     * 
     * @return サイズ
     */
    public long getContentSize() {
        return this.contentSize;
    }

    /**
     * サイズの読み取りを行う
     * 
     * @param cursor カーソル
     */
    public void readContentSize(Cursor cursor) {
        int cid = cursor.getColumnIndex("content_size");
        this.contentSize = cursor.getLong(cid);
    }

    /**
     * サムネイルIDの取得を行う
     *
     * @return サムネイルID
     */
    public long getThumbnailId() {
        return this.thumbnailId;
    }

    /**
     * サムネイルIDの読み取りを行う
     *
     * @param cursor カーソル
     */
    public void readThumbnailId(Cursor cursor) {
        // Thumbnail IDの取り出し
        int columnThumb = cursor.getColumnIndex("thumbnail_id");
        this.thumbnailId = cursor.getLong(columnThumb);
    }

    /**
     * 更新時刻の取得
     *
     * @return 更新時刻
     */
    public long getUpdated() {
        return this.updated;
    }

    /**
     * 更新時刻の読み取りを行う
     *
     * @param cursor カーソル
     */
    public void readUpdated(Cursor cursor) {
        int cid = cursor.getColumnIndex("updated");
        this.updated = cursor.getLong(cid);
    }

    /**
     * mimeTypeの取得を行う
     *
     * @return mimeType
     */
    public String getMimeType() {
        return this.mimeType;
    }

    /**
     * mimeTypeの読み取りを行う
     *
     * @param cursor カーソル
     */
    public void readMimeType(Cursor cursor) {
        int cid = cursor.getColumnIndex("mime_type");
        this.mimeType = cursor.getString(cid);
    }

    public String getHashCode() {
        return hashCode;
    }
    /**
     * サムネイルのハッシュコード情報を取得する
     *
     * @param cursor カーソル
     */
    public void readHashCode(Cursor cursor){
        int cid = cursor.getColumnIndex("hashcode");
        // This is the stored "hashcode" column, not Object.hashCode; PassListAdapter passes it to
        // startThumbnailRequest when the thumbnail id is 0.
        hashCode = cursor.getString(cid);
    }
    /**
     * Dirtyの状態を取得
     *
     * @return Dirtyの状態
     */
    public boolean isDirty() {
        return this.dirty;
    }

    /**
     * サムネイル情報の生データの読み取りを行う
     *
     * @param cursor カーソル
     * @return byteData
     */
    public byte[] readData(Cursor cursor) {
        // Reads the row the cursor currently points at, so the caller must move it to a row first.
        int columnData = cursor.getColumnIndex("data");
        return cursor.getBlob(columnData);
    }
}
