/*
 * Runnable that waits 500 ms on the thread running it, then broadcasts the stored content message
 * through the owning service's broadcaster with -1 as the first argument.
 */
package jp.co.welrirel.android.passnow.conn;

import jp.co.welrirel.android.passnow.protocol.entry.ContentMessage;
import jp.co.welrirel.android.passnow.util.FileUtils;

class DelayedNotifier implements Runnable {
	final AbstractConnectionService owner;
	private final ContentMessage message;

	DelayedNotifier(final AbstractConnectionService abstractConnectionService, final ContentMessage fileInfo) {
		owner = abstractConnectionService;
		message = fileInfo;
	}

	@Override
	public void run() {
		FileUtils.sleep(500);
		owner.broadcaster.sendContentEntry(-1, message);
	}
}
