/*
 * Asks the platform media scanner to index one file with the given MIME type, using the
 * application context. There is no completion callback, so the caller gets no notice when scanning
 * ends, and any exception is printed and dropped.
 */
package jp.co.welrirel.android.passnow.conn.broadcast;

import android.content.Context;
import android.media.MediaScannerConnection;

import jp.co.welrirel.android.passnow.util.DebugLog;

public class MediaScanRequester {
	Context context = null;

	public MediaScanRequester(Context context) {
		this.context = context;
	}

	public void requestMediaScan(String path, String mimetype) {
		String[] scanFiles = {path};
		String[] mimeType = {mimetype};
		if (DebugLog.debugEnabled) {
			DebugLog.logDebug("requestMediaScan path=" + path);
		}

		try {
			MediaScannerConnection.scanFile(context.getApplicationContext(), scanFiles, mimeType, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
