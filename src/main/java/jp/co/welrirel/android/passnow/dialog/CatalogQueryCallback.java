package jp.co.welrirel.android.passnow.dialog;

import android.database.Cursor;
import android.net.Uri;

/**
 * Requests a thumbnail for every recent entry whose thumbnail id is 0. If none needs one, it opens
 * the contents screen at once.
 */
class CatalogQueryCallback implements jp.co.welrirel.android.passnow.query.QueryCallback {
	final WifiSessionReceiver outer;

	CatalogQueryCallback(final WifiSessionReceiver outer2) {
		outer = outer2;
	}

	@Override
	public void onResult(final Cursor cursor, final Uri uri, final int opid, final boolean canceled) {
		if (cursor == null) {
			return;
		}
		// An empty result opens the contents screen immediately.
		if (cursor.getCount() == 0) {
			cursor.close();
			jp.co.welrirel.android.passnow.util.AppLog.warn(TopFragment.CURRENT_CLASS_TAG + "created. go contentselect(but empty).");
			outer.fragment.setClickFlg(false);
			outer.fragment.stopCommonDialogFragment(CommonLoadingDialogFragment.class.getSimpleName());
			outer.fragment.releaseWakeLock();
			outer.fragment.startContentsFragment();
		} else {
			cursor.moveToFirst();
			boolean looped = true;
			do {
				// サムネイル更新判定
				outer.fragment.info.readThumbnailId(cursor);
				long updatetime = outer.fragment.info.getThumbnailId();
				// After the loop, info keeps the hash of the last requested row, which
				// ACTION_THUMBNAIL compares against.
				if (updatetime == 0) {
					outer.fragment.info.readHashCode(cursor);
					String id = outer.fragment.info.getHashCode();
					jp.co.welrirel.android.passnow.util.AppLog.warn(TopFragment.CURRENT_CLASS_TAG + "request id=" + updatetime + " hash=" + id);
					outer.fragment.mConnectionWorker.startThumbnailRequest(-1, id);
					looped = false;
				}
			} while(cursor.moveToNext());

			cursor.close();

			// When any request was sent, the contents screen opens from the thumbnail broadcast
			// instead.
			if(looped){
				// 要求無い場合は完了時に開く
				outer.fragment.setClickFlg(false);
				outer.fragment.stopCommonDialogFragment(CommonLoadingDialogFragment.class.getSimpleName());
				outer.fragment.releaseWakeLock();
				outer.fragment.startContentsFragment();
			}
		}
	}

}
