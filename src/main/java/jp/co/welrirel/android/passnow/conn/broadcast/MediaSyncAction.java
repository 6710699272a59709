/*
 * Brings the stored media table in line with the device's DCIM media. run waits until EntryStore
 * has no open transaction. loadExistingRows then opens one, marks every stored row deleted and
 * copies each row's id, path, updated time and size into parallel lists. Each media row is
 * classified against those lists by path: new paths are inserted, changed ones updated, and
 * unchanged ones unmarked. finishSync then deletes rows still marked and ends the transaction,
 * while an exception leads to restoreAll and a cancelled transaction. classifyChange must run just
 * before updateRow or restoreRow, since it leaves the matched row's id, time and size in fields
 * they read.
 */
package jp.co.welrirel.android.passnow.conn.broadcast;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.protocol.paired.DeviceInfo;
import jp.co.welrirel.android.passnow.provider.PassnowProvider;
import jp.co.welrirel.android.passnow.util.DebugLog;
import jp.co.welrirel.android.passnow.util.FileUtils;
import jp.co.welrirel.android.passnow.util.MimeTypes;

/**
 * 端末のメディア情報からDBの内容を同期する.
 * 
 */
public class MediaSyncAction extends BaseTask implements Runnable {

    /** 同期するデータを抽出する条件です。 */
    private MediaFileQuery mediaQuery;

    // マージ用の処理
    private EntryStore entryStore;
    private ContentResolver resolver;

    /**
     * Stays null, with pairId 0, when the application context is not a PassnowApplication; pairId
     * is -1 when there is no pair info.
     */
    String deviceAddress = null;
    long pairId = 0;

    // 既存行の _id, _data, updated, content_size を保持する.
    long currentRowId = -1;
    long updatedTime = -1;
    long contentSize = -1;
    /**
     * These four lists share one index per stored row, so the values at index i all describe the
     * same row.
     */
    ArrayList<Long> rowIds = new ArrayList<Long>();
    ArrayList<String> paths = new ArrayList<String>();
    ArrayList<Long> updatedTimes = new ArrayList<Long>();
    ArrayList<Long> sizes = new ArrayList<Long>();

    public MediaSyncAction(Context context) {
        super(context);
        mediaQuery = new MediaFileQuery(context);
        entryStore = new EntryStore(context);
        resolver = context.getContentResolver();

        Context appContext = context.getApplicationContext();
        if (appContext != null && (appContext instanceof PassnowApplication)) {
            PassnowApplication app = (PassnowApplication) context.getApplicationContext();
            deviceAddress = app.getBluetoothAddress();
            DeviceInfo pairDevice = app.getPairInfo();
            pairId = (pairDevice != null ? pairDevice.connectionId : -1);
        }
    }

