/*
 * Horizontal progress dialog for a multi-item save, created with a total size and an item count in
 * its arguments. Creating the dialog sends connectAction 2001 to PassnowConnectionService and
 * dismissing it sends 2000, so the two are paired over the dialog's lifetime. Callers then feed it
 * through setProgress and setMessageCount. The cancel button and a back release report 0 to the
 * target fragment's listener.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import jp.co.welrirel.android.passnow.R;
import jp.co.welrirel.android.passnow.util.DebugLog;
import jp.co.welrirel.android.passnow.util.ThumbnailGrid;

/**
 * 汎用のProgressDialog.
 *
 */
public class CommonProgressDialogFragment extends LoggingDialogFragment {

	/** クラス名. */
	protected static final String CURRENT_CLASS_TAG = CommonProgressDialogFragment.class.getSimpleName() + "-";

	/**ダイアログのキャンセルなどを通知するインターフェースクラス.*/
	CommonProgressDialogListener mOnCallBackCommonProgressDialogFragment;
	/** プログレスダイアログ. */
	private ProgressDialog mProgressDialog;

	/* 最大サイズがintの範囲を超える場合の桁下げ率.
	 * 0の場合は桁下げしない
	 */
	int maxsizeHosei = 0;


	@Override
	@SuppressLint("NewApi")
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Resources resources = getResources();

		// Reset on every creation so that a divisor from an earlier dialog is not reused.
		maxsizeHosei = 0;

		acquireLock();

		long maxsize;
		// 最大ファイルサイズ
		maxsize = this.getArguments().getLong("BUNDLE_KEY_SELECT_FILE_SIZE");

		// The ProgressDialog max is an int, so a larger total is divided by the smallest integer
		// from 2 upward that brings it below Integer.MAX_VALUE. For example, 5,000,000,000 divided
		// by 2 is 2,500,000,000, still too big; divided by 3 it is 1,666,666,666, so maxsizeHosei
		// becomes 3.
		if (maxsize > Integer.MAX_VALUE) {

			maxsizeHosei = 2;
			while ((maxsize / maxsizeHosei) >= Integer.MAX_VALUE) {
				maxsizeHosei++;
			}
			DebugLog.logErrorMessage("maxsizeHosei="+maxsizeHosei);

			maxsize /= maxsizeHosei;

		}

		// 選択件数
		int maxCount = this.getArguments().getInt("BUNDLE_KEY_SELECT_COUNT");

		mProgressDialog = new ProgressDialog(getActivity());
		// タイトル
		mProgressDialog.setTitle(R.string.Passnow_DialogTitle_Saving);
		// 1番目のカウントをまず出す。その後更新されていく
		String message = resources.getString(R.string.Passnow_DialogMessage_Sendcount, 1, maxCount);
		mProgressDialog.setMessage(message);

		// プログレスバー表示
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		// For any non-negative size this value is at most Integer.MAX_VALUE, so the cast keeps it
		// intact.
		mProgressDialog.setMax((int) maxsize);

		// ダイアログのドローアブルを新しいアイコンに変更
		final Drawable drawable;
		// Context.getDrawable exists only from Lollipop, which is why NewApi lint is suppressed;
		// older versions use Resources.getDrawable.
		if ( ThumbnailGrid.isLollipopOrLater() ) {
			drawable = getActivity().getApplicationContext().getDrawable(R.drawable.progressicon);
		}
		else {
			drawable = resources.getDrawable(R.drawable.progressicon);
		}

		mProgressDialog.setProgressDrawable(drawable);

		// "0/100"の表示を無くす
		mProgressDialog.setProgressNumberFormat(null);

		// キャンセルボタン設定
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getResources().getString(R.string.Passnow_DialogButton_Cancel), new ProgressCancelListener(this));
		mProgressDialog.setOnKeyListener(new ProgressKeyListener(this));
		return mProgressDialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Pairs with acquireLock in onCreateDialog; it sends nothing once the fragment is
		// detached.
		releaseLock();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fragmentへのサービスインターフェースの取得
		try {
			mOnCallBackCommonProgressDialogFragment = (CommonProgressDialogListener) getTargetFragment();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 進捗率をセットする.
	 * @param progress 進捗率
	 */
	 public void setProgress(long progress) {
		long work;
		// Progress is divided by the same divisor as the max so the bar keeps the right ratio.
		// With divisor 3, a progress of 3,000,000,000 shows as 1,000,000,000 of 1,666,666,666. The
		// dialog must already have been created.
		if (maxsizeHosei != 0) {
			work = progress / maxsizeHosei;
		}else {
			work = progress;
		}
		mProgressDialog.setProgress( (int)work );
	}

	/**
	 * 進捗率カウント表示をセットする.
	 * @param count カウント数
	 */
	 public void setMessageCount(final int count) {
		// count is the number of items left, turned into the current item number: with 5 selected,
		// count 5 shows item 1 and count 1 shows item 5.
		Resources resources = getResources();
		// 選択件数
		int maxCount = this.getArguments().getInt("BUNDLE_KEY_SELECT_COUNT");

		// 残りカウントから現在の番号を表示する
		String message = resources.getString(R.string.Passnow_DialogMessage_Sendcount, maxCount - count + 1, maxCount);
		mProgressDialog.setMessage(message);
	}

	 /**
	  * Passnowコネクションサービスのロック.
	  */
	public void acquireLock() {
		Intent intent = new Intent();
		intent.setClassName("jp.co.welrirel.android.passnow", "jp.co.welrirel.android.passnow.conn.PassnowConnectionService");
		intent.putExtra("connectAction", 2001);
		Activity activity = getActivity();
		// Skipped when detached; any exception from startService is logged and swallowed.
		if (activity == null) {
			return;
		}
		try {
			activity.startService(intent);
		} catch (Exception e) {
			Log.e("Passnow", "Exception(001):" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Passnowコネクションサービスのロック解除.
	 */
	public void releaseLock() {
		Intent intent = new Intent();
		intent.setClassName("jp.co.welrirel.android.passnow", "jp.co.welrirel.android.passnow.conn.PassnowConnectionService");
		intent.putExtra("connectAction", 2000);
		Activity activity = getActivity();
		// Uses the same explicit service intent as acquireLock, with connectAction 2000 instead.
		if (activity == null) {
			return;
		}
		try {
			activity.startService(intent);
		} catch (Exception e) {
			Log.e("Passnow", "Exception(002):" + e.getMessage());
			e.printStackTrace();
		}
	}

}
