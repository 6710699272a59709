/*
 * Runs a media sync, then rebuilds the thumbnail of every entry returned by the entry store's
 * recent query. Finally it broadcasts UI action 10002 through the owning service's broadcaster.
 * Timing is logged only when debug logging is on.
 */
package jp.co.welrirel.android.passnow.conn;

import android.database.Cursor;

import jp.co.welrirel.android.passnow.conn.broadcast.EntryStore;
import jp.co.welrirel.android.passnow.conn.broadcast.MakeThumbnailAction;
import jp.co.welrirel.android.passnow.conn.broadcast.MediaSyncAction;
import jp.co.welrirel.android.passnow.util.DebugLog;

class ThumbnailUpdateTask implements Runnable {

	final AbstractConnectionService owner;

	ThumbnailUpdateTask(final AbstractConnectionService abstractConnectionService) {
		owner = abstractConnectionService;
	}

	@Override
	public void run() {

		Cursor recentEntries = null;
		new MediaSyncAction(owner.context).run();

		//サムネイル更新
		if(DebugLog.debugEnabled) {
			DebugLog.markStartTime();
		}
		try {
			recentEntries = new EntryStore(owner.context)
					.queryRecent();
			// An empty cursor fails moveToFirst, so the loop is skipped and only the broadcast
			// follows.
			if (recentEntries != null && recentEntries.moveToFirst()) {
				final int entries = recentEntries.getCount();
				for (int i = 0; i < entries; i++) {
					final long id = recentEntries.getLong(0);
					final String path = recentEntries.getString(6);
					new MakeThumbnailAction(
							owner.context, id, path).run();
					recentEntries.moveToNext();
				}
			}
		} finally {
			// Closed in finally, so a thumbnail build that throws still releases the cursor.
			if (recentEntries != null) {
				recentEntries.close();
			}
		}
		if(DebugLog.debugEnabled) {
			DebugLog.stopTimer("doAllThumbnailUpdate()");
		}

		owner.broadcaster.sendUiAction(0, 10002, false);

	}
}
