/*
 * Runs the pairing screen. Each resume starts a PassnowServiceController and, on Marshmallow or
 * later, makes Bluetooth discoverable for 30 seconds; pause undoes the discoverable state. A
 * PairingReceiver is registered in onCreate and unregistered in onDestroy. It turns the
 * controller's broadcasts into calls back here: a loading dialog plus a screen wake lock when a
 * connection starts, the user guide on completion, and failure or version alerts on errors.
 * mConnectionWorker is shared with that receiver, which ignores broadcasts while the field is null
 * and clears it once pairing completes. Every dialog writes its settings into this fragment's own
 * arguments bundle.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;

import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.PassnowServiceController;
import jp.co.welrirel.android.passnow.R;
import jp.co.welrirel.android.passnow.conn.bluetooth.BtConnectionManager;
import jp.co.welrirel.android.passnow.util.DebugLog;
import jp.co.welrirel.android.passnow.util.PermissionManager;
import jp.co.welrirel.android.passnow.util.ThumbnailGrid;

/**
 * ペアリング要求QRコードを表示します
 */
public class PairingFragment extends BaseFragment
        implements CommonAlertDialogListener, CommonLoadingDialogListener {

    /**
     * 現在のパラメータのタグ文字列（クラス名）です。
     */
    protected static final String CURRENT_CLASS_TAG =
            PairingFragment.class.getSimpleName() + "-";

    /**
     * 処理を中断するのに必要なインスタンスです。
     */
    PassnowServiceController mConnectionWorker;

    /**
     * バーコードライブラリを読み込みます。
     */
    static {
        // Runs once when the class is first loaded, before any instance exists; if the native
        // library cannot be found, this throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("passnowbarcode");
    }

    /**
     * ウェイクロックです。
     * 画面が消えるのを抑制するために利用します。
     */
    PowerManager.WakeLock mWakeLock;

    /**
     * ユーザガイド画面へ遷移の遷移フラグです。
     */
    boolean mUserGuideFragmentChange = false;

    /**
     * 各種ブロードキャストを受け取るレシーバーです。
     */
    private BroadcastReceiver mBluetoothPairingReceiver = new PairingReceiver(this);

    /**
     * ペアリング失敗時のキャンセル処理です。
     */
    final void cancelPairingDevice()
    {

        // Cancels the running functions and restarts the connection service only if a worker
        // exists. The failure alert is shown only while unpaired; otherwise the flow moves on to
        // the user guide.
        if (mConnectionWorker == null) {
        } else {
            // The worker stays non-null here, so the receiver keeps handling broadcasts for the
            // next attempt after the service restarts.
            mConnectionWorker.cancelExecutedFunctions();
            mConnectionWorker.startConnectService(true);
        }

        // The loading dialog opened on ACTION_STATE_CONNECTED is closed before any alert is shown.
        stopCommonDialogFragment(CommonLoadingDialogFragment.class.getSimpleName());

        // Needs the fragment attached, since getActivity() supplies the application.
        PassnowApplication application =
                (PassnowApplication) getActivity().getApplication();
        if (!application.isPaired()) {
            startCommonAlertDialogFragmentForFailurePairingDevice();
        } else {
            startUserGuideFragmentIfNeeded();
        }
    }

    /**
     * バージョン不一致時のキャンセル処理です。
     */
    final void cancelVersionCheck()
    {

        // Same reset as cancelPairingDevice, but the version alert is shown whatever the paired
        // state.
        if (mConnectionWorker == null) {
        } else {
            mConnectionWorker.cancelExecutedFunctions();
            mConnectionWorker.startConnectService(true);
        }

        stopCommonDialogFragment(CommonLoadingDialogFragment.class.getSimpleName());

        startCommonAlertDialogFragmentForFailureVersion();
    }

    /**
     * Bluetoothペアリングのブロードキャストを受け取るレシーバを登録します。
     */
    private void setIntentFilterReceiver()
    {
        // These four actions are the ones PairingReceiver branches on; an action left out here
        // would never reach it.
        IntentFilter intentFilterPairing = new IntentFilter();
        intentFilterPairing.addAction("jp.co.welrirel.android.passnow.ACTION_STATE_CONNECTED");
        intentFilterPairing.addAction("jp.co.welrirel.android.passnow.ACTION_PAIRSETTING_COMPLETE");
        intentFilterPairing.addAction("jp.co.welrirel.android.passnow.ACTION_CONNECT_ERROR");
        intentFilterPairing.addAction("jp.co.welrirel.android.passnow.ACTION_INVALID_VERSION");
        // Registered on the activity, so onDestroy must unregister from that same activity while
        // it is still attached.
        getActivity().registerReceiver(mBluetoothPairingReceiver, intentFilterPairing);
    }

    /**
     * Shows the single failure alert for pairing and closes any alert already open, so only one is
     * on screen; the button answer arrives in onCallBackCommonAlertDialogFragment.
     */
    private void startCommonAlertDialogFragmentForFailurePairingDevice()
    {
        stopCommonDialogFragment(CommonAlertDialogFragment.class.getSimpleName());
        // The arguments bundle is changed in place, so these keys stay in it and travel on to
        // later dialogs and to the user guide screen.
        Bundle bundle = getArguments();
        bundle.putInt(
                "BUNDLE_KEY_DIALOG_TITLE",
                R.string.Passnow_DialogTitle_Failure);
        bundle.putString("BUNDLE_KEY_DIALOG_MESSAGE",
                getResources().getString(R.string.Passnow_DialogMessage_PairingFailed));
        bundle.putInt("BUNDLE_KEY_DIALOG_ICON", R.drawable.ic_cross);
        bundle.putString("BUNDLE_KEY_DIALOG_POSITIVE_BUTTON",
                getResources().getString(R.string.Passnow_DialogButton_Ok));
        // Set to null explicitly to overwrite any negative label an earlier dialog left under this
        // key in the shared bundle.
        bundle.putString("BUNDLE_KEY_DIALOG_NEGATIVE_BUTTON", null);
        CommonAlertDialogFragment dialogFragment = new CommonAlertDialogFragment();
        startNextDialogFragment(dialogFragment, bundle, true,
                CommonAlertDialogFragment.class.getSimpleName());
    }

    /**
     * Shows the version alert; unlike the pairing failure alert, it does not close an open alert
     * first.
     */
    private void startCommonAlertDialogFragmentForFailureVersion()
    {
        Bundle bundle = getArguments();
        bundle.putInt(
                "BUNDLE_KEY_DIALOG_TITLE",
                R.string.Passnow_DialogTitle_Attention);
        bundle.putString("BUNDLE_KEY_DIALOG_MESSAGE",
                getResources().getString(R.string.Passnow_DialogMessage_VerUPfromGooglePlay));
        bundle.putInt("BUNDLE_KEY_DIALOG_ICON",
                R.drawable.ic_exclamation);
        bundle.putString("BUNDLE_KEY_DIALOG_POSITIVE_BUTTON",
                getResources().getString(R.string.Passnow_DialogButton_Ok));
        bundle.putString("BUNDLE_KEY_DIALOG_NEGATIVE_BUTTON", null);
        CommonAlertDialogFragment dialogFragment = new CommonAlertDialogFragment();
        startNextDialogFragment(dialogFragment, bundle, true,
                CommonAlertDialogFragment.class.getSimpleName());
    }

    /**
     * ローディングダイアログを立ち上げます。
     */
    final void startLoadingDialogFragment() {

        // Only title, message and negative button are set here; the loading dialog's callback,
        // onCallBackCommonLoadingDialogFragment, cancels pairing.
        Bundle bundle = getArguments();
        bundle.putInt("BUNDLE_KEY_DIALOG_TITLE", R.string.Passnow_DialogTitle_Connecting);
        bundle.putString("BUNDLE_KEY_DIALOG_MESSAGE", null);
        bundle.putString("BUNDLE_KEY_DIALOG_NEGATIVE_BUTTON", null);
        CommonLoadingDialogFragment dialogFragment = new CommonLoadingDialogFragment();
        startNextDialogFragment(dialogFragment, bundle, true,
                CommonLoadingDialogFragment.class.getSimpleName());

    }

    /**
     * ウェイクロックを取得します。
     */
    void acquireWakeLock()
    {
        if(DebugLog.debugEnabled)DebugLog.logDebug("acquireWakeLock() call.");

        // The power manager is fetched before taking the lock, so the fragment must be attached.
        PowerManager powermanager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);

        // mLock is initialised along with the instance, so it exists before any method runs even
        // though it is declared further down; it serialises this method with releaseWakeLock.
        synchronized (mLock) {
            // A new lock is made only when none is held, so repeated connect broadcasts do not
            // stack acquisitions; after a release mWakeLock is null and the next call builds a
            // fresh lock.
            if(mWakeLock == null || ! mWakeLock.isHeld()){

                // FULL_WAKE_LOCK keeps the screen and keyboard bright, ACQUIRE_CAUSES_WAKEUP turns
                // the screen on at acquisition, and ON_AFTER_RELEASE lets it stay on a little
                // after release.
                int levelAndFlags = PowerManager.FULL_WAKE_LOCK |
                                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                    PowerManager.ON_AFTER_RELEASE;
                // Acquired without a timeout; the lock is held until releaseWakeLock, which the
                // receiver calls on completion and on both error broadcasts.
                mWakeLock = powermanager.newWakeLock(levelAndFlags, "Passnow");

                // WakeLock Acquired
                mWakeLock.acquire();
                if(DebugLog.debugEnabled)DebugLog.logDebug("acquireWakeLock() wakelock acquired.");
            }

            if(DebugLog.debugEnabled)DebugLog.logDebug("acquireWakeLock() wakelock isHeld()=" + mWakeLock.isHeld());
        }
    }

    /**
     * ウェイクロック操作を同期するためのロックです。
     */
    private Object mLock = new Object();
    
    /**
     * Bluetoothがディスカバリ可能な状態にします。ディスカバリ
     * 可能状態は30秒で自動的にディスカバリ不可能に遷移する仕様
     * になっている為、30秒以内にペアリング処理を完了させてください。<br />
     *
     * 状態変化を行う前にすでにディスカバリ可能状態にある場合、falseを返却します。
     *
     * @return 実行成功:true 実行失敗:false
     */
    public boolean ensureDiscoverable()
    {
        // getDefaultAdapter() is null on devices without Bluetooth, and false is then returned.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean ret = false;

        if(adapter !=null){
            // 現在の状態がディスカバリ可能であれば終了
            if(adapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE){
                // Already being discoverable counts as no change, so false is returned here too.
                return ret;
            }

            // ディスカバリ可能状態に遷移させる
            try {
                // setScanMode is looked up by reflection rather than called directly; this two-int
                // overload takes the mode and the duration in seconds.
                final Method method = BluetoothAdapter.class.getMethod("setScanMode", new Class[]{int.class, int.class});
                final int DISCOVERABLE_TIMEOUT = 30;

                method.invoke(adapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, DISCOVERABLE_TIMEOUT);
                ret =true;
            }
            catch (final Exception e) {
                // Any failure, such as the method being absent or the call throwing, is printed
                // and leaves the result false.
                e.printStackTrace();
            }

        }
        return ret;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCallBackCommonAlertDialogFragment(boolean isPositive)
    {
        PassnowApplication application =
                (PassnowApplication) getActivity().getApplication();

        // The button pressed does not matter. While unpaired, either alert leaves this screen by
        // popping the back stack, and if Bluetooth is also off the whole activity is finished.
        // Once paired, nothing happens here.
        if (!application.isPaired()) {
            getFragmentManager().popBackStack();
            if(!application.isBluetoothEnabled()) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onCallBackCommonLoadingDialogFragment()
    {
        // The loading dialog's callback cancels the attempt the same way a connect error does.
        cancelPairingDevice();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The receiver is registered here, before onResume starts the service, so the first
        // connection broadcasts have a listener.
        setIntentFilterReceiver();

        PassnowApplication application =
                (PassnowApplication) getActivity().getApplication();
        application.restartWifi();

        BtConnectionManager.clearServiceUuid();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.qr_code_fragment, container, false);

        // フォーカスを取得し、キーリスナを設定します。
        view.setFocusableInTouchMode(true);
        // A view receives key events only while focused, so focus is requested in touch mode for
        // PairingBackKeyListener to be called.
        view.requestFocus();
        view.setOnKeyListener(new PairingBackKeyListener(this));

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Pairs with the registration in onCreate; getActivity() must still return the same
        // activity here.
        getActivity().unregisterReceiver(mBluetoothPairingReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();

        // 条件を満たす場合、Bluetoothのディスカバリ可能状態を元に戻す。
        if (ThumbnailGrid.isMarshmallowOrLater()) {
            // Undoes ensureDiscoverable from onResume under the same version check; it does
            // nothing if the adapter is not discoverable.
            restoreDiscoverable();    // Return Bluetooth visible status
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A completion that arrived while this fragment was not resumed is finished here, and no
        // new controller is made in that case.
        if(mUserGuideFragmentChange){
            mUserGuideFragmentChange = false;
            startUserGuideFragment();
        } else {
            //接続処理を開始
            mConnectionWorker = new PassnowServiceController(getActivity());
            // Every other resume builds a new controller and replaces any earlier reference; the
            // non-null field also lets the receiver act on broadcasts.
            mConnectionWorker.startConnectService(true);

            // Marshmallow対応
            if (ThumbnailGrid.isMarshmallowOrLater())
            {
                // The result is ignored; false only means the adapter is missing, is already
                // discoverable, or the reflective call failed.
                ensureDiscoverable();
            }

            // 権限確認の結果とOSバージョンに応じてQRコード画像の表示を切り替える
            // The QR image is shown only below API 29 (Q) and only with storage permissions
            // granted. Otherwise it is hidden. The storage set is checked directly, so the
            // permission set the activity's open dialog requests stays as it is.
            if ((PermissionManager.getInstance().hasMissingPermissions(
                    getActivity(), PermissionManager.STORAGE_PERMISSIONS))
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
                // The image is looked up through the activity, so this fragment's view must
                // already be in the activity's hierarchy.
                getActivity().findViewById(R.id.image_qr_code).setVisibility(View.GONE);
            } else {
                getActivity().findViewById(R.id.image_qr_code).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStop() {
        PassnowApplication application =
                (PassnowApplication) getActivity().getApplicationContext();
        // Nothing is interrupted once paired or when no controller exists. The receiver nulls the
        // controller after completion, so a stop after pairing also takes this early return. Both
        // paths call super.onStop exactly once.
        if(mConnectionWorker==null || application.isPaired()){
            super.onStop();
            return;
        } else {
            // 処理中断
            mConnectionWorker.startCancel();
        }
        super.onStop();
    }

    /**
     * ウェイクロックを解放します。
     */
    void releaseWakeLock(){

        if(DebugLog.debugEnabled)DebugLog.logDebug("releaseWakeLock() call.");

        synchronized (mLock) {
            // With no lock held this does nothing, so the receiver may call it after an error that
            // came before any connect broadcast.
            if(mWakeLock != null && mWakeLock.isHeld() ){
                // WakeLock Released
                mWakeLock.release();
                // Cleared so that acquireWakeLock builds a new lock next time.
                mWakeLock = null ;
                if(DebugLog.debugEnabled)DebugLog.logDebug("releaseWakeLock() wakelock released.");
            }
        }
    }

    /**
     * ディスカバリ可能状態からディスカバリ不可能状態へ遷移します。<br />
     * 状態変化を行う前にすでにディスカバリ不可能状態にある場合、falseを返却します。
     *
     * @return 実行成功:true 実行失敗:false
     */
    public boolean restoreDiscoverable()
    {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean ret = false;

        if(adapter != null)
        {
            // 現在の状態がディスカバリ不可能であれば終了
            if(adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE){
                return ret;
            }

            // ディスカバリ不可能状態に遷移させる
            try {
                // The one-int overload only sets the mode; SCAN_MODE_CONNECTABLE keeps the device
                // connectable but not discoverable.
                final Method method = BluetoothAdapter.class.getMethod("setScanMode", new Class[]{int.class});
                method.invoke(adapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE);
                ret = true;
            }
            catch (final Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * ユーザガイド画面へ遷移します。
     */
    void startUserGuideFragment()
    {
        //ユーザーガイドフラグメントに遷移する
        UserGuideFragment nextFragment = new UserGuideFragment();
        // Passes on this fragment's arguments bundle, including the dialog keys written into it
        // above.
        startNextFragment(nextFragment, getArguments());
    }

    /**
     * ユーザガイド画面へ遷移要求があれば遷移します。
     */
    void startUserGuideFragmentIfNeeded()
    {
        // The transition happens only while resumed; otherwise the flag defers it. Example:
        // pairing completes with the screen off, the flag becomes true, and the next onResume
        // starts the guide.
        if (isResumed()) {
            // フォアグラウンドにいるタイミングなので、遷移する

            //ユーザーガイドフラグメントに遷移する
            startUserGuideFragment();
        }
        else {
            mUserGuideFragmentChange = true;
        }
    }
}
