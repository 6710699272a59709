/*
 * Summary screen whose next button leads to pairing. With Bluetooth on, the button opens
 * PairingFragment directly; otherwise a yes/no confirmation alert asks first. A positive answer is
 * recognised by the message stored in the shared arguments bundle. It marks Bluetooth enabled in
 * the application and starts a BluetoothStateWaiter that is given a StartQrCodeRunnable. That
 * waiter is stopped in onDestroy.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.co.welrirel.android.passnow.BluetoothStateWaiter;
import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.R;

/**
 * Passnowのサマリー画面です。
 */
public class SummaryFragment extends BaseFragment implements CommonAlertDialogListener {

    /**
     * 現在のパラメータのタグ文字列（クラス名）です。
     */
    protected static final String CURRENT_CLASS_TAG =
            SummaryFragment.class.getSimpleName() + "-";

    /**
     * BluetoothON直後のインテント受信レシーバを保持します。
     */
    BluetoothStateWaiter mBluetoothOnCheckReciever = null;

    /**
     * アプリケーションコンテキストを返します。
     *
     * @return アプリケーションコンテキストを返します。
     */
    PassnowApplication getApplication() {

        // Must be called while attached, since getActivity() is used.
        return (PassnowApplication) getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Done here rather than in onCreateView because getView() returns the view only after
        // onCreateView has returned.
        setupNextButton();
    }

    @Override
    public void onCallBackCommonAlertDialogFragment(boolean isPositive)
    {
        PassnowApplication application = getApplication();

        // Acts only on a positive answer while unpaired; a negative answer or a paired state does
        // nothing.
        if (!application.isPaired() && isPositive) {
            Bundle bundle = getArguments();
            String message = bundle.getString("BUNDLE_KEY_DIALOG_MESSAGE");
            // The alert is identified by comparing the message stored by
            // startCommonAlertDialogFragmentForBluetooth with the same string resource; any other
            // message, or none, is ignored.
            if (message != null
                    && message.equals(
                            getResources().getString(R.string.Passnow_DialogMessage_Bluetoothon))) {
                // A new waiter replaces any earlier one in the field, and onDestroy stops only the
                // one held there.
                application.setBluetoothEnabled(true);
                // Bluetoothが有効になっているかどうか確認する
                mBluetoothOnCheckReciever = new BluetoothStateWaiter(getActivity(), application,
                        new StartQrCodeRunnable(this));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.summary_fragment, container, false);
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The field stays null until a positive Bluetooth answer, so stopping is skipped when no
        // waiter was made.
        if (mBluetoothOnCheckReciever != null)
        {
            // レシーバの登録解除
            mBluetoothOnCheckReciever.stopWaiting();
        }
    }

    /**
     * 次へボタンのリスナーを設定します。
     */
    void setupNextButton()
    {
        // Assumes the inflated layout contains R.id.next_button; the listener calls back into this
        // fragment for both branches.
        Button startButton = (Button) getView().findViewById(R.id.next_button);
        startButton.setOnClickListener(new NextButtonClickListener(this));
    }

    /**
     * Bluetooth確認ダイアログを構築します。
     */
    void startCommonAlertDialogFragmentForBluetooth()
    {
        // The same arguments bundle is reused and later handed on to PairingFragment, so these
        // keys travel with it; the message stored here is what onCallBackCommonAlertDialogFragment
        // matches.
        Bundle bundle = getArguments();
        bundle.putInt("BUNDLE_KEY_DIALOG_TITLE", R.string.Passnow_DialogTitle_Confirmation);
        bundle.putString("BUNDLE_KEY_DIALOG_MESSAGE",
                getResources().getString(R.string.Passnow_DialogMessage_Bluetoothon));
        bundle.putInt("BUNDLE_KEY_DIALOG_ICON", R.drawable.ic_question);
        bundle.putString("BUNDLE_KEY_DIALOG_POSITIVE_BUTTON",
                getResources().getString(R.string.Passnow_DialogMessage_Yes));
        bundle.putString("BUNDLE_KEY_DIALOG_NEGATIVE_BUTTON",
                getResources().getString(R.string.Passnow_DialogMessage_No));
        bundle.putBoolean("BUNDLE_KEY_DIALOG_FOCUS_POSITIVE", true);

        CommonAlertDialogFragment dialogFragment = new CommonAlertDialogFragment();
        startNextDialogFragment(dialogFragment, bundle, true,
                CommonAlertDialogFragment.class.getSimpleName());
    }

    /**
     * QRコード表示画面へ遷移します。
     */
    void startQrCodeFragment()
    {
        Bundle bundle = getArguments();

        PairingFragment nextFragment = new PairingFragment();
        // Passes this fragment's arguments, which already carry any dialog keys written above.
        startNextFragment(nextFragment, bundle);
    }
}
