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
	 * @param mStatus 1: 全件, 12: ID 指定
	 */
	private void queryNotifyItems(CursorCallback callback, Long id, int mStatus) {
		// Runs asynchronously, and the cursor reaches callback.handleCursor. A status other than 1
		// or 12 starts no query, so the callback is never called.
		final AsyncQueryHandler queryHandler = new CursorQueryHandler(
				context.getContentResolver(), callback);
		StringBuffer where = new StringBuffer();

		switch (mStatus) {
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
	public Cursor queryAll() {
		// The PairDevices rows: hasNotifyItems' callers ask whether a pair is stored.
		Cursor cursor = context.getContentResolver().query(
				PassnowProvider.pairDevicesUri, null, null, null, null);

		return cursor;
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
		Cursor cursor = context.getContentResolver().query(
				PassnowProvider.notifyFilterUri, null, where.toString(),
				new String[] { packageName }, null);

		return cursor;
	}

	/**
	 * Notification Item を登録
	 * 
	 * @param notifyItemData
	 */
	public Uri insertNotifyItem(NotifyItemData notifyItemData) {

		// The key names must match the Notify_Lists columns in PassnowDatabaseHelper. An unknown
		// key makes the insert fail.
		ContentValues where = new ContentValues();
		where.put("app_icon", notifyItemData.getIcon());
		where.put("package_name", notifyItemData.getPackageName());
		where.put("app_name", notifyItemData.getAppName());
		where.put("modify_time", notifyItemData.getModifyTime());
		where.put("ticker_text", notifyItemData.getTickerText());
		where.put("title", notifyItemData.getTitle());
		where.put("text", notifyItemData.getText());
		where.put("sub_text", notifyItemData.getSubText());

		return context.getContentResolver().insert(
				PassnowProvider.notifyListsUri, where);
	}

	/**
	 * Notification Filter を取得
	 * ASyncQuery.
	 * 
	 * @param callback
	 */
	public void loadNotifyItems(CursorCallback callback) {
		// The id is only a placeholder. Status 1 does not use it.
		Long selectedGroupId = 0L;
		int status = 1;
		queryNotifyItems(callback, selectedGroupId, status);
	}

	/**
	 * Notification Filter を更新
	 *
	 * @param packageName 更新する行の _id
	 * @param notifyItemData
	 */
	public boolean updateFilterItem(String packageName, NotifyItemData notifyItemData) {
		final ContentValues values = new ContentValues();

		values.put("filter_flag", notifyItemData.getType());
		values.put("modify_time", notifyItemData.getModifyTime());
		// The packageName argument is bound against _id, not package_name. The rows-updated count
		// is discarded, so the method returns true even when no row matched.
		context.getContentResolver().update(PassnowProvider.notifyFilterUri, values,
				"_id=?", new String[] { packageName });
		return true;
	}

	/**
	 * Notification Filter を更新
	 *
	 * @param packageName 更新する行の _id
	 * @param filter_flag
	 */
	public boolean updateFilterFlag(String packageName, boolean filter_flag) {
		final ContentValues values = new ContentValues();

		values.put("filter_flag", filter_flag);
		context.getContentResolver().update(PassnowProvider.notifyFilterUri, values,
				"_id=?", new String[] { packageName });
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

		ContentValues where = new ContentValues();
		where.put("app_icon", notifyItemData.getIcon());
		where.put("app_name", notifyItemData.getAppName());
		where.put("package_name", notifyItemData.getPackageName());
		where.put("filter_flag", notifyItemData.getType());
		where.put("modify_time", notifyItemData.getModifyTime());

		return context.getContentResolver().insert(
				PassnowProvider.notifyFilterUri, where);
	}

	/**
	 * レコード件数であるかどうかを判定. ok:true, none:false
	 */
	public boolean hasNotifyItems() {
		Cursor cursor = null;
		// A null cursor and an empty cursor both count as having no items. The finally block
		// closes the cursor even after the return value is computed.
		try {
			cursor = queryAll();
			int notifyItemCount = 0;
			return ((cursor == null) || (cursor.getCount() == notifyItemCount)) ? false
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
	public void clearAll() {
		// This deletes through filesUri, not the notification tables.
		context.getContentResolver().delete(PassnowProvider.filesUri, null, null);
	}

	/**
	 * 通知情報をすべて削除.
	 */
	public int deleteAllNotifyItems() {
		int deleted = 0;
		deleted = context.getContentResolver().delete(PassnowProvider.notifyListsUri,
				null, null);
		return deleted;
	}

}
