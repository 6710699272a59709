/*
 * Generic alert dialog built entirely from its argument bundle: title, message, and optional
 * positive and negative labels, with the icon shown only before Lollipop. The callback listener is
 * resolved in onAttach from the target fragment, or else from the host activity. Every way of
 * closing it (positive, negative, back release or cancel) dismisses the fragment and reports true
 * only for positive.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.co.welrirel.android.passnow.util.EventLog;
import jp.co.welrirel.android.passnow.util.ThumbnailGrid;

/**
 * 汎用のAlertDialog.
 *
 */
public class CommonAlertDialogFragment extends LoggingDialogFragment {

	/** クラス名. */
	protected static final String CURRENT_CLASS_TAG = CommonAlertDialogFragment.class.getSimpleName() + "-";

	/**ダイアログのコールバックなどを通知するインターフェース.*/
	CommonAlertDialogListener mOnCallBackCommonAlertDialogFragmentListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		StringBuilder builder = new StringBuilder(CURRENT_CLASS_TAG);
		builder.append("onCreateDialog");
		EventLog.logInfoEvent(builder.toString());

		// The arguments must be set. Missing int keys read as 0 and missing labels as null; a null
		// label omits that button, and the back-key flag defaults to true.
		Bundle bundle = this.getArguments();
		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		// タイトル
		ad.setTitle(bundle.getInt("BUNDLE_KEY_DIALOG_TITLE"));
		// The icon is shown only before Lollipop.
		if (!ThumbnailGrid.isLollipopOrLater()) {
			// アイコン
			ad.setIcon(bundle.getInt("BUNDLE_KEY_DIALOG_ICON"));
		}
		// メッセージ
		ad.setMessage(bundle.getString("BUNDLE_KEY_DIALOG_MESSAGE"));
		// ボタン
		String positiveButtonMessage = bundle.getString("BUNDLE_KEY_DIALOG_POSITIVE_BUTTON");
		String negativeButtonMessage = bundle.getString("BUNDLE_KEY_DIALOG_NEGATIVE_BUTTON");
		// 戻るボタン有効無効
		boolean backKeyEnable = bundle.getBoolean("BUNDLE_KEY_DIALOG_BACKKEY_ENABLE", true);

		if (positiveButtonMessage != null) {
			ad.setPositiveButton(positiveButtonMessage, new AlertPositiveListener(this));
		}
		if (negativeButtonMessage != null) {
			ad.setNegativeButton(negativeButtonMessage, new AlertNegativeListener(this));
		}

		ad.setOnKeyListener(new AlertKeyListener(this, backKeyEnable));

		AlertDialog dialog = ad.create();
		// Outside touches never close it, so a button, the back key or an explicit cancel is
		// needed.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		StringBuilder builder = new StringBuilder(CURRENT_CLASS_TAG);
		builder.append("onAttach");
		EventLog.logInfoEvent(builder.toString());

		// Fragmentへのサービスインターフェースの取得
		try {
			// Casting a null target yields null without an exception, so the activity fallback
			// below runs. A target that does not implement the interface throws, is logged, and
			// also falls through to the activity. If neither fits, the field stays null and every
			// callback is skipped.
			this.mOnCallBackCommonAlertDialogFragmentListener = (CommonAlertDialogListener) getTargetFragment();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}

		// Activityへのサービスインターフェースの取得
		try {
			// ターゲットフラグメントから取得できなかった場合はActivityを使う
			if (this.mOnCallBackCommonAlertDialogFragmentListener == null) {
				this.mOnCallBackCommonAlertDialogFragmentListener = (CommonAlertDialogListener) getActivity();
			}
		} catch (ClassCastException e) {
			e.printStackTrace();

		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		StringBuilder builder = new StringBuilder(CURRENT_CLASS_TAG);
		builder.append("saveTravelAlbum : cancel");
		EventLog.logVerboseEvent(builder.toString());

		// Dialog消去
		this.dialogFragmentDismiss();
		// AlertDialogのキャンセルの処理
		if (this.mOnCallBackCommonAlertDialogFragmentListener != null) {
			this.mOnCallBackCommonAlertDialogFragmentListener.onCallBackCommonAlertDialogFragment(false);
		}
	}

}
