package jp.co.welrirel.android.passnow.provider;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import jp.co.welrirel.android.passnow.notify.NotifyItemData;

/**
 * 通知情報用 Dao クラス
 *
 */
public class NotifyItemDao {
	Context context;

	public NotifyItemDao(Context context) {
		super();
		this.context = context;
	}

	/**
	 * クエリを実行
	 * 
	 * @param callback
	 * @param id
	 * @param status 1: 全件, 12: ID 指定
	 */
	private void queryFilterItems(CursorCallback callback, Long id, int status) {
		// Runs asynchronously, and the cursor reaches callback.handleCursor. A status other than 1
		// or 12 starts no query, so the callback is never called.
		final AsyncQueryHandler queryHandler = new CursorQueryHandler(
				context.getContentResolver(), callback);
		StringBuffer where = new StringBuffer();

		switch (status) {
		// The selection is an empty string, so every filter row is returned. id is ignored here
		// and may be null.
		case 1:
			queryHandler.startQuery(0, null, PassnowProvider.notifyFilterUri, null,
					where.toString(), null, "modify_time DESC");
			break;
		// id must be non-null here because it is turned into the bound argument.
		case 12:
			where.append("_id").append("=?");
			queryHandler.startQuery(0, null, PassnowProvider.notifyFilterUri, null,
					where.toString(), new String[] { id.toString() },
					"modify_time DESC");
			break;
		default:
			break;
		}
	}

	/**
	 * Notification Item を削除
	 * 
	 * @param rowId
	 */
	public int deleteNotifyById(final Integer rowId) {
		StringBuffer where = new StringBuffer();
		where.append("").append("_id").append("=?");
		// Returns the number of rows removed, which is 0 when no row has that _id. A null rowId
		// throws before the delete runs.
		return context.getContentResolver().delete(
				PassnowProvider.notifyListsUri, where.toString(),
				new String[] { rowId.toString() });
	}

	/**
	 * 全件取得
	 */
	public Cursor queryPairDevices() {
		// The PairDevices rows: hasPairDevice's callers ask whether a pair is stored.
		return context.getContentResolver().query(
				PassnowProvider.pairDevicesUri, null, null, null, null);
	}

	/**
	 * Notification Filter をパッケージ指定で取得
	 * 
	 * @param packageName
	 */
	public Cursor queryFilterByPackage(String packageName) {
		StringBuffer where = new StringBuffer();
		where.append("package_name").append("=?");
		// The caller owns the returned cursor and must close it. It may be null.
		return context.getContentResolver().query(
				PassnowProvider.notifyFilterUri, null, where.toString(),
				new String[] { packageName }, null);
	}

	/**
	 * Notification Item を登録
	 * 
	 * @param notifyItemData
	 */
	public Uri insertNotifyItem(NotifyItemData notifyItemData) {

		// The key names must match the Notify_Lists columns in PassnowDatabaseHelper. An unknown
		// key makes the insert fail.
		ContentValues values = new ContentValues();
		values.put("app_icon", notifyItemData.getIcon());
		values.put("package_name", notifyItemData.getPackageName());
		values.put("app_name", notifyItemData.getAppName());
		values.put("modify_time", notifyItemData.getModifyTime());
		values.put("ticker_text", notifyItemData.getTickerText());
		values.put("title", notifyItemData.getTitle());
		values.put("text", notifyItemData.getText());
		values.put("sub_text", notifyItemData.getSubText());

		return context.getContentResolver().insert(
				PassnowProvider.notifyListsUri, values);
	}

	/**
	 * Notification Filter を取得
	 * ASyncQuery.
	 * 
	 * @param callback
	 */
	public void loadFilterItems(CursorCallback callback) {
		// The id is only a placeholder. Status 1 does not use it.
		Long id = 0L;
		int status = 1;
		queryFilterItems(callback, id, status);
	}

	/**
	 * Notification Filter を更新
	 *
	 * @param rowId 更新する行の _id
	 * @param notifyItemData
	 */
	public boolean updateFilterItem(String rowId, NotifyItemData notifyItemData) {
		final ContentValues values = new ContentValues();

		values.put("filter_flag", notifyItemData.getType());
		values.put("modify_time", notifyItemData.getModifyTime());
		// The rows-updated count is discarded, so the method returns true even when no row
		// matched.
		context.getContentResolver().update(PassnowProvider.notifyFilterUri, values,
				"_id=?", new String[] { rowId });
		return true;
	}

