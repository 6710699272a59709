/*
 * Waits for Bluetooth to be turned on. The constructor registers this receiver with the activity
 * for adapter state changes. Each broadcast asks the application whether Bluetooth is enabled, and
 * on the first yes the receiver unregisters itself and runs the callback on the UI thread.
 * stopWaiting() cancels the wait early, and the registered flag stops that path from unregistering
 * a second time.
 */
package jp.co.welrirel.android.passnow;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Bluetooth のステータス変更を検知するレシーバ。<br>
 * Bluetooth が有効になった時に、生成時引数の Runnable を<br>
 * UI スレッドで実行し、登録を解除する。<br>
 * <br>
 *
 * 生成時引数が不正の場合、インスタンスが生成された時点で何もせずに処理を返す。<br>
 * コンストラクタ実行時に作成できたインスタンスに {@link #stopWaiting()}を呼ぶ
 * ことで登録が解除される。
 *
 */
public class BluetoothStateWaiter extends BroadcastReceiver {
	Activity activity;
	Runnable onReady;
	boolean registered;
	PassnowApplication app;

	public BluetoothStateWaiter(Activity activity_, PassnowApplication app_, Runnable onReady_) {
		// With any null argument every field stays null and nothing is registered, so registered
		// stays false and stopWaiting() does nothing.
		if (activity_ == null || app_ == null || onReady_ == null) {
			return;
		}

		activity = activity_;
		app = app_;
		onReady = onReady_;

		/* レシーバへの登録 */
		IntentFilter intentFilter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		activity.registerReceiver(this, intentFilter);
		registered = true;
	}

	/* 登録済みのレシーバを解除する。 */
	public void stopWaiting() {
		// 登録済みの場合
		if (registered) {
			registered = false;
			activity.unregisterReceiver(this);
		}
	}

	/*
	 * インテント受信時<br> 実行契機：Bluetooth ステータスが変更された時（登録された場合）
	 *
	 * @see android.content.BroadcastReceiver#onReceive( * android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// The application's own check is used rather than the intent's state extra, so
		// intermediate states such as turning-on simply wait for the next broadcast.
		if (app.isBluetoothEnabled()) {
			activity.unregisterReceiver(this);
			this.registered = false;
			// The receiver is already unregistered and the flag cleared before the callback runs,
			// so a stopWaiting() call from inside onReady does nothing.
			activity.runOnUiThread(this.onReady);
		}
	}
}
