/*
 * Exposes five SQLite tables (Files, Thumbnails, PairDevices, Notify_Lists and Notify_Filter)
 * through a content provider, mapping each URI to a table by its UriMatcher code. Query, insert,
 * update and delete act on codes 0 to 4. Insert also accepts four transaction URIs that begin,
 * test, roll back or commit a transaction on the helper's writable database, so changes can be
 * grouped across separate resolver calls. The column arrays fix the projection order that callers
 * such as PairDeviceDao rely on when reading by index.
 */
package jp.co.welrirel.android.passnow.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * 各テーブルへのアクセス.各テーブルにアクセスするためのUriSQLクエリの実行などを行う
 * <br>
 */
public class PassnowProvider extends ContentProvider {

    /**
     * Filesテーブル
     */
    public static final Uri filesUri =
            Uri.parse("content://jp.co.welrirel.android.passnow.provider/Files/");
    /**
     * Thumbnailsテーブル
     */
    public static final Uri thumbnailsUri =
            Uri.parse("content://jp.co.welrirel.android.passnow.provider/Thumbnails/");
    /**
     * PairDevicesテーブル
     */
    public static final Uri pairDevicesUri =
            Uri.parse("content://jp.co.welrirel.android.passnow.provider/PairDevices/");
    /**
     * NotifyListsテーブル
     */
    public static final Uri notifyListsUri =
            Uri.parse("content://jp.co.welrirel.android.passnow.provider/Notify_Lists/");
    /**
     * NotifyFilterテーブル
     */
    public static final Uri notifyFilterUri =
            Uri.parse("content://jp.co.welrirel.android.passnow.provider/Notify_Filter/");

    /**
     * トランザクション開始時の通知用
     */
    public static final Uri beginTransactionUri =
            Uri.parse("content://jp.co.welrirel.android.passnow.provider/begin_transaction/");

    /**
     * トランザクション中かを確認するための通知用
     * (トランザクション中ならこのUriを指定したinsertは成功しそのUriを返す<br>
     * トランザクション中でないなら失敗しnullを返す)
     */
    public static final Uri checkTransactionUri =
            Uri.parse("content://jp.co.welrirel.android.passnow.provider/check_transaction/");

    /**
     * トランザクションキャンセルの通知用
     */
    public static final Uri cancelTransactionUri =
            Uri.parse("content://jp.co.welrirel.android.passnow.provider/cancel_transaction/");

    /**
     * トランザクション正常終了の通知用
     */
    public static final Uri endTransactionUri =
            Uri.parse("content://jp.co.welrirel.android.passnow.provider/end_transaction/");

