/*
 * Broadcast receiver that turns the pairing controller's four app broadcasts into calls on its
 * PairingFragment: loading dialog and wake lock on connect, dialog cleanup and the user guide on
 * completion, and cancellation on a connect error or an invalid version.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.welrirel.android.passnow.util.AppLog;

/**
 * アプリケーションに状態変化があった場合に呼び出されるインテントレシーバーです。
 */
class PairingReceiver extends BroadcastReceiver {

	/**
	 * オーナークラスです。
	 */
	final PairingFragment owner;

	/**
	 * インスタンスを構築します。
	 *
	 * @param owner オーナークラスです。
	 */
	PairingReceiver(PairingFragment owner) {

		this.owner = owner;
	}

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Broadcasts that arrive before the first onResume or after completion find the worker
        // null and are dropped, so a repeated completion broadcast does nothing.
        if (owner.mConnectionWorker == null || intent == null) {
            return;
        }

        String action = intent.getAction();

        AppLog.info(PairingFragment.CURRENT_CLASS_TAG + "action = " + action);
        // ダイアログフラグメント名を取得
        String nextLoadingFragName = CommonLoadingDialogFragment.class.getSimpleName();
        String nextAlertFragName = CommonAlertDialogFragment.class.getSimpleName();

        // The loading dialog is shown before the wake lock is taken.
        if (action.equals("jp.co.welrirel.android.passnow.ACTION_STATE_CONNECTED")){
            // 接続開始時
            owner.startLoadingDialogFragment();
            owner.acquireWakeLock();
        } else if (action.equals("jp.co.welrirel.android.passnow.ACTION_PAIRSETTING_COMPLETE")) {
            // ペアリング完了時の処理
            owner.stopCommonDialogFragment(nextLoadingFragName);
            owner.stopCommonDialogFragment(nextAlertFragName);
            owner.startUserGuideFragmentIfNeeded();
            // Clearing the worker makes later broadcasts be ignored and makes onStop skip
            // cancellation.
            owner.mConnectionWorker = null;
            owner.releaseWakeLock();
        } else if (action.equals("jp.co.welrirel.android.passnow.ACTION_CONNECT_ERROR")) {
            // 接続処理中でエラー
            owner.cancelPairingDevice();
            // Released after cancelPairingDevice, which keeps the worker, so a retried connection
            // is still handled.
            owner.releaseWakeLock();
        } else if(action.equals("jp.co.welrirel.android.passnow.ACTION_INVALID_VERSION")){
            owner.cancelVersionCheck();
            owner.releaseWakeLock();
        }
    }
}
