package jp.co.welrirel.android.passnow.query;

import android.database.Cursor;
import android.net.Uri;

/**
 * クエリーコールバックＩＮ／ＯＵＴ
 */
public interface QueryCallback {

	/**
	 * Called once per finished query; cursor may be null, and hasCursor is true only when it is
	 * not.
	 */
	void onResult(Cursor cursor, Uri uri, int type, boolean hasCursor);

}
