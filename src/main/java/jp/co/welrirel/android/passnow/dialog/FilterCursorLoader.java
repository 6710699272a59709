/*
 * Turns rows of the notification-filter cursor into NotificationFilterItem objects, appends them
 * to the fragment's list, and then either hides the list view or hands the items to the adapter
 * and attaches it. A non-null cursor is closed on every path, including when it is empty or when
 * reading throws.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import jp.co.welrirel.android.passnow.model.NotificationFilterItem;
import jp.co.welrirel.android.passnow.provider.CursorCallback;

class FilterCursorLoader implements CursorCallback {
    final NotificationFilterFragment owner;

    FilterCursorLoader(NotificationFilterFragment owner) {
        this.owner = owner;
    }

    @Override
    public void handleCursor(Cursor cursor) {
        // An empty cursor makes moveToFirst return false, so the cursor is only closed and the
        // list view and adapter are left unchanged.
        if (cursor != null && cursor.moveToFirst()) {
            try {
                Bitmap appIcon = null;
                do {
                    // a row without an icon must not reuse the previous row's icon
                    appIcon = null;
                    // A null blob leaves appIcon null; otherwise the bytes are decoded, and
                    // BitmapFactory may also return null for bytes it cannot decode.
                    final byte[] appIconBuf = cursor.getBlob(cursor.getColumnIndex("app_icon"));
                    if (appIconBuf != null) {
                        appIcon = BitmapFactory.decodeByteArray(appIconBuf, 0, appIconBuf.length);
                    }

                    String id = cursor.getString(cursor.getColumnIndex("_id"));
                    String appname = cursor.getString(cursor.getColumnIndex("app_name"));
                    // The flag is stored as an int, and only 1 counts as filtered.
                    int filterFlag = cursor.getInt(cursor.getColumnIndex("filter_flag"));
                    NotificationFilterItem item = new NotificationFilterItem(id, appIcon, appname, filterFlag == 1);

                    owner.mNotificationFilterItems.add(item);
                } while (cursor.moveToNext());

                if (owner.mNotificationFilterItems.size() == 0) {
                    owner.mListView.setVisibility(View.GONE);
                } else {
                    owner.mAdapter.setItems(owner.mNotificationFilterItems);
                    owner.mListView.setAdapter(owner.mAdapter);
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
    }
}
