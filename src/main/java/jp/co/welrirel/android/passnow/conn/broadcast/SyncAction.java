/*
 * Lists the outcomes classify() gives a catalog item: insert a new row, replace an existing one,
 * or keep it unchanged.
 */
package jp.co.welrirel.android.passnow.conn.broadcast;

enum SyncAction {

    INSERT,
    UPDATE,
    NONE;
}
