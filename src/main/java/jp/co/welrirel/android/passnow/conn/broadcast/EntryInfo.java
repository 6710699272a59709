/*
 * Holds the size and updated time read from one existing files row during catalog sync.
 */
package jp.co.welrirel.android.passnow.conn.broadcast;

class EntryInfo {

    public long size;

    public long updated;
}
