/*
 * Spinner-style loading dialog built from its argument bundle, with an optional message and an
 * optional negative button. Both the button and the back-key listener dismiss it and notify the
 * target fragment's CommonLoadingDialogListener. Unlike the alert dialog there is no fallback to
 * the activity, so without a suitable target nothing is reported.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.co.welrirel.android.passnow.util.EventLog;

/**
 * 汎用のProgressDialog.
 *
 */
public class CommonLoadingDialogFragment extends LoggingDialogFragment {

	/** クラス名. */
	protected static final String CURRENT_CLASS_TAG = CommonLoadingDialogFragment.class.getSimpleName() + "-";

	/**ダイアログのキャンセルなどを通知するインターフェース.*/
	CommonLoadingDialogListener mOnCallBackCommonLoadingDialogFragmentListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = this.getArguments();
		ProgressDialog progressDialog = new ProgressDialog(getActivity());
		// タイトル
		progressDialog.setTitle(bundle.getInt("BUNDLE_KEY_DIALOG_TITLE"));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// メッセージ
		String message = bundle.getString("BUNDLE_KEY_DIALOG_MESSAGE");
		if (message != null) {
			progressDialog.setMessage(message);
		}
		// ボタン
		String negativeButtonMessage = bundle.getString("BUNDLE_KEY_DIALOG_NEGATIVE_BUTTON");
		if (negativeButtonMessage != null) {
			progressDialog.setButton( DialogInterface.BUTTON_NEGATIVE, negativeButtonMessage, new LoadingNegativeListener(this));
		}
		// 戻るボタン有効
		boolean backKeyEnable = bundle.getBoolean("BUNDLE_KEY_DIALOG_BACKKEY_ENABLE", true);
		// When the back-key flag is false, no key listener is set at all, so back falls to the
		// dialog's default handling, which depends on its cancelable setting.
		if (backKeyEnable) {
			progressDialog.setOnKeyListener(new LoadingKeyListener(this));
		}
		progressDialog.setCanceledOnTouchOutside(false);
		return progressDialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		StringBuilder builder = new StringBuilder(CURRENT_CLASS_TAG);
		builder.append("onAttach");
		EventLog.logInfoEvent(builder.toString());

		// Fragmentへのサービスインターフェースの取得
		try {
			// A null target casts to null, which leaves the listener unset.
			this.mOnCallBackCommonLoadingDialogFragmentListener = (CommonLoadingDialogListener) getTargetFragment();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}

	}
}
