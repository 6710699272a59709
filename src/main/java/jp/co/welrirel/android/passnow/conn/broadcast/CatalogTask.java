/*
 * Builds a catalog from EntryStore's recent-entry cursor, with one FileInfo per row. It then
 * stores the catalog object as the task result and its Gson JSON form as the tag. run() does all
 * the work, so the task can be handed to any Thread or Executor as a Runnable.
 */
package jp.co.welrirel.android.passnow.conn.broadcast;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;

import java.util.ArrayList;

import jp.co.welrirel.android.passnow.protocol.entry.CATALOG_RESEntry;
import jp.co.welrirel.android.passnow.protocol.entry.FileInfo;
import jp.co.welrirel.android.passnow.protocol.entry.FileInfoParser;

public class CatalogTask extends BaseTask implements Runnable {
	public CatalogTask(Context context) {
		super(context);
	}

	@Override
	public void run() {
		EntryStore entryStore = new EntryStore(context);
		Cursor cursor = null;
		try {
			cursor = entryStore.queryRecent();
			CATALOG_RESEntry entry = new CATALOG_RESEntry();
			entry.mMediaItemCount = 0;
			entry.mPublishDate = currentTime();
			entry.mMediaItems = new ArrayList<FileInfo>();

			// A null or empty cursor leaves the count at 0 and the list empty, and that empty
			// catalog is still serialized. With 3 rows the count becomes 3 and the loop reads rows
			// 0 to 2 in order, moving the cursor after each one.
			if (cursor != null && cursor.moveToFirst()) {
				entry.mMediaItemCount = cursor.getCount();
				for (int i = 0; i < entry.mMediaItemCount; i++) {
					FileInfo info = FileInfoParser.fromCursor(cursor);
					entry.mMediaItems.add(info);
					cursor.moveToNext();
				}
			}

			Gson gson = new Gson();
		    String serialized = gson.toJson(entry);

			finished = true;
			setResult(entry);
			setTag(serialized);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	protected long currentTime() {
		return System.currentTimeMillis();
	}
}
