/*
 * Runnable that sleeps one second, then starts a service with the stored intent through the owning
 * service's context. It skips the start when that context is null, and it logs and swallows any
 * exception.
 */
package jp.co.welrirel.android.passnow.conn;

import android.content.Intent;
import android.util.Log;

import jp.co.welrirel.android.passnow.util.FileUtils;

class DelayedServiceStarter implements Runnable {
	final AbstractConnectionService owner;
	private final Intent intent;

	DelayedServiceStarter(final AbstractConnectionService abstractConnectionService, final Intent intent) {
		owner = abstractConnectionService;
		this.intent = intent;
	}

	@Override
	public void run() {
		FileUtils.sleep(1000);
		try {
			if (owner.context != null) {
				owner.context.startService(intent);
			}
		} catch (final Exception e) {
			Log.e("Passnow", "Exception(013):" + e.getMessage());
			e.printStackTrace();
		}
	}
}
