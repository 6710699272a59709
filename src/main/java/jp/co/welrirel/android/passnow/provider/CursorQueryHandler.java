/*
 * Runs asynchronous ContentResolver queries and hands each finished cursor, whatever its token or
 * cookie, to the one callback given at construction, after the base class's own handling.
 */
package jp.co.welrirel.android.passnow.provider;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

/**
 * クエリ結果をコールバックへ渡す AsyncQueryHandler
 * 
 */
class CursorQueryHandler extends AsyncQueryHandler {

	private final CursorCallback callback;

	CursorQueryHandler(final ContentResolver cr, CursorCallback callback) {
		super(cr);
		this.callback = callback;
	}

	@Override
	protected void onQueryComplete(final int token, final Object cookie,
			final Cursor cursor) {
		super.onQueryComplete(token, cookie, cursor);
		callback.handleCursor(cursor);
	}
}
