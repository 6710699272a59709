/*
 * Classifies a media row as new, changed or unchanged against the stored rows.
 */
package jp.co.welrirel.android.passnow.conn.broadcast;

// 変更確認で用いる分類.
enum ChangeType {
    INSERT, UPDATE, NONE
}
