/*
 * Shows the user guide and hides each feature paragraph that the paired device's info marks as
 * unsupported. Leaving goes through startTopFragment, reached from the next button and from a
 * released back key via the two listeners. With Bluetooth on, it returns to or opens TopFragment;
 * otherwise it asks to turn Bluetooth on and acts on the answer in
 * onCallBackCommonAlertDialogFragment. onCreate caches the application before the views are built,
 * and onActivityCreated wires the button, sets the telephony note and registers a session
 * receiver.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.R;
import jp.co.welrirel.android.passnow.protocol.paired.DeviceInfo;

public class UserGuideFragment extends BaseFragment implements CommonAlertDialogListener {
	protected static final String CURRENT_CLASS_TAG = UserGuideFragment.class.getSimpleName() + "-";

	protected PassnowApplication mApplication;

	/**
	 * When resumed, pops back to SummaryFragment if paired or to PairingFragment if not, starting
	 * a new one when backStackFragment reports it is not on the stack. When not resumed, it
	 * finishes the activity instead of changing fragments.
	 */
	final void backSummaryFragment() {
		if(isResumed()) {
			if (mApplication.isPaired()) {
				if (!backStackFragment(SummaryFragment.class.getSimpleName())) {
					startForeFrontFragment(new SummaryFragment(), getArguments());
				}
			} else {
				if (!backStackFragment(PairingFragment.class.getSimpleName())) {
					startForeFrontFragment(new PairingFragment(), getArguments());
				}
			}
		} else {
			getActivity().finish();
		}
	}

	/**
	 * Registers a session receiver at once on the inherited mBroadcastReceiver field; its events
	 * go to RemovePairActionListener with this fragment.
	 */
	private void setReciever() {
		mBroadcastReceiver = new jp.co.welrirel.android.passnow.receiver.SessionReceiver(getActivity(), new RemovePairActionListener(this));
		mBroadcastReceiver.register();
	}

	private void startCommonAlertDialogFragmentForBluetooth() {
		// BluetoothON確認メッセージダイアログフラグメント
		Bundle bundle = new Bundle();
		// Title and icon go in as resource ids, message and button labels as resolved strings. The
		// Yes or No answer is handled in onCallBackCommonAlertDialogFragment.
		bundle.putInt("BUNDLE_KEY_DIALOG_TITLE", R.string.Passnow_DialogTitle_Confirmation);
		bundle.putString("BUNDLE_KEY_DIALOG_MESSAGE", getResources().getString(R.string.Passnow_DialogMessage_Bluetoothon));
		bundle.putInt("BUNDLE_KEY_DIALOG_ICON", R.drawable.ic_question);
		bundle.putString("BUNDLE_KEY_DIALOG_POSITIVE_BUTTON", getResources().getString(R.string.Passnow_DialogButton_Yes));
		bundle.putString("BUNDLE_KEY_DIALOG_NEGATIVE_BUTTON", getResources().getString(R.string.Passnow_DialogButton_No));
		startNextDialogFragment(new CommonAlertDialogFragment(), bundle, false, CommonAlertDialogFragment.class.getSimpleName());
	}

	final void startTopFragment() {
		PassnowApplication application = (PassnowApplication) getActivity().getApplication();
		// With Bluetooth off, no screen change happens here. Only the question dialog shows, and a
		// Yes in its callback opens TopFragment.
		if (application.isBluetoothEnabled()) {
			if (!backStackFragment(TopFragment.class.getSimpleName())) {
				startForeFrontFragment(new TopFragment(), getArguments());
			}
		} else {
			startCommonAlertDialogFragmentForBluetooth();
		}
	}

	PassnowApplication getApplication() {
		// Casts the application context; onCreate caches the result in mApplication, while
		// onCreateView calls this again directly.
		return (PassnowApplication)getActivity().getApplicationContext();
	}

	/*************************************************
	 * 実処理。
	 ************************************************/

	/**
	 * アクティビティ起動時呼び出し。
	 */
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 次へボタンのイベント処理を登録
		Button nextButton = (Button) getView().findViewById(R.id.userGuideButton);
		nextButton.setOnClickListener(new UserGuideButtonListener(this));

		// 電話番号機能
		PackageManager manager = getActivity().getPackageManager();
		boolean isTelUse = manager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		View viewUserGuideTelFunctionText = getView().findViewById(R.id.userGuideTelFunctionText);

		// Devices without the telephony feature show the note about the phone function; all others
		// hide it.
		if (!isTelUse) {
			// 電話不可
			viewUserGuideTelFunctionText.setVisibility(View.VISIBLE);
		} else {
			// 電話可
			viewUserGuideTelFunctionText.setVisibility(View.GONE);
		}

		setReciever();
	}

	@Override
	public void onCallBackCommonAlertDialogFragment(final boolean isPositive) {
		// Bluetooth変更リスナ
		PassnowApplication application = (PassnowApplication) getActivity().getApplication();
		// The connect state is reset to NON_BOOT whichever button was pressed.
		TopFragment.setConnectState(TopFragment.CONNECT_STATE_NON_BOOT);
		// Yes resets pair status, returns to or opens TopFragment, then marks Bluetooth enabled.
		// No finishes the activity.
		if (isPositive) {
			// Yes
			application.resetPairStatus();
			if (!backStackFragment(TopFragment.class.getSimpleName())) {
				startForeFrontFragment(new TopFragment(), getArguments());
			}
			application.setBluetoothEnabled(true);
		} else {
			// No
			getActivity().finish();
		}
	}

	/**
	 * アクティビティ生成時呼び出し。
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = getApplication();
	}

	/**
	 * レイアウト作成処理呼び出し。
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// このアクティビティ固有のオプションメニューを使う場合trueにする。
		setHasOptionsMenu(true);

		View viewUserGuideFragment = inflater.inflate(R.layout.user_guide_fragment, container, false);

		// Each feature paragraph stays visible unless its flag on the pair info is false. For
		// example, a device without tethering support hides only the tethering text.
		DeviceInfo info = getApplication().getPairInfo();
		if(!info.isSupportedDevice()) {
			//コンテンツ選択
			View viewText = viewUserGuideFragment.findViewById(R.id.userContentsSelectText);
			viewText.setVisibility(View.GONE);
		}
		if(!info.isTetheringSupported()) {
			//テザリング
			View viewText = viewUserGuideFragment.findViewById(R.id.userGuideTetheringText);
			viewText.setVisibility(View.GONE);
		}
		if(!info.isSupportedByHost()) {
			//通知リンク
			View viewText = viewUserGuideFragment.findViewById(R.id.userNotificationLinkText);
			viewText.setVisibility(View.GONE);
		}
		if(!info.isSearchFunctionSupported()) {
			//捜索機能
			View viewText = viewUserGuideFragment.findViewById(R.id.userGuideSearchFunctionText);
			viewText.setVisibility(View.GONE);
		}
		// Hides the quick response text when isNotShf31Device returns false.
		if(!info.isNotShf31Device()) {
			//Quick反応機能
			View viewText = viewUserGuideFragment.findViewById(R.id.userQuickResponseFunctionText);
			viewText.setVisibility(View.GONE);
		}

		// The root view must be focusable in touch mode and focused to receive key events, which
		// lets UserGuideKeyListener catch the back key.
		viewUserGuideFragment.setFocusableInTouchMode(true);
		viewUserGuideFragment.requestFocus();
		viewUserGuideFragment.setOnKeyListener(new UserGuideKeyListener(this));

		return viewUserGuideFragment;
	}
}
