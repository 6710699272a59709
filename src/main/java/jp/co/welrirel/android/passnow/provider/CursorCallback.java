package jp.co.welrirel.android.passnow.provider;

import android.database.Cursor;

/**
 * handleCursorを実装したい時に使用
 * <br>
 */
public interface CursorCallback {
    /**
     * カーソルを処理するメソッド
     * @param cursor
     *            カーソル
     */
    public void handleCursor(Cursor cursor);
}
