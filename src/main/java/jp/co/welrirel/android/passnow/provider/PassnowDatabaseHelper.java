/*
 * Creates and upgrades the app's SQLite database, declared as version 2. onCreate builds five
 * tables and three delete triggers through the static createTables, and onUpgrade switches on the
 * old version. It either adds a column to PairDevices or records in the default shared preferences
 * that an upgrade is needed.
 */
package jp.co.welrirel.android.passnow.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

/**
 * データベースヘルパークラス
 * 
 */
public class PassnowDatabaseHelper extends SQLiteOpenHelper {
	Context context;

	public PassnowDatabaseHelper(Context context) {
		// With version 2, an existing version-1 file reaches onUpgrade with oldVersion 1, and the
		// case 2 branch runs only once this number is raised.
		super(context, "passnow.db", null, 2);
		this.context = context;
	}

	/**
	 * テーブルをデフォルト設定にて全て作成します.
	 * 
	 * @param db
	 */
	public static void createTables(SQLiteDatabase db) {
		// テーブルの作成
		db.execSQL("CREATE TABLE Files ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "title TEXT,"
				+ "_data TEXT,"
				+ "path TEXT,"
				+ "content_size INTEGER DEFAULT -1,"
				+ "thumbnail_id INTEGER DEFAULT 0,"
				+ "pairdevices_id INTEGER DEFAULT 0,"
				+ "entry_status INTEGER DEFAULT 0,"
				+ "created INTEGER,"
				+ "updated INTEGER,"
				+ "hashcode TEXT UNIQUE NOT NULL,"
				+ "type INTEGER DEFAULT 0,"
				+ "date_taken INTEGER,"
				+ "mime_type TEXT,"
				+ "isdeleted INTEGER DEFAULT 0" + ");");
		db.execSQL("CREATE TABLE Thumbnails ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "size INTEGER DEFAULT 0,"
				+ "data BLOB DEFAULT NULL" + ");");
		db.execSQL("CREATE TABLE PairDevices ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "bluetooth_macaddress TEXT,"
				+ "wifidirect_macaddress TEXT,"
				+ "last_updated INTEGER DEFAULT 0,"
				+ "device TEXT,"
				+ "owner INTEGER DEFAULT 0,"
				+ "device_type INTEGER DEFAULT 0,"
				+ "has_telephony INTEGER DEFAULT 0,"
				+ "app_version TEXT" + ");");

		// createTables expects a database without Files, Thumbnails or PairDevices, since those
		// three statements lack IF NOT EXISTS and fail on an existing table.
		db.execSQL("CREATE TABLE IF NOT EXISTS Notify_Lists ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "app_icon BLOB DEFAULT NULL,"
				+ "app_name TEXT,"
				+ "package_name TEXT,"
				+ "modify_time INTEGER,"
				+ "ticker_text TEXT,"
				+ "title TEXT,"
				+ "text TEXT,"
				+ "sub_text TEXT" + ");");
		db.execSQL("CREATE TABLE IF NOT EXISTS Notify_Filter ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "app_icon BLOB DEFAULT NULL,"
				+ "package_name TEXT,"
				+ "app_name TEXT,"
				+ "filter_flag INTEGER DEFAULT 0,"
				+ "modify_time INTEGER" + ");");

		// トリガーの作成
		db.execSQL("CREATE TRIGGER IF NOT EXISTS filedel_cleanup "
				+ "DELETE ON Files BEGIN "
				+ " DELETE FROM Thumbnails WHERE "
				+ "_id = old.thumbnail_id; END ");
		// Files rows that pointed at a deleted thumbnail go back to thumbnail_id 0, the column
		// default.
		db.execSQL("CREATE TRIGGER IF NOT EXISTS thumbnaildel_cleanup "
				+ "DELETE ON Thumbnails BEGIN "
				+ " UPDATE Files SET thumbnail_id = 0 WHERE "
				+ "thumbnail_id = old._id; END ");
		// Deleting a paired device deletes its Files rows, which fires filedel_cleanup and removes
		// their thumbnails, so one PairDevices delete cascades through both tables.
		db.execSQL("CREATE TRIGGER IF NOT EXISTS pairinfodel_cleanup "
				+ "DELETE ON PairDevices BEGIN "
				+ " DELETE FROM Files WHERE "
				+ "pairdevices_id = old._id; END ");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		switch (oldVersion) {
			case 1:
				// Version-1 databases lack app_version, so existing PairDevices rows receive the
				// DEFAULT given here.
				db.execSQL("ALTER TABLE PairDevices ADD "
						+ "app_version TEXT DEFAULT '0.1.3'");
				// Without this break a version-1 upgrade would fall into case 2 and also set the
				// preference flag.
				break;
			case 2:
				// SharedPreferencesを利用して、アップグレードが必要な事を記録.
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("database_upgrade", true);
				editor.commit();
				break;
			default:
				break;
		}
	}
}
