/*
 * Queries the external MediaStore files table for DCIM images and .3gp videos, newest modification
 * first. It returns a cursor whose columns follow MEDIA_COLUMNS, and the caller must close that
 * cursor. ContentResolver.query may return null.
 */
package jp.co.welrirel.android.passnow.conn.broadcast;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video.VideoColumns;

public class MediaFileQuery {
	Context context = null;

	public MediaFileQuery(Context context) {
		this.context = context;
	}

	/**
	 * Cursor column positions follow this order, so inserting or moving an entry shifts the index
	 * of every later column.
	 */
	public static final String[] MEDIA_COLUMNS = {
		MediaColumns._ID,
		MediaColumns.DATA,
		MediaColumns.SIZE,
		FileColumns.MEDIA_TYPE,
		MediaColumns.MIME_TYPE,
		MediaColumns.DATE_ADDED,
		MediaColumns.DATE_MODIFIED,
		ImageColumns.DATE_TAKEN,
		ImageColumns.LATITUDE,
		ImageColumns.LONGITUDE,
		ImageColumns.ORIENTATION,
		VideoColumns.DURATION,
		ImageColumns.WIDTH,
		ImageColumns.HEIGHT,
	};

	public Cursor queryDcimMedia() {
		ContentResolver resolver = context.getContentResolver();
		Uri uri = MediaStore.Files.getContentUri("external").buildUpon()
				.appendQueryParameter("limit", "1000")
				.build();
		// Matches images whose path contains /DCIM/, or videos whose path ends in .3gp. A .3gp
		// video outside DCIM still matches, while an image outside DCIM does not.
		StringBuilder where = new StringBuilder();
		where.append("(")
		.append(FileColumns.MEDIA_TYPE + " = " + FileColumns.MEDIA_TYPE_IMAGE).append(" AND ").append(MediaColumns.DATA + " like '%/DCIM/%'")
		.append(") OR (")
		.append(FileColumns.MEDIA_TYPE + " = " + FileColumns.MEDIA_TYPE_VIDEO).append(" AND ").append(MediaColumns.DATA + " LIKE '%.3gp'")
		.append(")");
		return resolver.query(uri, MEDIA_COLUMNS, where.toString(), null,  MediaColumns.DATE_MODIFIED + " DESC");
	}
}
