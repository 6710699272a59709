/*
 * Handles the result of the recent-entries query started for ACTION_CATALOG. It walks the rows,
 * asks the connection worker for each missing thumbnail by hash, and leaves fragment.info holding
 * the hash of the last requested row. The ACTION_THUMBNAIL branch of WifiSessionReceiver waits for
 * that hash.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.database.Cursor;
import android.net.Uri;

/**
 * Requests a thumbnail for every recent entry whose thumbnail id is 0. If none needs one, it opens
 * the contents screen at once.
 */
class CatalogQueryCallback implements jp.co.welrirel.android.passnow.query.QueryCallback {
	final WifiSessionReceiver receiver;

	CatalogQueryCallback(final WifiSessionReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onResult(final Cursor cursor, final Uri uri, final int type, final boolean success) {
		// A null cursor returns without closing the loading dialog or clearing the click flag.
		if (cursor == null) {
			return;
		}
		if (cursor.getCount() == 0) {
			cursor.close();
			jp.co.welrirel.android.passnow.util.AppLog.warn(TopFragment.CURRENT_CLASS_TAG + "created. go contentselect(but empty).");
			receiver.fragment.setClickFlg(false);
			receiver.fragment.stopCommonDialogFragment(CommonLoadingDialogFragment.class.getSimpleName());
			receiver.fragment.releaseWakeLock();
			receiver.fragment.startContentsFragment();
		} else {
			cursor.moveToFirst();
			boolean nothingRequested = true;
			// fragment.info is reused for every row. For example, rows with ids 5, 0 (hash A) and
			// 0 (hash B) send two requests and leave hash B, so the contents screen opens when B's
			// thumbnail arrives.
			do {
				// サムネイル更新判定
				receiver.fragment.info.readThumbnailId(cursor);
				long thumbnailId = receiver.fragment.info.getThumbnailId();
				if (thumbnailId == 0) {
					receiver.fragment.info.readHashCode(cursor);
					String hash = receiver.fragment.info.getHashCode();
					jp.co.welrirel.android.passnow.util.AppLog.warn(TopFragment.CURRENT_CLASS_TAG + "request id=" + thumbnailId + " hash=" + hash);
					receiver.fragment.mConnectionWorker.startThumbnailRequest(-1, hash);
					nothingRequested = false;
				}
			} while(cursor.moveToNext());

			cursor.close();

			if(nothingRequested){
				// 要求無い場合は完了時に開く
				receiver.fragment.setClickFlg(false);
				receiver.fragment.stopCommonDialogFragment(CommonLoadingDialogFragment.class.getSimpleName());
				receiver.fragment.releaseWakeLock();
				receiver.fragment.startContentsFragment();
			}
		}
	}

}
