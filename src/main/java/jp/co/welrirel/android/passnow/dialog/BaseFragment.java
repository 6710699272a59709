/*
 * Base Fragment for the app's screens that logs each lifecycle callback through AppLog and offers
 * helpers for the screen flow. Screens replace each other in R.id.fragment_layout, either recorded
 * on the back stack under the caller's simple class name or not, and backStackFragment and
 * startForeFrontFragment unwind that stack by name or completely. Dialog fragments are added with
 * this fragment as target so their onAttach can resolve it as their callback listener, and a
 * running CommonProgressDialogFragment is found again by its simple class name tag to update its
 * count and progress. A SessionReceiver kept in mBroadcastReceiver is unregistered when the view
 * is destroyed.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.List;

import jp.co.welrirel.android.passnow.R;
import jp.co.welrirel.android.passnow.receiver.SessionReceiver;
import jp.co.welrirel.android.passnow.util.AppLog;

/**
 * フラグメント基底クラス.
 *
 */
public class BaseFragment extends Fragment {

	/** クラス名. */
	protected static final String CURRENT_CLASS_TAG = BaseFragment.class.getSimpleName() + "-";

	/** ブロードキャストレシーバー. */
	protected SessionReceiver mBroadcastReceiver = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// CURRENT_CLASS_TAG is static and read inside BaseFragment, so these lifecycle lines carry
		// the BaseFragment prefix even when the running object is a subclass.
		StringBuilder builder = new StringBuilder(CURRENT_CLASS_TAG);
		builder.append("onAttach");
		AppLog.debug(builder.toString());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StringBuilder builder = new StringBuilder(CURRENT_CLASS_TAG);
		builder.append("onCreate");
		AppLog.debug(builder.toString());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		StringBuilder builder = new StringBuilder(CURRENT_CLASS_TAG);
		builder.append("onActivityCreated");
		AppLog.debug(builder.toString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		StringBuilder builder = new StringBuilder(CURRENT_CLASS_TAG);
		builder.append("onCreateView");
		AppLog.debug(builder.toString());
		return super.onCreateView(inflater, container,  savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		StringBuilder builder = new StringBuilder(CURRENT_CLASS_TAG);
		builder.append("onDestroy");
		AppLog.debug(builder.toString());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		StringBuilder builder = new StringBuilder(CURRENT_CLASS_TAG);
		builder.append("onDestroyView");
		AppLog.debug(builder.toString());

		// This ties the receiver to the view's lifetime; clearing the field keeps a later
		// onDestroyView from unregistering it a second time.
		if (mBroadcastReceiver != null) {
			mBroadcastReceiver.unregister();
			mBroadcastReceiver = null;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		StringBuilder builder = new StringBuilder(CURRENT_CLASS_TAG);
		builder.append("onDetach");
		AppLog.debug(builder.toString());
	}

	@Override
	public void onPause() {
		super.onPause();
		StringBuilder builder = new StringBuilder(CURRENT_CLASS_TAG);
		builder.append("onPause");
		AppLog.debug(builder.toString());
	}

	@Override
	public void onResume() {
		super.onResume();
		StringBuilder builder = new StringBuilder(CURRENT_CLASS_TAG);
		builder.append("onResume");
		AppLog.debug(builder.toString());
	}

	@Override
	public void onStart() {
		super.onStart();
		StringBuilder builder = new StringBuilder(CURRENT_CLASS_TAG);
		builder.append("onStart");
		AppLog.debug(builder.toString());
	}

	@Override
	public void onStop() {
		super.onStop();
		StringBuilder builder = new StringBuilder(CURRENT_CLASS_TAG);
		builder.append("onStop");
		AppLog.debug(builder.toString());
	}

	/**
	 * 対象のフラグメントを取得する.
	 * @param fragmentTag フラグメントタグ
	 * @return 対象のフラグメント
	 */
	protected Fragment getFragment(String fragmentTag) {
		// Searches the activity's FragmentManager, not a child manager, and yields null when
		// detached or when no fragment has this tag.
		Fragment ret = null;

		if (getActivity() != null) {
			FragmentManager fMgr = getActivity().getFragmentManager();
			if (fMgr != null && fMgr.findFragmentByTag(fragmentTag) != null) {
				ret = fMgr.findFragmentByTag(fragmentTag);
			}
		}

		return ret;
	}

	/**
	 * 対象のフラグメントが存在するかチェックする.
	 * @param fragmentTag フラグメントタグ
	 * @return true=存在する
	 */
	protected boolean hasFragment(String fragmentTag) {
		// Same lookup as getFragment, reduced to a yes/no answer; false whenever the fragment is
		// detached.
		boolean ret = false;

		if (getActivity() != null) {
			FragmentManager fMgr = getActivity().getFragmentManager();
			if (fMgr != null && fMgr.findFragmentByTag(fragmentTag) != null) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * 次のフラグメントへ遷移する.
	 * バックスタックに追加する
	 * @param nextFragment フラグメント
	 * @param bundle　引数
	 */
	protected void startNextFragment(Fragment nextFragment, Bundle bundle) {
		// フラグメント切り替え
		FragmentTransaction fragmentTransaction  =  getFragmentManager().beginTransaction();
		// Making this fragment the target lets the next one reach its caller through
		// getTargetFragment.
		nextFragment.setTargetFragment(this, 0);
		nextFragment.setArguments(bundle);
		fragmentTransaction.replace(R.id.fragment_layout, nextFragment);

		// The entry is named after the caller's simple class name, which is the name
		// backStackFragment matches when unwinding to this screen.
		fragmentTransaction.addToBackStack(this.getClass().getSimpleName());

		// Plain commit throws once the activity has saved its state, so this must run before that
		// point.
		fragmentTransaction.commit();
	}

	/**
	 * 次のフラグメントへ遷移する.
	 * バックスタックに追加しない
	 * @param nextFragment フラグメント
	 * @param bundle 引数
	 */
	protected void startNextFragmentNotBackStack(Fragment nextFragment, Bundle bundle) {
		// フラグメント切り替え
		FragmentTransaction fragmentTransaction  =  getFragmentManager().beginTransaction();

		// No target fragment and no back stack entry are set, so pressing back will not return to
		// this screen.
		nextFragment.setArguments(bundle);
		fragmentTransaction.replace(R.id.fragment_layout, nextFragment);

		fragmentTransaction.commit();
	}

	/**
	 * ProgressDialogFragmentのメッセージのカウントを更新.
	 * @param count カウント数
	 */
	protected void setMessageCount(final int count) {
		// ダイアログの進捗状況とカウント更新
		FragmentManager fManager = getActivity().getFragmentManager();
		// Found only if the dialog was added under its simple class name, for example through
		// startNextDialogFragment with that tag; otherwise the update is skipped. getActivity() is
		// dereferenced, so the fragment must be attached.
		CommonProgressDialogFragment messageProgressDialog =
				(CommonProgressDialogFragment) fManager.findFragmentByTag(
					CommonProgressDialogFragment.class.getSimpleName());
		if (messageProgressDialog != null) {
			messageProgressDialog.setMessageCount(count);
		}
	}

	/**
	 * ProgressDialogFragmentの進捗をセット.
	 * @param progress 進捗数
	 */
	protected void setProgressDialogFragment(final long progress) {
		// ダイアログの進捗状況とカウント更新
		FragmentManager fManager = getActivity().getFragmentManager();
		// Same tag lookup as setMessageCount; the raw long is passed on and the dialog scales it
		// to its int range.
		CommonProgressDialogFragment messageProgressDialog =
				(CommonProgressDialogFragment) fManager.findFragmentByTag(
					CommonProgressDialogFragment.class.getSimpleName());
		if (messageProgressDialog != null) {
			messageProgressDialog.setProgress(progress);
		}
	}

	/**
	 * アプリがフォアグランド状態になっているか判定する.
	 * @return アプリがフォアグランド状態の場合はtrue
	 */
	protected boolean checkPassnowActivityForeground() {
		// Scans the running processes for the one named like this app's package. Only a match
		// whose importance is not IMPORTANCE_FOREGROUND returns false, so finding no matching
		// process also counts as foreground.
		ActivityManager activityManager = (ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo procInfo:procList) {
			if (procInfo.processName.equals(getActivity().getPackageName())) {
				if (procInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					// アプリが background で動作している場合は、以降の処理を実行しない
					AppLog.logError("", "app is not FOREGROUND");
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 最前面にフラグメントを表示する.
	 * バックスタックの先頭にフラグメントがあれば、そこまで遡る.
	 * @param nextFragment フラグメント
	 * @param bundle 引数
	 */
	protected void startForeFrontFragment(Fragment nextFragment, Bundle bundle) {

		// Popping entry 0 inclusive removes every back stack entry, so the fragment added next
		// becomes the root screen with nothing behind it.
		if (getFragmentManager().getBackStackEntryCount() > 0) {
			// バックスタック先頭に移動
			FragmentManager.BackStackEntry entry = getFragmentManager().getBackStackEntryAt(0);
			// popBackStack is asynchronous; the pop and the replace that follows are queued and
			// run in that order.
			getActivity().getFragmentManager().popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		// 遡ったフラグメントに遷移
		startNextFragmentNotBackStack(nextFragment, bundle);
	}

	/**
	 * 名前を指定して設定したバックスタックの状態をポップする.
	 * (その名前で、最後に設定した状態まで遡る)
	 * @param backStackName Fragmentのクラス名
	 * @return true=名前と一致するバックスタックがみつかった。
	 */
	protected boolean backStackFragment(String backStackName) {
		// バックスタック先頭に移動
		boolean ret = false;
		// Scans from the oldest entry upward and pops the first matching name inclusive, so that
		// entry and every later one are removed. With duplicate names the oldest match wins; for
		// example, stack A, B, C with name B leaves only A.
		for (int i = 0 ; i < getFragmentManager().getBackStackEntryCount(); i++) {
			FragmentManager.BackStackEntry entry = getFragmentManager().getBackStackEntryAt(i);
			if (entry.getName().equals(backStackName)) {
				getActivity().getFragmentManager().popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
				ret = true;
				break;
			}
		}
		// Logged at warn level whether or not a match was found.
		StringBuilder builder = new StringBuilder(CURRENT_CLASS_TAG);
		builder.append("back stack = ");
		builder.append(backStackName);
		builder.append("  ret = ");
		builder.append(ret);
		AppLog.warn(builder.toString());

		return ret;
	}

	/**
	 * DialogFragmentに遷移する.
	 * @param dialogFragment DialogFragment
	 * @param bundle 引数
	 * @param cancelable ダイアログを消去可能にするか
	 * @param tag タグ名
	 */
	protected void startNextDialogFragment(DialogFragment dialogFragment, Bundle bundle, boolean cancelable, String tag) {

		dialogFragment.setArguments(bundle);

		// The target lets CommonAlertDialogFragment and the other dialog fragments resolve this
		// fragment as their callback listener in their onAttach.
		dialogFragment.setTargetFragment(this, 0);
		dialogFragment.setCancelable(cancelable);

		FragmentTransaction fTransaction = getFragmentManager().beginTransaction();

		fTransaction.add(dialogFragment, tag);

		// commitAllowingStateLoss lets the dialog be added even after the activity saved its
		// state, instead of throwing.
		fTransaction.commitAllowingStateLoss();

	}

	/**
	 * CommonDialogFragmentを開いている場合に閉じる.
	 *
	 * @param fragmentTag タグ
	 */
	protected void stopCommonDialogFragment(String fragmentTag) {

		// FragmentがCommonDialogFragmentを保持しているか確認し、破棄
		DialogFragment fragment = (DialogFragment) this.getFragment(fragmentTag);
		if (fragment != null) {
			// The cast requires the tag to name a DialogFragment. Calling onDismiss directly runs
			// that fragment's own dismiss handling, which for CommonProgressDialogFragment also
			// sends its lock release.
			fragment.onDismiss(fragment.getDialog());
		}
	}

	/**
	 * 切断ダイアログ表示処理.
	 */
	protected void startDisconnectCommonDialogFragment() {
		// 表示中でない場合は呼出ししない
		if (!isVisible()) {
			return;
		}
		if (isRemoving()) {
			return;
		}

		// The dialog keys are written into this fragment's own argument bundle and stay there
		// afterwards, so that bundle must already exist.
		Bundle bundle = this.getArguments();

		Resources resources = null;

		if (getActivity() != null) {
			resources = getActivity().getResources();
		}

		// Resources come only from an attached activity; when the fragment is detached, no dialog
		// is shown.
		if (resources != null) {
			// アイコン
			bundle.putInt("BUNDLE_KEY_DIALOG_ICON", R.drawable.ic_cross);
			// タイトル
			bundle.putInt("BUNDLE_KEY_DIALOG_TITLE", R.string.Passnow_DialogTitle_Failure);
			// メッセージ
			bundle.putString("BUNDLE_KEY_DIALOG_MESSAGE", resources.getString(R.string.Passnow_DialogMessage_Disconnect));
			// ポジティブボタン
			bundle.putString("BUNDLE_KEY_DIALOG_POSITIVE_BUTTON", resources.getString(R.string.Passnow_DialogButton_Ok));
			// ネガティブボタン
			bundle.putString("BUNDLE_KEY_DIALOG_NEGATIVE_BUTTON", null);

			CommonAlertDialogFragment commonAlertDialogFragment = new CommonAlertDialogFragment();
			// A null negative label means CommonAlertDialogFragment adds no negative button. The
			// dialog is not cancelable, yet its key listener still turns a back release into a
			// negative callback, because the back-key flag is not written here and defaults to
			// true unless the reused bundle already holds it.
			startNextDialogFragment(commonAlertDialogFragment, bundle, false, commonAlertDialogFragment.getClass().getSimpleName());

		}
	}

	/**
	 * トーストメッセージを表示する(短い表示).
	 *
	 * @param messageResId トーストメッセージメッセージのリソースID
	 */
	void showToast(int messageResId) {
		// getActivity() supplies the context, so these toast helpers expect an attached fragment.
		Toast.makeText(getActivity(), messageResId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * トーストメッセージを表示する(短い表示).
	 *
	 * @param message トーストメッセージ
	 */
	void showToastStr(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * トーストメッセージを表示する(長い表示).
	 *
	 * @param messageResId トーストメッセージメッセージのリソースID
	 */
	void showLongToast(int messageResId) {
		Toast.makeText(getActivity(), messageResId, Toast.LENGTH_LONG).show();
	}

	/**
	 * トーストメッセージを表示する(長い表示).
	 *
	 * @param message トーストメッセージ
	 */
	void showLongToastStr(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}

}
