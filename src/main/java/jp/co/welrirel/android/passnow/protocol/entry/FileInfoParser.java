package jp.co.welrirel.android.passnow.protocol.entry;

import android.database.Cursor;

import jp.co.welrirel.android.passnow.util.FileUtils;

public class FileInfoParser {

	/**
	 * Creates a FileInfo from the data at the current position in the Cursor.
	 * 
	 * @param cur
	 *            Cursor containing the file info in its current state.
	 * @return A FileInfo which is no longer tied to the Cursor (i.e. the
	 *         strings are properly retrieved), or null if the Cursor is past
	 *         its last row or reading fails.
	 */
	public static FileInfo fromCursor(Cursor cur) {
		// Returns null both past the last row and on any read error, such as a missing column or a
		// closed cursor, so callers cannot tell the two cases apart.
		try {
			if (cur.isAfterLast()) {
				return null;
			} else {
				FileInfo result = new FileInfo();
				// Column indices: 0 id, 1 path, 2 timestamp, 4 date taken,
				// 5 size, 6 hash, 7 name, 8 data type
				result.rowId = cur.getLong( 0 );
				result.name = cur.getString( 7 );
				result.hashCodeText = cur.getString( 6 );
				result.fileSize = cur.getLong( 5 );
				result.timestamp = cur.getLong( 2 );
				result.dateTaken = cur.getLong( 4 );
				result.dataType = cur.getInt( 8 );
				result.actualPath = cur.getString( 1 );
				// The MIME type is derived from the path in column 1, not read from a column of
				// its own.
				result.mimeType = FileUtils.getMimeType( cur.getString( 1 ) );
				return result;
			}
		} catch ( Exception e ) {
			return null;
		}
	}
}
