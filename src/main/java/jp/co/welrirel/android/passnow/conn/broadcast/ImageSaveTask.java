/*
 * Saves a thumbnail carried by a ThumbResEntry. run() decodes the entry's data, stores it through
 * EntryStore under the entry's target item hash and records the new thumbnail id. A result code of
 * -2 finishes the task without saving. The finished flag stays false when there is no image or the
 * stored id is not positive.
 */
package jp.co.welrirel.android.passnow.conn.broadcast;

import android.content.Context;

import jp.co.welrirel.android.passnow.protocol.entry.ThumbResEntry;

/**
 * 画像保存タスク
 */
public class ImageSaveTask extends BaseTask implements Runnable {
    /** 画像保存処理 */
    protected EntryStore store = null;

    /** サムネイル応答エントリ */
    ThumbResEntry entry = null;

    /** 画像ID */
    long imageId = 0;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param entry ThumbResEntryオブジェクト
     */
    public ImageSaveTask(Context context, ThumbResEntry entry) {
        super(context);
        store = new EntryStore(context);
        this.entry = entry;
    }

    /**
     * サムネイル画像保存
     * @param image 画像データ
     * @param hashcode ハッシュコード
     * @return 保存結果
     */
    protected int saveImage(byte[] image, String hashcode) {
        return store.insertThumbnail(image, hashcode);
    }

    /**
     * 画像ID取得
     * @return 画像ID
     */
    public long getImageId() {
        return imageId;
    }

    @Override
    public void run() {
        ThumbResEntry inEntry = this.entry;

        // 結果が-2の場合は完了扱い
        if (inEntry != null && inEntry.getResult() == -2 ) {
            this.finished = true;
            return;
        }

        // A null entry yields no image, so the task ends unfinished.
        byte[] image = (inEntry != null) ? inEntry.decodeData() : null;

        if (image != null) {
            String hashcode = inEntry.targetItem;
            int id = saveImage(image, hashcode);
            // insertThumbnail() returns 0 for rejected input or a failed insert, leaving imageId
            // at 0 and finished false.
            if (id > 0) {
                // 正常は
                this.imageId = id;
                this.finished = true;
            }
        } else {
            this.finished = false;
        }
    }

}