    /**
     * 変更点の有無を検討するための現在のDB内容をフィールド変数へ取得する処理
     * 
     */
    private void loadExistingRows() {
        // Opens a batch and marks every row deleted. Rows seen again in the media scan are
        // restored by updateRow or restoreRow, and finishSync deletes whatever is still marked.
        Cursor cursor = null;
        EntryStore store = entryStore;
        try {
            store.beginTransaction();

            store.markAllDeleted();

            rowIds.clear();
            paths.clear();
            updatedTimes.clear();

            cursor = store.queryRecent();

            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getCount();
                for (int i = 0; i < count; i++) {
                    // Columns 0, 1, 3 and 5 of queryRecent fill the four lists; add(i, ...) with i
                    // counting up from 0 appends, which keeps the lists aligned.
                    rowIds.add(i, cursor.getLong(0));
                    paths.add(i, cursor.getString(1));
                    updatedTimes.add(i, cursor.getLong(3));
                    sizes.add(i, cursor.getLong(5));
                    cursor.moveToNext();
                }
            }
        } finally {
            // The transaction stays open after this method returns; finishSync or the failure
            // handler in run closes it.
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Joins the three parts with no separators and replaces a null address with a fixed
     * placeholder; for example, row id "12" and updated "345" give "12" + address + "345".
     */
    String buildHashCode(String rowId, String deviceAddr, String updatedTime) {
        StringBuilder builder = new StringBuilder();
        String address = (deviceAddr == null ? "00:00:00:00:00:00" : deviceAddr);
        builder.append(rowId).append(address).append(updatedTime);
        return builder.toString();
    }

    /**
     * Matches media rows to existing rows by path. Media columns: 1 is path, 2 is size, 6 is
     * updated. Any path match sets currentRowId, even when nothing changed, because updateRow and
     * restoreRow read it. A null cursor gives NONE.
     */
    ChangeType classifyChange(Cursor cursor) {
        ChangeType changeType = ChangeType.NONE;

        do {
            if (cursor == null) {
                break;
            }

            // _data, updated, content_size を対象として、変更状況を確認する.
            String path = cursor.getString(1);
            long updated = cursor.getLong(6);
            long size = cursor.getLong(2);
            // Paths must match exactly; if stored paths repeat, only the first index is used.
            if (paths.contains(path)) {
                int index = paths.indexOf(path);
                long updatedTime = updatedTimes.get(index);
                long currentSize = sizes.get(index);

                // 対象が既に存在するが更新が必要な場合
                currentRowId = rowIds.get(index);
                // A different modified time or a different size counts as an update; for example,
                // the same time with size 100 stored and 120 now gives UPDATE.
                if (updatedTime != updated || currentSize != size) {
                    changeType = ChangeType.UPDATE;
                    this.updatedTime = updated;
                    contentSize = size;
                }
            } else {
                changeType = ChangeType.INSERT;
            }
        } while (false);

        return changeType;
    }

    /**
     * 必要に応じて同期の衝突を回避するための待機処理をおこなう.
     * 
     */
    void waitIfConflicting() {
        // Polls every second for as long as isInTransaction() returns true. There is no timeout.
        EntryStore store = entryStore;
        while (store.isInTransaction()) {
            if (DebugLog.debugEnabled) {
                DebugLog.logDebug("waitIfConflicting() -> sleep ...");
            }
            FileUtils.sleep(1000);
            if (DebugLog.debugEnabled) {
                DebugLog.logDebug("waitIfConflicting() <- sleep");
            }
        }
        if (DebugLog.debugEnabled) {
            DebugLog.logDebug("waitIfConflicting()");
        }
    }

    /**
     * DBに行を追加する
     */
    void insertRow(Cursor cursor, ContentValues values) {
        ContentResolver contentResolver = resolver;
        values.clear();
        String path = cursor.getString(1);
        // The title is the part after the last slash, so "/DCIM/a.jpg" gives "a.jpg"; a path
        // without a slash is used whole because lastIndexOf returns -1.
        String title = path.substring(path.lastIndexOf("/") + 1);
        String mime = cursor.getString(4);

        values.put("_data", path);
        values.put("path", path);
        values.put("title", title);
        values.put("content_size", cursor.getLong(2));
        values.put("pairdevices_id", pairId);
        values.put("created", cursor.getLong(5));
        values.put("updated", cursor.getLong(6));
        values.put("date_taken", cursor.getLong(7));
        values.put("mime_type", cursor.getString(4));
        values.put("type", MimeTypes.classifyMimeType(mime, null, path));
        values.put("entry_status", 1);
        // The hash needs the new row's id, so the row is inserted with an empty hash and updated
        // once the id is known.
        values.put("hashcode", "");
        Uri uri = contentResolver.insert(PassnowProvider.filesUri, values);

        // The id is whatever remains of the returned URI after the filesUri text is removed.
        String newRowId = uri.toString().replace(PassnowProvider.filesUri.toString(), "");
        values.put("hashcode",
                buildHashCode(newRowId, deviceAddress, values.getAsString("updated")));

        // values still holds every column from the insert, so this update rewrites them together
        // with the new hash.
        contentResolver.update(PassnowProvider.filesUri, values, "_id=?", new String[] {
            newRowId
        });
    }

    public void finishSync() {
        // Deletes the rows that no media entry matched during this pass, then ends the transaction
        // that loadExistingRows began.
        entryStore.deleteMarked();
        entryStore.endTransaction();
    }

    /**
     * DBの行を更新する
     */
    public void updateRow(Cursor cursor, ContentValues values) {
        // All three values come from the fields set by the preceding classifyChange call.
        long id = currentRowId;
        long updated = updatedTime;
        long size = contentSize;
        ContentResolver contentResolver = resolver;
        values.clear();
        // The hash is rebuilt from the row id and the new modified time, so it changes whenever
        // the file's time changes.
        values.put("hashcode", buildHashCode(String.valueOf(currentRowId), deviceAddress, String.valueOf(updated)));
        values.put("content_size", size);
        values.put("updated", updated);
        // isdeleted 0 removes the mark set by loadExistingRows, so finishSync keeps the row.
        values.put("isdeleted", 0);
        values.put("thumbnail_id", 0);
        contentResolver.update(PassnowProvider.filesUri, values, "_id=?", new String[] {
            String.valueOf(id)
        });
    }

    /**
     * 変更の無い既存の行を削除対象から戻す
     */
    public void restoreRow(Cursor cursor, ContentValues values) {
        // This only removes the deleted mark from an unchanged row so finishSync keeps it.
        long id = currentRowId;
        entryStore.restoreById(id);
    }

    @Override
    public void run() {
        Cursor cursor = null;
        ContentValues values = new ContentValues();

        try {
            // Waiting first keeps this pass from opening its batch while another transaction is
            // still open.
            waitIfConflicting();
            loadExistingRows();

            cursor = mediaQuery.queryDcimMedia();

            if (cursor != null && cursor.moveToFirst()) {
                ChangeType type;
                int count = cursor.getCount();
                for (int i = 0; i < count; i++) {
                    type = classifyChange(cursor);
                    switch (type) {
                        case INSERT:
                            insertRow(cursor, values);
                            break;
                        case UPDATE:
                            updateRow(cursor, values);
                            break;
                        default:
                            restoreRow(cursor, values);
                            break;
                    }
                    cursor.moveToNext();
                }
            }

            finishSync();
        } catch (Exception e) {
            // When a failure happens before finishSync, restoreAll runs before cancelTransaction,
            // and the marked rows are never deleted by this pass.
            entryStore.restoreAll();
            entryStore.cancelTransaction();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
