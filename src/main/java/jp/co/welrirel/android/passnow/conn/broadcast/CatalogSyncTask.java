/*
 * Synchronizes the local files table with a received catalog of media items. run() opens a
 * provider transaction, flags every row deleted and loads the existing rows into a map keyed by
 * hashcode. Each catalog item is then classified: new items are inserted, changed ones replaced
 * and unchanged ones unflagged. On success, rows still flagged are removed, the pair device's
 * last_updated takes the catalog publish date and the transaction ends. On cancel or exception all
 * flags are restored and the transaction is cancelled.
 */
package jp.co.welrirel.android.passnow.conn.broadcast;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.protocol.entry.CATALOG_RESEntry;
import jp.co.welrirel.android.passnow.protocol.entry.FileInfo;
import jp.co.welrirel.android.passnow.provider.PassnowProvider;

public class CatalogSyncTask extends BaseTask implements Runnable {

    /**
     * One ContentValues reused by several methods; each clears it before filling it.
     */
    ContentValues values = new ContentValues();

    ContentResolver resolver;

    CATALOG_RESEntry catalog;

    EntryStore store;

    /**
     * Size and updated time of rows present before the sync, keyed by hashcode; filled by
     * loadExisting() and read by classify().
     */
    HashMap<String, EntryInfo> entriesByHash = new HashMap<String, EntryInfo>();

    /**
     * Stays 0 unless the application object is a PassnowApplication; with 0 finishSync() skips the
     * pair device update, and inserted rows carry 0.
     */
    long pairDeviceId = 0;

    public CatalogSyncTask(Context context, CATALOG_RESEntry catalog) {
        super(context);
        this.catalog = catalog;
        this.resolver = context.getContentResolver();
        this.store = new EntryStore(this.context);

        Context appContext = context.getApplicationContext();
        if (appContext != null && appContext instanceof PassnowApplication) {
            pairDeviceId = ((PassnowApplication) context.getApplicationContext()).getPairInfo().connectionId;
        }
    }

    /**
     * 更新種類を分類する。
     * 
     * @param finfo FileInfoオブジェクト
     * @return 更新種類を表す列挙型
     */
    SyncAction classify(FileInfo finfo) {
        // Example: hash absent from the map gives INSERT; stored size 1024 and catalog size 1024
        // gives NONE; stored 1024 and catalog 2048 gives UPDATE.
        SyncAction action = SyncAction.INSERT;
        Cursor cursor = null;
        try {
            EntryInfo existingInfo = entriesByHash.get(finfo.hashCodeText);
            if (existingInfo != null) {
                action = SyncAction.UPDATE;
                if (existingInfo.size == finfo.fileSize) {
                    action = SyncAction.NONE;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return action;
    }

    /**
     * Order matters: the transaction begins and every row is flagged before the rows are read, so
     * any row whose hash never reappears stays flagged for deleteMarked().
     */
    void loadExisting() {
        values.clear();
        store.beginTransaction();
        store.markAllDeleted();
        Cursor cursor = null;
        try {
            // A limit of -1 adds no limit parameter, so every type 3 or 5 row is read; indexes 3,
            // 5 and 6 are updated, content_size and hashcode in ENTRY_COLUMNS.
            cursor = store.queryRecentLimited(-1);
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0, num = cursor.getCount(); i < num; i++) {
                    EntryInfo einfo = new EntryInfo();
                    einfo.size = cursor.getLong(5);
                    einfo.updated = cursor.getLong(3);
                    entriesByHash.put(cursor.getString(6), einfo);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    void finishSync() {
        // Removes rows neither restored nor reinserted during this sync.
        store.deleteMarked();
        if (pairDeviceId > 0) {
            values.clear();
            values.put("last_updated", catalog.mPublishDate);
            resolver.update(
                    PassnowProvider.pairDevicesUri,
                    values,
                    "_id = ?", new String[] {
                        Long.toString(pairDeviceId)
                    });
        }
        // Ends the transaction opened in loadExisting() only after all writes above.
        store.endTransaction();
    }

    /**
     * New rows start with entry_status 0 and isdeleted 0, and their updated column holds the
     * catalog publish date rather than a per-file time.
     */
    boolean insertEntry(FileInfo finfo) {
        values.clear();
        values.put("title", finfo.name);
        values.put("path", finfo.actualPath);
        values.put("hashcode", finfo.hashCodeText);
        values.put("content_size", finfo.fileSize);
        values.put("updated", catalog.mPublishDate);
        values.put("created", finfo.timestamp);
        values.put("date_taken", finfo.dateTaken);
        values.put("mime_type", finfo.mimeType);
        values.put("type", finfo.dataType);
        values.put("pairdevices_id", pairDeviceId);
        values.put("entry_status", 0);
        values.put("isdeleted", 0);
        resolver.insert(PassnowProvider.filesUri, values);
        return true;
    }

    /**
     * Clears every deleted flag set by loadExisting() before cancelling the transaction, so no row
     * is lost on abort.
     */
    void abortSync() {
        if (catalog != null) {
            catalog = null;
        }
        store.restoreAll();
        store.cancelTransaction();
    }

    /**
     * Replaces the row by deleting all rows with the hash and inserting afresh, so the row gets a
     * new _id and loses columns insertEntry() does not set, such as thumbnail_id.
     */
    boolean updateEntry(FileInfo finfo) {
        deleteByHash(finfo);
        insertEntry(finfo);
        return true;
    }

    /**
     * HASHCODEで、データの削除を行う。
     * 
     * @param finfo ファイル情報
     * @return 成否
     */
    boolean deleteByHash(FileInfo finfo) {
        // Builds the selection "hashcode=?" with the hash passed as the bound argument.
        StringBuffer sb = new StringBuffer();
        sb.append("").append("hashcode").append("=?");
        context.getContentResolver().delete(PassnowProvider.filesUri,
                sb.toString(),
                new String[] {
                    finfo.hashCodeText
                });

        return true;
    }

    /**
     * Clears the deleted flag so finishSync() keeps this unchanged row.
     */
    boolean restoreEntry(FileInfo finfo) {
        store.restoreByHash(finfo.hashCodeText);
        return true;
    }

    @Override
    public void run() {
        // Works on a local reference because abortSync() sets the field to null.
        CATALOG_RESEntry entry = this.catalog;
        // Returns before the transaction is begun, so nothing needs undoing.
        if (entry == null || resolver == null) {
            return;
        }
        try {
            loadExisting();
            // Syncs only while not canceled. A cancel seen before the loop, before any item
            // or after the loop aborts and restores.
            if (!super.isCanceled()) {
                for (int i = 0, num = entry.mMediaItemCount; i < num; i++) {
                    if (super.isCanceled()) {
                        abortSync();
                        return;
                    }
                    FileInfo f = entry.get(i);
                    switch (classify(f)) {
                        case INSERT:
                            insertEntry(f);
                            break;
                        case UPDATE:
                            updateEntry(f);
                            break;
                        case NONE:
                            restoreEntry(f);
                            break;
                        default:
                            break;
                    }
                }
                if (super.isCanceled()) {
                    abortSync();
                    return;
                }
                finishSync();
                this.finished = true;
            } else {
                abortSync();
            }
        } catch (Exception e) {
            abortSync();
        }
    }
}
