/*
 * Calls the top fragment's temporaryWakeUpScreenOn on whatever thread or handler runs it.
 */
package jp.co.welrirel.android.passnow.dialog;

class WakeUpRunnable implements Runnable {
	final TopFragment fragment;

	WakeUpRunnable(final TopFragment outer) {
		fragment = outer;
	}

	@Override
	public void run() {
		// スリープ状態を起床させる
		fragment.temporaryWakeUpScreenOn();
	}
}
