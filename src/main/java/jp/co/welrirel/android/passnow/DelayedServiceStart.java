/*
 * Runnable that pauses through FileUtils.sleep(1000) and then starts a service with the stored
 * context and intent, logging any exception that startService throws instead of passing it on.
 */
package jp.co.welrirel.android.passnow;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.co.welrirel.android.passnow.util.FileUtils;

/**
 * 遅延起動したい処理のバックグラウンド実装部分。
 */
class DelayedServiceStart implements Runnable {

	final PassnowBroadcastReceiver outer;
	private final Context context;
	private final Intent intent;

	/**
	 * コンストラクタ。
	 * 
	 * @param base
	 *            コンテキスト
	 * @param intent
	 *            起動サービス用Intent
	 */
	DelayedServiceStart(PassnowBroadcastReceiver bs, Context base,
			Intent intent) {
		outer = bs;
		this.context = base;
		this.intent = intent;
	}

	/**
	 * 1秒Sleepして、その後にサービス起動処理を行う。
	 */
	@Override
	public void run() {
		// 1秒待つ
		FileUtils.sleep(1000);

		// A failure is only logged, so whoever scheduled this runnable never learns that the
		// service did not start.
		try {
			this.context.startService(this.intent);
		} catch (Exception e) {
			Log.e("Passnow",
					"Exception(040):" + e.getMessage());
			e.printStackTrace();
		}
	}
}
