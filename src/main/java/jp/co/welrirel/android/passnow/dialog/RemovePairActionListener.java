/*
 * Intent callback bound to a UserGuideFragment: when the pair setting has been removed, it sends
 * that fragment back through backSummaryFragment.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.content.Intent;

import jp.co.welrirel.android.passnow.receiver.IntentListener;

/**
 * ペア設定削除フラグメント通知処理.
 *
 */
class RemovePairActionListener implements IntentListener {

	/**親フラグメントのインスタンス.*/
	final UserGuideFragment guideFragment;

	/**
	 * コンストラクタクラス.
	 *
	 * @param caller 親フラグメントインスタンス
	 */
	RemovePairActionListener(final UserGuideFragment caller) {
		this.guideFragment = caller;
	}

	@Override
	public void handleIntent(final Intent intent) {
		// Any other action is ignored; the intent must carry an action, since its action is
		// compared directly.
		if (intent.getAction().equals("jp.co.welrirel.android.passnow.ACTION_REMOVE_PAIR_SETTING")) {
			// ペア設定の解除が実行された
			this.guideFragment.backSummaryFragment();
		}
	}

}