	/**
	 * Notification Filter を更新
	 *
	 * @param rowId 更新する行の _id
	 * @param filterFlag
	 */
	public boolean updateFilterFlag(String rowId, boolean filterFlag) {
		final ContentValues values = new ContentValues();

		values.put("filter_flag", filterFlag);
		context.getContentResolver().update(PassnowProvider.notifyFilterUri, values,
				"_id=?", new String[] { rowId });
		return true;
	}

	/**
	 * Notification Filter を削除
	 * 
	 * @param rowId
	 */
	public int deleteFilterById(final Integer rowId) {
		StringBuffer where = new StringBuffer();
		where.append("").append("_id").append("=?");
		return context.getContentResolver().delete(
				PassnowProvider.notifyFilterUri, where.toString(),
				new String[] { rowId.toString() });
	}

	/**
	 * Notification Filter を登録
	 *
	 * @param notifyItemData
	 */
	public Uri insertFilterItem(NotifyItemData notifyItemData) {

		ContentValues values = new ContentValues();
		values.put("app_icon", notifyItemData.getIcon());
		values.put("app_name", notifyItemData.getAppName());
		values.put("package_name", notifyItemData.getPackageName());
		values.put("filter_flag", notifyItemData.getType());
		values.put("modify_time", notifyItemData.getModifyTime());

		return context.getContentResolver().insert(
				PassnowProvider.notifyFilterUri, values);
	}

	/**
	 * レコード件数であるかどうかを判定. ok:true, none:false
	 */
	public boolean hasPairDevice() {
		Cursor cursor = null;
		// A null cursor and an empty cursor both count as having no paired device. The finally block
		// closes the cursor even after the return value is computed.
		try {
			cursor = queryPairDevices();
			return ((cursor == null) || (cursor.getCount() == 0)) ? false
					: true;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * レコード件数を取得
	 */
	public int countNotifyItems() {
		Cursor cursor = null;
		int count = 0;
		try {
			// Returns 0 when the resolver gives back a null cursor.
			cursor = context.getContentResolver().query(
					PassnowProvider.notifyListsUri, null, null, null, null);
		} finally {
			if (cursor != null) {
				count = cursor.getCount();
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * レコード件数を取得
	 */
	public int countFilterItems() {
		Cursor cursor = null;
		int count = 0;
		try {
			cursor = context.getContentResolver().query(
					PassnowProvider.notifyFilterUri, null, null, null, null);
		} finally {
			if (cursor != null) {
				count = cursor.getCount();
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * 最新の 100件を取得
	 */
	public Cursor queryRecentNotifyItems() {
		// ContentResolver.query has no separate limit parameter, so LIMIT travels inside the sort
		// order. The rows are ordered by _id, so "recent" means most recently inserted, not the
		// latest modify_time.
		String sort = "_id DESC limit 100";
		return context.getContentResolver().query(PassnowProvider.notifyListsUri,
				null, null, null, sort);
	}

	/**
	 * 最古の 1件を取得
	 */
	public Cursor queryOldestNotifyItem() {
		String sort = "_id ASC limit 1";
		return context.getContentResolver().query(PassnowProvider.notifyListsUri,
				null, null, null, sort);
	}

	/**
	 * 最新の 1件を取得
	 */
	public Cursor queryNewestNotifyItem() {
		String sort = "_id DESC limit 1";
		return context.getContentResolver().query(PassnowProvider.notifyListsUri,
				null, null, null, sort);
	}

	/**
	 * 最古のフィルタアイテムを 1件取得
	 */
	public Cursor queryOldestFilterItem() {
		String sort = "_id ASC limit 1";
		return context.getContentResolver().query(PassnowProvider.notifyFilterUri,
				null, null, null, sort);
	}

	/**
	 * 全ファイル削除
	 */
	public void deleteAllFiles() {
		// This deletes through filesUri, not the notification tables.
		context.getContentResolver().delete(PassnowProvider.filesUri, null, null);
	}

	/**
	 * 通知情報をすべて削除.
	 */
	public int deleteAllNotifyItems() {
		return context.getContentResolver().delete(PassnowProvider.notifyListsUri,
				null, null);
	}

}