    private static final UriMatcher uriMatcher;
    static {
        // Codes 0 to 4 name whole tables, 10 to 14 name the same tables with a numeric id segment,
        // and 5 to 8 name the transaction commands; a URI matching none of them gets NO_MATCH,
        // which is -1.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("jp.co.welrirel.android.passnow.provider",
                "Files", 0);
        uriMatcher.addURI("jp.co.welrirel.android.passnow.provider",
                "Files/#", 10);
        uriMatcher.addURI("jp.co.welrirel.android.passnow.provider",
                "Thumbnails", 1);
        uriMatcher.addURI("jp.co.welrirel.android.passnow.provider",
                "Thumbnails/#", 11);
        uriMatcher.addURI("jp.co.welrirel.android.passnow.provider",
                "PairDevices", 2);
        uriMatcher.addURI("jp.co.welrirel.android.passnow.provider",
                "PairDevices/#", 12);
        uriMatcher.addURI("jp.co.welrirel.android.passnow.provider",
                "Notify_Lists", 3);
        uriMatcher.addURI("jp.co.welrirel.android.passnow.provider",
                "Notify_Lists/#", 13);
        uriMatcher.addURI("jp.co.welrirel.android.passnow.provider",
                "Notify_Filter", 4);
        uriMatcher.addURI("jp.co.welrirel.android.passnow.provider",
                "Notify_Filter/#", 14);
        uriMatcher.addURI("jp.co.welrirel.android.passnow.provider",
                "begin_transaction", 5);
        uriMatcher.addURI("jp.co.welrirel.android.passnow.provider",
                "check_transaction", 6);
        uriMatcher.addURI("jp.co.welrirel.android.passnow.provider",
                "cancel_transaction", 7);
        uriMatcher.addURI("jp.co.welrirel.android.passnow.provider",
                "end_transaction", 8);
    }

    /**
     * Filesテーブルカラム名一覧
     */
    public static final String[] filesColumns = {
        "_id",
        "title",
        "_data",
        "path",
        "content_size",
        "thumbnail_id",
        "pairdevices_id",
        "entry_status",
        "created",
        "updated",
        "hashcode",
        "type",
        "isdeleted",
        "date_taken",
        "mime_type",
    };

    /**
     * Thumbnailsテーブルカラム名一覧
     */
    public static final String[] thumbnailsColumns = {
        "_id",
        "size",
        "data"
    };

    /**
     * PairDevicesテーブルカラム名一覧
     */
    public static final String[] pairDevicesColumns = {
        "_id",
        "bluetooth_macaddress",
        "wifidirect_macaddress",
        "last_updated",
        "device",
        "owner",
        "device_type",
        "has_telephony",
        "app_version"
    };

    /**
     * NotifyListsテーブルカラム名一覧
     */
    public static final String[] notifyListsColumns = {
        "_id",
        "app_icon",
        "app_name",
        "package_name",
        "modify_time",
        "ticker_text",
        "title",
        "text",
        "sub_text",
    };

    /**
     * NotifyFilterテーブルカラム名一覧
     */
    public static final String[] notifyFilterColumns = {
            "_id",
            "app_icon",
            "package_name",
            "app_name",
            "filter_flag",
            "modify_time",
    };

    /**
     * データ格納用データベースオブジェクトを保持
     */
    protected SQLiteOpenHelper dbHelper;

    /**
     * Returns the number of rows deleted from the matched table. Id-form, transaction and
     * unmatched URIs fall to the default branch and return 0. Selection and arguments go straight
     * to SQLiteDatabase.delete, so a null selection removes every row.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int delete = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
        case 0: {
            delete = db.delete("Files", selection,
                    selectionArgs);
        }
            break;
        case 1:
            delete = db.delete("Thumbnails", selection,
                    selectionArgs);
            break;
        case 2:
            delete = db.delete("PairDevices", selection,
                    selectionArgs);
            break;
        case 3:
            delete = db.delete("Notify_Lists", selection,
                    selectionArgs);
            break;
        case 4:
            delete = db.delete("Notify_Filter", selection,
                    selectionArgs);
            break;
        default:
            break;
        }
        return delete;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    /**
     * For table codes, returns the table URI with the new row id appended, or null when
     * SQLiteDatabase.insert returns -1. For transaction codes, returns null, except
     * check_transaction, which returns its own URI only while a transaction is open.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri upUri = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
        case 0: {
            long rowId = db.insert("Files", null, values);
            // New row ids are positive, so a positive id marks success: a first row of 1 yields
            // the Files URI with 1 appended.
            if (rowId > 0) {
                upUri = ContentUris.withAppendedId(filesUri, rowId);
            }
        }
            break;
        case 1:
            long rowId = db.insert("Thumbnails", null, values);
            if (rowId > 0) {
                upUri = ContentUris.withAppendedId(thumbnailsUri, rowId);
            }
            break;
        case 2:
            long rowIdPairDevices = db.insert("PairDevices", null, values);
            if (rowIdPairDevices > 0) {
                upUri = ContentUris.withAppendedId(pairDevicesUri, rowIdPairDevices);
            }
            break;
        case 3:
            long rowIdNotifyLists = db.insert("Notify_Lists", null, values);
            if (rowIdNotifyLists > 0) {
                upUri = ContentUris.withAppendedId(notifyListsUri, rowIdNotifyLists);
            }
            break;
        case 4:
            long rowIdNotifyFilter = db.insert("Notify_Filter", null, values);
            if (rowIdNotifyFilter > 0) {
                upUri = ContentUris.withAppendedId(notifyFilterUri, rowIdNotifyFilter);
            }
            break;
        case 5:
            // The transaction stays open on the helper's database after this call returns.
            // SQLiteDatabase ties it to the calling thread, so the check, cancel and end calls
            // must come from that same thread, and writes made through the other methods on that
            // thread join it.
            db.beginTransaction();
            break;
        case 6:
            if (db.inTransaction() == true) {
                upUri = checkTransactionUri;
            }
            break;
        case 7:
            // Ending without setTransactionSuccessful rolls back every change made since
            // begin_transaction.
            db.endTransaction();
            break;
        case 8:
            // Marking success before endTransaction commits the changes. This case and the cancel
            // case both need an open transaction from begin_transaction.
            db.setTransactionSuccessful();
            db.endTransaction();
            break;
        default:

        }
        return upUri;
    }

    @Override
    public boolean onCreate() {
        // Always returns true; failures in the steps below are only printed.
        boolean isSuccess = true;
        Context context = getContext();
        // 各種テーブルを初期化
        dbHelper = new PassnowDatabaseHelper(context);
        // Opening the database once lets the SQLiteOpenHelper create or upgrade its tables before
        // any resolver call.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // On API level Q and later, each provider start deletes the database file named passnow.db
        // and clears the default shared preferences. Each step catches its own exception, so one
        // failing does not stop the other.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                File dbFile = context.getDatabasePath("passnow.db");
                SQLiteDatabase.deleteDatabase(dbFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor edit = prefs.edit();
                edit.clear();
                edit.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The handle is closed here; later calls reopen it through dbHelper.
        db.close();
        return isSuccess;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // The limit comes from the URI's limit query parameter: limit=20 adds LIMIT 20, and a
        // missing parameter gives null and no limit.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String limit = uri.getQueryParameter("limit");
        switch (uriMatcher.match(uri)) {
        case 0:
            qb.setTables("Files");
            break;
        case 1:
            qb.setTables("Thumbnails");
            break;
        case 2:
            qb.setTables("PairDevices");
            break;
        case 3:
            qb.setTables("Notify_Lists");
            break;
        case 4:
            qb.setTables("Notify_Filter");
            break;
        default:

        }
        // Projection, selection, arguments and sort order pass through unchanged; no grouping or
        // having clause is applied.
        return qb.query(db, projection, selection,
                selectionArgs, null, null, sortOrder, limit);
    }

    /**
     * Returns the number of rows changed in the matched table, using the same code-to-table
     * mapping as delete; all other codes return 0.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int updated = 0;
        switch (uriMatcher.match(uri)) {
        case 0:
            updated = db.update("Files", values, selection,
                    selectionArgs);
            break;
        case 1:
            updated = db.update("Thumbnails", values, selection,
                    selectionArgs);
            break;
        case 2:
            updated = db.update("PairDevices", values, selection,
                    selectionArgs);
            break;
        case 3:
            updated = db.update("Notify_Lists", values, selection,
                    selectionArgs);
            break;
        case 4:
            updated = db.update("Notify_Filter", values, selection,
                    selectionArgs);
            break;
        default:
            break;
        }
        return updated;
    }
}
