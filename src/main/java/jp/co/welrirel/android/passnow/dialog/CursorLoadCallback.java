package jp.co.welrirel.android.passnow.dialog;

import android.database.Cursor;
import android.net.Uri;

/**
 * カーソルをコールバックするクラス.
 */
class CursorLoadCallback implements jp.co.welrirel.android.passnow.query.QueryCallback {

    final ContentsListFragment mFragment; 

    /**
     * コンストラクタ.
     * @param fragment フラグメント
     */
    CursorLoadCallback(ContentsListFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void onResult(Cursor cursor, Uri uri, int type, boolean success) {
        // uri, type and success are ignored. setList treats a null or empty cursor as an empty
        // list, and setView must follow it.
        mFragment.setList(cursor);
        mFragment.setView();
    }
}
