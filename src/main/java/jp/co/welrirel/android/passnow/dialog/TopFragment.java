/*
 * Drives the main screen for a paired device. It shows the link state, enables or hides the
 * tethering switch and the content, notification-list and ring-search controls, and offers help
 * and pair removal in the options menu. The lifecycle runs onCreate (worker and application), then
 * onCreateView (layout and key listener), then onActivityCreated, which registers the session
 * receiver, lays out the controls and picks the first state for refreshViews. Every dialog is set
 * up by writing keys into the fragment's own arguments Bundle, and the two dialog callbacks read
 * the stored message text back to tell which dialog answered. The static sConnectState, the click
 * guard, the cancel flag, the Wi-Fi timer and a wake lock guarded by mLock are shared across these
 * paths.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.PassnowServiceController;
import jp.co.welrirel.android.passnow.R;
import jp.co.welrirel.android.passnow.model.ContentItem;
import jp.co.welrirel.android.passnow.conn.ConnectionFunctionManager;
import jp.co.welrirel.android.passnow.receiver.SessionReceiver;
import jp.co.welrirel.android.passnow.util.AppLog;
import jp.co.welrirel.android.passnow.util.DebugLog;
import jp.co.welrirel.android.passnow.util.FileUtils;
import jp.co.welrirel.android.passnow.protocol.paired.DeviceInfo;

/**
 * Receives both the alert answer (onCallBackCommonAlertDialogFragment) and the loading-dialog
 * cancel (onCallBackCommonLoadingDialogFragment) for every dialog this screen opens.
 */
public class TopFragment extends BaseFragment implements CommonAlertDialogListener, CommonLoadingDialogListener {

    /**
     * Prefix for the log lines written by the alert-dialog callback.
     */
    protected static final String CURRENT_CLASS_TAG = TopFragment.class.getSimpleName() + "-";

    /**
     * Screen states passed to refreshViews and stored in sConnectState. Only CONNECT_STATE_OK
     * enables the controls, and only NG and CANCELED leave the retry button visible.
     */
    static final int CONNECT_STATE_NON_BOOT = 0;
    static final int CONNECT_STATE_BT_ENABLE = 1;
    static final int CONNECT_STATE_CONNECTING = 2;
    static final int CONNECT_STATE_NG = 3;
    static final int CONNECT_STATE_CANCELED = 4;
    static final int CONNECT_STATE_INVALID_APPVERSION = 5;
    final static int CONNECT_STATE_OK = 6;

    /**
     * Static, so the last state outlives this instance. onActivityCreated reads it to tell a first
     * start (still NON_BOOT) from a return after an earlier attempt, and isConnecting reads it to
     * lock the pair-removal menu item.
     */
    public static int sConnectState = CONNECT_STATE_NON_BOOT;
    ContentItem info = new ContentItem();
    /**
     * Created in onCreate through createConnectionWorker; every device request on this screen goes
     * through it.
     */
    PassnowServiceController mConnectionWorker = null;

    /**
     * Item ids for the two options-menu entries; onOptionsItemSelected switches on them.
     */
    private final static int MENU_HELP = 1;
    private final static int MENU_REMOVEPAIR = 2;

    /**
     * Set true once the user confirms pair removal; onCreate resets it.
     */
    boolean mIsRemovePairing = false;
    boolean mTetherChanging = false;
    /**
     * Set when the user cancels a loading dialog and cleared by createSessionWf.
     * aftercareForWifiConnectionFailed reads it to skip the failure dialog after a cancel.
     */
    protected boolean mIsConnectingCanceling = false;
    /**
     * Set when the remove-pairing confirmation opens and cleared by setClickFlg(false) in either
     * dialog callback or after a failure, so a second tap before the answer only logs.
     */
    boolean mClickFlg;

    /**
     * Process-wide manager, consulted here only by the loading-dialog cancel to pick which worker
     * call stops the attempt.
     */
    ConnectionFunctionManager mConnectManager = ConnectionFunctionManager.getInstance();
    /**
     * True from the moment a ring search is requested until startSerchingDialog swaps in the
     * calling dialog or a loading dialog is cancelled.
     */
    private boolean mSearchStarLoadingDialogShowFlg = false;

    /**
     * Monitor shared by acquireWakeLock, releaseWakeLock and temporaryWakeUpScreenOn, so creating,
     * acquiring and releasing locks in these methods never overlap.
     */
    private Object mLock = new Object();


    protected PassnowApplication mApplication;

    /**
     * Fragment to open once the screen is resumed. It is set when a transition is requested while
     * not resumed, and onResume consumes and clears it.
     */
    private BaseFragment mPendingTransitionFragment;
    /**
     * Long-lived lock taken by acquireWakeLock for the pairing and calling dialogs.
     * releaseWakeLock sets it back to null.
     */
    PowerManager.WakeLock mWakeLock;
    /**
     * Holds one of the END_ values; it starts at END_NONE.
     */
    int endflg = END_NONE;
    /**
     * Set by preCreateSessionWf and cleared whenever setClickFlg(false) runs.
     */
    boolean mCreateSessionWfFlg = false;
    /**
     * Started when the user agrees to turn Wi-Fi on. It is stopped and dropped on a loading-dialog
     * cancel or a failed connection.
     */
    WifiOnTimer mTimer = null;
    /**
     * Inclusive bounds, in MHz, of the band that isUsedWifi5G treats as not 5 GHz.
     */
    private static final int CONTENTSELECT_WIFI_MAXBORDER = 2499;
    private static final int CONTENTSELECT_WIFI_MINBORDER = 2400;

    /**
     * Values of endflg. END_REMOVE_YES marks a confirmed removal, and END_PAIR_REMOVE_SHOW marks
     * that the removed-pairing notice has been shown, which blocks showing it again.
     */
    static final int END_NONE = 0;
    static final int END_REMOVE_YES = 1;
    private static final int END_PAIR_REMOVE_SHOW = 2;

    /**
     * Writes the static field, so every instance of this class sees the new value.
     */
    public static void setConnectState(int sConnectState) {
        TopFragment.sConnectState = sConnectState;
    }

    /*表示更新*/
    void refreshViews(int state) {
        // Redraws the controls and summary for one state. It returns without storing the state
        // when the view, activity or resources are missing, so sConnectState changes here only
        // while the screen is attached.
        final View view = getView();
        final Activity activity = getActivity();
        final Resources resources;

        // Activityが無い状態の場合は何もしない.
        if (view == null || activity == null) {
            return;
        }

        resources = getResources();
        if (resources == null) {
            return;
        }

        // Stored before invalidateOptionsMenu at the end, because onCreateOptionsMenu reads
        // isConnecting to enable or disable pair removal.
        setConnectState(state);

        Switch sw = (Switch) view.findViewById(R.id.top_switch_on_off);
        TextView sw_str = (TextView) view.findViewById(R.id.top_switch_on_off_guide);
        Button cb = (Button) view.findViewById(R.id.content_button);
        TextView ct_str = (TextView) view.findViewById(R.id.content_button_guide);
        Button rb = (Button) view.findViewById(R.id.ring_button);
        TextView rg_str = (TextView) view.findViewById(R.id.ring_button_guide);
        TextView summary_textview = (TextView) view.findViewById(R.id.top_connectdevice);
        Button retryButton = (Button) view.findViewById(R.id.top_connect_button);

        // button_text is used for enabled buttons and for every guide label in both branches;
        // button_text_grayout is used only for disabled button text.
        int black = resources.getColor(R.color.button_text);
        int cgay = resources.getColor(R.color.button_text_grayout);

        /*ペア済みかつOK状態の場合ボタン有効。 それ以外は無効*/
        /*テザリングON/OFF*/
        if (state == CONNECT_STATE_OK) {
            sw.setEnabled(true);
            sw_str.setTextColor(black);
            // The switch follows the pair's tether setting. If this changes the checked value, the
            // listener installed in initTetherSwitch also runs, because CompoundButton reports
            // programmatic changes too.
            sw.setChecked(mApplication.isPairTetherEnabled());
            cb.setEnabled(true);
            cb.setTextColor(black);
            ct_str.setTextColor(black);
            rb.setEnabled(true);
            rb.setTextColor(black);
            rg_str.setTextColor(black);
        } else {
            sw.setEnabled(false);
            sw_str.setTextColor(black);
            cb.setEnabled(false);
            cb.setTextColor(cgay);
            ct_str.setTextColor(black);
            rb.setEnabled(false);
            rb.setTextColor(cgay);
            rg_str.setTextColor(black);
            // The check after the switch below decides the final visibility. For example,
            // BT_ENABLE makes the button visible here and then gone, while NG keeps it visible.
            retryButton.setVisibility(View.VISIBLE);
        }

        // CONNECTING and OK put the pair device name into their message. CANCELED, NG and any
        // unlisted value all show the same failure text.
        switch(state) {
            case CONNECT_STATE_CANCELED:
                summary_textview.setText(resources.getString(R.string.Passnow_DialogMessage_Failed));
                break;
            case CONNECT_STATE_BT_ENABLE:
                summary_textview.setText(resources.getString(R.string.Passnow_Summary_StateBTon));
                break;
            case CONNECT_STATE_CONNECTING:
                summary_textview.setText(
                        resources.getString(R.string.Passnow_Summary_StateSearch,
                                mApplication.getPairDeviceName())
                );
                break;
            case CONNECT_STATE_OK:
                summary_textview.setText(
                        resources.getString(R.string.Passnow_Summary_StateFound,
                                mApplication.getPairDeviceName())
                );
                break;
            case CONNECT_STATE_INVALID_APPVERSION:
                summary_textview.setText(resources.getString(R.string.Passnow_Summary_StateDifferentappver));
                break;
            case CONNECT_STATE_NG:
            default:
                summary_textview.setText(resources.getString(R.string.Passnow_DialogMessage_Failed));
                break;
        }

        if (state == CONNECT_STATE_NG || state == CONNECT_STATE_CANCELED) {
            retryButton.setVisibility(View.VISIBLE);
        } else {
            retryButton.setVisibility(View.GONE);
        }

        // Rebuilds the options menu so the remove-pair item follows the state stored above.
        activity.invalidateOptionsMenu();
    }

    /*状態遷移*/
    final void reloadConnectState() {
        // A received pair status means OK. Otherwise a status request is started, and its boolean
        // result chooses CONNECTING (true) or NG (false), so the request is sent only when no
        // status has arrived yet.
        if (mApplication.isPairStatusReceived()) {
            // 接続済みの場合

            refreshViews(CONNECT_STATE_OK);
        } else if (mConnectionWorker.startDeviceStatus()) {

            refreshViews(CONNECT_STATE_CONNECTING);
        } else {
            // それ以外の場合

            refreshViews(CONNECT_STATE_NG);
        }
    }

    /*画面配置*/
    private void initViews(){
        // Each step looks up its widgets in the inflated view. This runs from onActivityCreated
        // before the first refreshViews, which then sets the real enabled state.
        initDeviceInfoText();
        initReconnectButton();
        initContentArea();
        initTetherSwitch();
        initNotificationListArea();
        initSearchRingToneArea();
    }

    /*コンテンツ選択配置*/
    private void initContentArea() {
        // When available, the button starts disabled and grey with its listener already attached,
        // and refreshViews enables it for CONNECT_STATE_OK. When unavailable, the whole area is
        // hidden, so later refreshViews calls only touch invisible widgets.
        if (isContentSelectAvailable()) {
            Button contentselbtn = (Button)getView().findViewById(R.id.content_button);
            if (contentselbtn != null) {
                // ボタンの状態を無効にしました。
                contentselbtn.setEnabled(false);
                TextView ct_str = (TextView)getView().findViewById(R.id.content_button_guide);

                // ボタンの色を無効用に変更しました。
                contentselbtn.setTextColor(getResources().getColor(R.color.button_text_grayout));

                // 説明文の色を無効用に変更しました。
                ct_str.setTextColor(getResources().getColor(R.color.button_text_grayout));

                contentselbtn.setOnClickListener(new ContentsSelectClickListener(this));
            }
        }
        else {
            // コンテンツ選択が無効な場合 ボタン無し
            LinearLayout contentselbtn =
                    (LinearLayout)getView().findViewById(R.id.top_content_select_area);
            if (contentselbtn != null) {
                contentselbtn.setVisibility(View.GONE);
            }
        }
    }

    /*テザリングON/OFFスイッチ配置*/
    private void initTetherSwitch() {
        // The area is hidden only when a known pair info says tethering is unsupported; see
        // isTetheringAvailable.
        if (!isTetheringAvailable()) {
            getView().findViewById(R.id.top_tethering_area).setVisibility(View.GONE);
        } else {
            final Switch onoff_switch = (Switch) getView().findViewById(R.id.top_switch_on_off);
            // スイッチの状態を無効に変更しました
            onoff_switch.setChecked(false);
            onoff_switch.setEnabled(false);
            TextView sw_str = (TextView) getView().findViewById(R.id.top_switch_on_off_guide);
            onoff_switch.setOnCheckedChangeListener(new TetherSwitchListener(this, onoff_switch));

            // 説明分の色を無効用に変更しました。
            sw_str.setTextColor(getResources().getColor(R.color.button_text_grayout));
        }
    }

    /*通知リスト連携配置*/
    private void initNotificationListArea() {
        // Needs both the SDK check in FileUtils and a supported pair version. Otherwise the link
        // area is hidden and no listener is set.
        if (!isNotificationListAvailable()) {
            LinearLayout lnLnkBtn =
                    (LinearLayout)getView().findViewById(R.id.top_notification_link_area);
            if (lnLnkBtn != null) {
                lnLnkBtn.setVisibility(View.GONE);
            }
        } else {
            Button lnkBtn = (Button)getView().findViewById(R.id.notifylink_button);
            if (lnkBtn != null) {
                lnkBtn.setOnClickListener(new NotificationFilterClickListener(this));
            }
        }
    }

    private void initSearchRingToneArea() {
        // 探す機能を無効にする。
        if (!isSearchRingtoneAvailable()) {
            LinearLayout lnLnkBtn =
                    (LinearLayout)getView().findViewById(R.id.top_ring_area);
            if (lnLnkBtn != null) {
                lnLnkBtn.setVisibility(View.GONE);
            }
        } else {
            Button lnkBtn = (Button)getView().findViewById(R.id.ring_button);
            if (lnkBtn != null) {
                lnkBtn.setOnClickListener(new RingSearchClickListener(this));
            }
        }
    }

    private void initDeviceInfoText() {
        // Looked up through the activity rather than getView; a null result leaves the laid-out
        // text. It shows the searching message with the pair device name until refreshViews
        // replaces it.
        TextView summary_textview = (TextView)getActivity().findViewById(R.id.top_connectdevice);
        if (summary_textview != null) {
            summary_textview.setText(getResources().getString(R.string.Passnow_Summary_StateSearch, mApplication.getPairDeviceName()));
        }
    }

    /*再接続ボタン配置*/
    private void initReconnectButton() {
        // Hidden at first. refreshViews shows it for NG and CANCELED, and BluetoothClickListener
        // handles the tap.
        Button retryButton = (Button)getView().findViewById(R.id.top_connect_button);
        if (retryButton != null) {
            retryButton.setVisibility(View.GONE);
            retryButton.setOnClickListener(new BluetoothClickListener(this));
        }
    }
    //--------------------------------------------------------------------------
    // ライフサイクルコールバック
    //--------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // コネクタの実行クラス生成及び初期設定処理
        mConnectionWorker = this.createConnectionWorker();
        // Any connection left from before is closed before this screen starts its own requests.
        mConnectionWorker.disconnectAll();

        // The cast requires the application object to be a PassnowApplication. Every later use of
        // mApplication depends on this line having run.
        mApplication = (PassnowApplication)getActivity().getApplicationContext();

        // Reset on each creation, so a new instance starts with no removal, tether change or
        // cancel in progress.
        mTetherChanging = false;
        mIsRemovePairing = false;
        mIsConnectingCanceling = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // 保留中の遷移先フラグメントが設定されていたら遷移
        if (mPendingTransitionFragment != null) {
            // Uses the current arguments, as a direct transition would, and clears the field so
            // the transition happens once.
            startNextFragment(mPendingTransitionFragment, getArguments());
            mPendingTransitionFragment = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen while the pair device is being called ends that search.
        if (isSearchPairDeviceExecuting()) {
            mConnectionWorker.startSearchEnd();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.top_fragment, container, false);
        // Focus is taken so that hardware key events reach KeyEventListener.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new KeyEventListener(this));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.info("mConnectState = " + TopFragment.sConnectState);

        final Activity activity = getActivity();
        activity.setTitle(getString(R.string.Passnow_Summary_appname));
        // The receiver is registered before the controls are laid out and the first state is
        // chosen.
        setReciever();
        initViews();
        // With Bluetooth on, reloadConnectState picks the state. With Bluetooth off on a first
        // start (sConnectState still NON_BOOT), the screen shows BT_ENABLE. With Bluetooth off
        // after any earlier state, it shows CANCELED with the retry button.
        if (mApplication.isBluetoothEnabled()) {
            reloadConnectState();
        } else if (sConnectState == CONNECT_STATE_NON_BOOT) {
            refreshViews(CONNECT_STATE_BT_ENABLE);
        } else if (!mApplication.isBluetoothEnabled()) {

            refreshViews(CONNECT_STATE_CANCELED);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem help = menu.add(Menu.NONE, MENU_HELP, 0, R.string.Passnow_Guide_Help);
        // Both items always sit in the action bar rather than the overflow menu.
        help.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        help.setIcon(R.drawable.ic_menu_help);
        MenuItem remove_pair = menu.add(Menu.NONE, MENU_REMOVEPAIR, 0, R.string.Passnow_Guide_CancelPairing);
        remove_pair.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        remove_pair.setIcon(R.drawable.ic_menu_pair);

        // 状態遷移後にペアリング解除可/不可制御呼び出し
        if (this.isConnecting()) {
            remove_pair.setEnabled(false);
        } else {
            remove_pair.setEnabled(true);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both own items report the event as handled; any other item goes to the superclass.
        boolean ret = true;
        switch (item.getItemId()) {
            case MENU_HELP:
                startNextFragment(new UserGuideFragment(), getArguments());
                break;
            case MENU_REMOVEPAIR:
                // With Bluetooth off, the Bluetooth-on question is shown instead. With Bluetooth
                // on, nothing happens while CONNECTING, and mClickFlg drops a second tap made
                // before the confirmation is answered.
                if (mApplication.isBluetoothEnabled()) {
                    if (!this.isConnecting()) {
                        if (mClickFlg) {
                            DebugLog.logErrorMessage("Cancel continuous click the RemovePair button.");
                        } else {
                            setClickFlg(true);
                            startRemovePairingAlertDialogFragment();
                        }
                    }
                } else {
                    startCommonAlertDialogFragmentForBluetooth();
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A connection still marked CONNECTING when the fragment is destroyed gets the same cancel
        // request that a user cancel makes.
        if (this.isConnecting()) {
            mConnectionWorker.cancelExecutedFunctions();
        }
        // The pairing dialog's wake lock is not kept past the screen.
        releaseWakeLock();
    }

    /*ファクトリーメソッド*/
    protected PassnowServiceController createConnectionWorker() {
        // Subclasses can supply their own worker. This is called once from onCreate, before
        // mApplication is set.
        return new PassnowServiceController(getActivity());
    }

    /*設定メソッド*/
    final void setClickFlg(boolean click_f) {
        // Clearing the click guard also clears mCreateSessionWfFlg, so each dialog answer or
        // failure that releases the guard also drops the pending-session mark.
        if (!click_f) {
            mCreateSessionWfFlg = false;
        }
        mClickFlg = click_f;
    }

    protected boolean isConnecting() {
        // Reads the static state, so it reflects the last refreshViews call of any instance.
        return (sConnectState == CONNECT_STATE_CONNECTING);
    }

    protected boolean isSearchBeforeDialogExecuting() {
        return mSearchStarLoadingDialogShowFlg;
    }

    protected void setSearchBeforeDialogExecuting(boolean searchExecuting) {
        mSearchStarLoadingDialogShowFlg = searchExecuting;
    }

    /**
     * 5Gを使用している場合は、trueを返却する
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    final boolean isUsedWifi5G(){

        // Reads the current connection frequency in MHz and returns true only for a positive value
        // outside 2400 to 2499. For example, 5180 gives true, 2437 gives false, and 0 (no
        // connection info) gives false. A null WifiManager also gives false.
        WifiInfo wifiInfo = null;
        WifiManager wifiManager =
                (WifiManager)mApplication.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            int frequency = 0;
            wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                frequency = wifiInfo.getFrequency();
            }

            DebugLog.logInfo("getConnectionInfo Frequency:" + frequency);
            if((frequency > 0) && ((frequency < CONTENTSELECT_WIFI_MINBORDER) || (frequency > CONTENTSELECT_WIFI_MAXBORDER))){
                return true;
            }
        }
        return false;
    }

    boolean isSearchRingtoneAvailable() {
        return mApplication.isPairSearchSupported();
    }

    boolean isContentSelectAvailable() {
        // Content select needs both Wi-Fi Direct on this device and support on the pair device.
        return mApplication.isWifiDirectAvailable() && mApplication.isPairDeviceSupported();
    }

    boolean isNotificationListAvailable() {
        return FileUtils.isSdkAtLeast18() && mApplication.isPairVersionSupported();
    }

    boolean isTetheringAvailable(){
        DeviceInfo pairInfo = mApplication.getPairInfo();
        // With no pair info yet, tethering counts as available, so the switch area stays shown
        // until the info says otherwise.
        return pairInfo == null || pairInfo.isTetheringSupported();
    }

    /**
     * A resumed screen with Bluetooth on switches at once: debuggable builds go to SummaryFragment
     * and others to PairingFragment. When not resumed with Bluetooth on, the same choice waits in
     * mPendingTransitionFragment for onResume. With Bluetooth off, the activity is finished in
     * either case.
     */
    final void backSummaryFragment() {
        // BLが有効化されている場合
        if (isResumed() && mApplication.isBluetoothEnabled()) {

            if (mApplication.isDebuggable()) {
                startForeFrontFragment(new SummaryFragment(), getArguments());
            } else {
                startForeFrontFragment(new PairingFragment(), getArguments());
            }
        } else {

            // 画面が非表示、またはBLが無効化されている場合
            if (mApplication.isBluetoothEnabled()) {

                if (mApplication.isDebuggable()) {
                    mPendingTransitionFragment = new SummaryFragment();
                } else {
                    mPendingTransitionFragment = new PairingFragment();
                }

            } else {

                // BLが無効化されている場合は終了させる
                getActivity().finish();
            }
        }
    }

    final void startContentsFragment() {
        // Opens the contents list now if resumed, otherwise on the next onResume. The relayed
        // arguments go only to the direct transition.
        final Bundle relayedArgument = getArguments();
        if (isResumed()) {
            startNextFragment(new ContentsListFragment(), relayedArgument);
        } else {
            mPendingTransitionFragment = new ContentsListFragment();
        }

        // The WakeUpRunnable thread starts whether the transition ran at once or was deferred.
        Thread temporaryWakeUpScreenOn = new Thread(new WakeUpRunnable(this));
        temporaryWakeUpScreenOn.start();
    }

    /**
     * Replaces any open alert or loading dialog with a single-button failure alert. Like every
     * dialog builder here, it writes into the fragment's own arguments Bundle, which must be
     * non-null. The message stored there is what onCallBackCommonAlertDialogFragment compares
     * later.
     */
    final void startFailedAlertDialogFragment() {
        Resources resources;

        // 他ダイアログがあったら解除
        stopCommonDialogFragment(CommonAlertDialogFragment.class.getSimpleName());
        stopCommonDialogFragment(CommonLoadingDialogFragment.class.getSimpleName());

        resources = getActivity().getResources();
        final Bundle relayedArgument = getArguments();
        relayedArgument.putString("BUNDLE_KEY_DIALOG_MESSAGE",
                resources.getString(R.string.Passnow_DialogMessage_Failure));
        relayedArgument.putInt("BUNDLE_KEY_DIALOG_TITLE",
                R.string.Passnow_DialogTitle_Failure);
        relayedArgument.putInt("BUNDLE_KEY_DIALOG_ICON", R.drawable.ic_cross);
        relayedArgument.putString("BUNDLE_KEY_DIALOG_POSITIVE_BUTTON",
                getResources().getString(R.string.Passnow_DialogButton_Ok));
        // The Bundle is shared between dialogs, so the negative-button key is removed here;
        // otherwise a No or Cancel from an earlier dialog would carry over.
        relayedArgument.remove("BUNDLE_KEY_DIALOG_NEGATIVE_BUTTON");
        // The back key is disabled, so the alert closes only through its OK button.
        relayedArgument.putBoolean("BUNDLE_KEY_DIALOG_BACKKEY_ENABLE",false);

        CommonAlertDialogFragment failedDialog = new CommonAlertDialogFragment();
        // The dialog is tagged with its class simple name, which is the name
        // stopCommonDialogFragment and hasFragment look it up by.
        startNextDialogFragment(
                failedDialog, relayedArgument, false, failedDialog.getClass().getSimpleName());
    }

    /***
     * 5GのWifi接続エラー用のダイアログ
     */
    final void startFailedAlertDialogFragment_Wifi5G(){

        // Same replacement as the failure alert, but with the 5 GHz attention message. An OK
        // answer leads to startPairingDialogAndPairDeviceConnect in the alert callback.
        Resources resources = null;

        // 他ダイアログがあったら解除
        stopCommonDialogFragment(CommonAlertDialogFragment.class.getSimpleName());
        stopCommonDialogFragment(CommonLoadingDialogFragment.class.getSimpleName());

        resources = getActivity().getResources();
        final Bundle relayedArgument = getArguments();

        relayedArgument.putString("BUNDLE_KEY_DIALOG_MESSAGE",
                resources.getString(R.string.Passnow_DialogMessage_Wifi5G));
        relayedArgument.putInt("BUNDLE_KEY_DIALOG_TITLE",
                R.string.Passnow_DialogTitle_Attention);
        relayedArgument.putInt("BUNDLE_KEY_DIALOG_ICON", R.drawable.ic_exclamation);
        relayedArgument.putString("BUNDLE_KEY_DIALOG_POSITIVE_BUTTON",
                getResources().getString(R.string.Passnow_DialogButton_Ok));
        relayedArgument.remove("BUNDLE_KEY_DIALOG_NEGATIVE_BUTTON");
        relayedArgument.putBoolean("BUNDLE_KEY_DIALOG_BACKKEY_ENABLE",false);

        CommonAlertDialogFragment failedDialog = new CommonAlertDialogFragment();
        startNextDialogFragment(failedDialog, relayedArgument, false, failedDialog.getClass().getSimpleName());
    }

    /*不正なWifi名エラーダイアログ表示*/
    private void startInvalidWifiNameAlertDialogFragment() {
        // Does not close other dialogs itself; aftercareForWifiConnectionFailed has already
        // removed the loading dialog before calling it.
        final Bundle relayedArgument = getArguments();
        Resources resources = getActivity().getResources();
        relayedArgument.putString("BUNDLE_KEY_DIALOG_MESSAGE", resources.getString(R.string.Passnow_DialogMessage_WifiDevicenameErr));
        relayedArgument.putInt("BUNDLE_KEY_DIALOG_TITLE", R.string.Passnow_DialogTitle_Failure);
        relayedArgument.putInt("BUNDLE_KEY_DIALOG_ICON", R.drawable.ic_cross);
        relayedArgument.putString("BUNDLE_KEY_DIALOG_POSITIVE_BUTTON", getResources().getString(R.string.Passnow_DialogButton_Ok));
        relayedArgument.remove("BUNDLE_KEY_DIALOG_NEGATIVE_BUTTON");
        relayedArgument.putBoolean("BUNDLE_KEY_DIALOG_BACKKEY_ENABLE", false);
        CommonAlertDialogFragment invalidWifiNameDialog = new CommonAlertDialogFragment();
        startNextDialogFragment(invalidWifiNameDialog, relayedArgument, false, invalidWifiNameDialog.getClass().getSimpleName());
    }

    void startPairingDialogAndPairDeviceConnect() {
        // The dialog is shown first, then the status request is sent.
        startPairingDialog(true);
        preCreateSessionWf();
    }

    final void preCreateSessionWf() {
        // The pair status is reset before the request, so isPairStatusReceived stays false until a
        // status for this attempt arrives.
        mCreateSessionWfFlg = true;
        mApplication.resetPairStatus();
        mConnectionWorker.startDeviceStatus();
    }

    final void createSessionWf() {
        // Clears the cancel flag, so a later failure shows its dialog again.
        mConnectionWorker.startDeviceInfoSync();
        mIsConnectingCanceling = false;
    }

    private void startPairingDialog(boolean withWakeLock) {
        // Shows a cancellable loading dialog. Its cancel lands in
        // onCallBackCommonLoadingDialogFragment, which stops the attempt because this message is
        // not the calling one. Each caller in this class passes true and so takes the long-lived
        // wake lock.
        final Bundle relayedArgument = getArguments();
        relayedArgument.putInt("BUNDLE_KEY_DIALOG_TITLE", R.string.Passnow_DialogTitle_Connecting);
        relayedArgument.putString("BUNDLE_KEY_DIALOG_MESSAGE", getResources().getString(R.string.PassNow_DialogPairing));
        relayedArgument.putString("BUNDLE_KEY_DIALOG_NEGATIVE_BUTTON", getResources().getString(R.string.Passnow_DialogButton_Cancel));
        // The back key is enabled here, unlike in the alerts.
        relayedArgument.putBoolean("BUNDLE_KEY_DIALOG_BACKKEY_ENABLE",true);

        CommonLoadingDialogFragment pairingDialog = new CommonLoadingDialogFragment();
        startNextDialogFragment(pairingDialog, relayedArgument, false,
                pairingDialog.getClass().getSimpleName());

        if (withWakeLock) {
            acquireWakeLock();
        }
    }

    /*呼び出し中ダイアログ表示*/
    final void startSerchingDialog() {
        // 呼び出しが開始されたので、開始前の状態を解除する
        setSearchBeforeDialogExecuting(false);
        // The flag is cleared and the pairing dialog from the StartCallingPairDevice answer is
        // removed first. The new dialog's message is what isSearchPairDeviceExecuting and the
        // cancel callback look for.
        stopCommonDialogFragment(CommonLoadingDialogFragment.class.getSimpleName());

        final Bundle relayedArgument = getArguments();
        relayedArgument.putInt("BUNDLE_KEY_DIALOG_TITLE", R.string.Passnow_DialogTitle_Connecting);
        relayedArgument.putString("BUNDLE_KEY_DIALOG_MESSAGE", getResources().getString(R.string.Passnow_DialogMessage_CallingPairDevice));
        relayedArgument.putString("BUNDLE_KEY_DIALOG_NEGATIVE_BUTTON", getResources().getString(R.string.Passnow_DialogButton_Cancel));
        relayedArgument.putBoolean("BUNDLE_KEY_DIALOG_BACKKEY_ENABLE", true);

        CommonLoadingDialogFragment searchingDialog = new CommonLoadingDialogFragment();
        startNextDialogFragment(searchingDialog, relayedArgument, false,
                searchingDialog.getClass().getSimpleName());
    }

    boolean startNFPWifiOnDialogIfNeeded() {
        // Returns false in this class, so a Yes to the Wi-Fi question always starts the timer and
        // the pairing dialog. Package classes can override it.
        return false;
    }

    private void startRemovePairingDialogFragment() {
        // Shown after a confirmed removal with no cancel button and the back key disabled, so it
        // stays until another dialog replaces it.
        final Bundle relayedArgument = getArguments();
        relayedArgument.putInt("BUNDLE_KEY_DIALOG_TITLE", R.string.Passnow_DialogTitle_Connecting);
        relayedArgument.putString("BUNDLE_KEY_DIALOG_MESSAGE", getResources().getString(R.string.PassNow_DialogPairing));
        relayedArgument.remove("BUNDLE_KEY_DIALOG_NEGATIVE_BUTTON");
        relayedArgument.putBoolean("BUNDLE_KEY_DIALOG_BACKKEY_ENABLE", false);
        CommonLoadingDialogFragment removePairingDialog = new CommonLoadingDialogFragment();
        startNextDialogFragment(removePairingDialog, relayedArgument, false, removePairingDialog.getClass().getSimpleName());
    }

    final void startRemovedPairingAlertDialogFragment() {

        // endflg lets the removed-pairing notice appear once. It is set before the activity check,
        // so a call without an activity also counts as shown.
        if (END_PAIR_REMOVE_SHOW != endflg) {
            // Any other alert or loading dialog, such as the remove-pairing progress dialog, is
            // closed first.
            stopCommonDialogFragment(CommonAlertDialogFragment.class.getSimpleName());
            stopCommonDialogFragment(CommonLoadingDialogFragment.class.getSimpleName());
            endflg = END_PAIR_REMOVE_SHOW;

            final Bundle relayedArgument = getArguments();
            Resources resources = null;
            if (getActivity() != null) {
                resources = getActivity().getResources();
            }

            if (null != resources) {
                relayedArgument.putString("BUNDLE_KEY_DIALOG_MESSAGE", resources.getString(R.string.Passnow_DialogMessage_NFPCancelPairing));

                relayedArgument.putInt("BUNDLE_KEY_DIALOG_TITLE", R.string.Passnow_DialogTitle_Attention);
                relayedArgument.putInt("BUNDLE_KEY_DIALOG_ICON", R.drawable.ic_exclamation);
                relayedArgument.putString("BUNDLE_KEY_DIALOG_POSITIVE_BUTTON", resources.getString(R.string.Passnow_DialogButton_Ok));
                relayedArgument.remove("BUNDLE_KEY_DIALOG_NEGATIVE_BUTTON");
                relayedArgument.putBoolean("BUNDLE_KEY_DIALOG_BACKKEY_ENABLE", false);

                CommonAlertDialogFragment commonDialog = new CommonAlertDialogFragment();
                startNextDialogFragment(commonDialog, relayedArgument, false, commonDialog.getClass().getSimpleName());
            }
        }
    }

    private void startRemovePairingAlertDialogFragment() {
        final Bundle relayedArgument = getArguments();

        Resources resources = getResources();

        // The message names the device only when paired. The alert callback formats both variants
        // to recognise either one, so the pair device name must read the same at answer time for
        // the first variant to match.
        if (mApplication.isPaired()) {
            relayedArgument.putString("BUNDLE_KEY_DIALOG_MESSAGE", resources.getString(R.string.Passnow_DialogMessage_CancelPairing,mApplication.getPairDeviceName()));
        } else {
            relayedArgument.putString("BUNDLE_KEY_DIALOG_MESSAGE", resources.getString(R.string.Passnow_DialogMessage_CancelPairingLegacy));
        }

        relayedArgument.putInt("BUNDLE_KEY_DIALOG_TITLE", R.string.Passnow_DialogTitle_Confirmation);
        relayedArgument.putInt("BUNDLE_KEY_DIALOG_ICON", R.drawable.ic_question);
        relayedArgument.putString("BUNDLE_KEY_DIALOG_POSITIVE_BUTTON", getResources().getString(R.string.Passnow_DialogButton_Yes));
        relayedArgument.putString("BUNDLE_KEY_DIALOG_NEGATIVE_BUTTON", getResources().getString(R.string.Passnow_DialogButton_No));

        // Yes/No confirmation; the answer reaches onCallBackCommonAlertDialogFragment, where Yes
        // starts the removal.
        startNextDialogFragment(new CommonAlertDialogFragment(), relayedArgument, true, CommonAlertDialogFragment.class.getSimpleName());
    }

    boolean startNFPUsingTetheringDialogIfNeeded() {
        // Returns true, after showing a notice, only while tethering on the pair device is on. The
        // callback takes no action for this notice.
        final Bundle relayedArgument = getArguments();

        // テザリング中の場合
        if (mApplication.isPairTetherEnabled()) {
            relayedArgument.putInt("BUNDLE_KEY_DIALOG_TITLE", R.string.Passnow_DialogTitle_Attention);
            relayedArgument.putString("BUNDLE_KEY_DIALOG_MESSAGE", getResources().getString(R.string.Passnow_DialogMessage_Usingtethering));
            relayedArgument.putInt("BUNDLE_KEY_DIALOG_ICON", R.drawable.ic_exclamation);
            relayedArgument.putString("BUNDLE_KEY_DIALOG_POSITIVE_BUTTON", getResources().getString(R.string.Passnow_DialogButton_Ok) );
            relayedArgument.remove("BUNDLE_KEY_DIALOG_NEGATIVE_BUTTON");

            startNextDialogFragment(new CommonAlertDialogFragment(), relayedArgument, true, CommonAlertDialogFragment.class.getSimpleName());

            return true;
        }

        return false;
    }

    boolean startUnAvailableFunctionDialogIfNeeded() {
        // Returns true, after showing a notice, only when the pair device is not supported.
        final Bundle relayedArgument = getArguments();

        // 端末が未対応の場合、ダイアログを表示する
        if (!mApplication.isPairDeviceSupported()) {

            relayedArgument.putInt("BUNDLE_KEY_DIALOG_TITLE", R.string.Passnow_DialogTitle_Attention);
            relayedArgument.putString("BUNDLE_KEY_DIALOG_MESSAGE", getResources().getString(R.string.Passnow_DialogMessage_UnavailableFunction));
            relayedArgument.putInt("BUNDLE_KEY_DIALOG_ICON", R.drawable.ic_exclamation);
            relayedArgument.putString("BUNDLE_KEY_DIALOG_POSITIVE_BUTTON", getResources().getString(R.string.Passnow_DialogButton_Ok) );
            relayedArgument.remove("BUNDLE_KEY_DIALOG_NEGATIVE_BUTTON");

            startNextDialogFragment(new CommonAlertDialogFragment(), relayedArgument, true, CommonAlertDialogFragment.class.getSimpleName());

            return true;
        }

        return false;
    }

    boolean startUsingTetheringDialogIfNeeded() {
        // Checks this device's own Wi-Fi access point, not the pair device's tethering.
        final Bundle relayedArgument = getArguments();

        if (mApplication.isWifiApEnabled()) {

            relayedArgument.putInt("BUNDLE_KEY_DIALOG_TITLE", R.string.Passnow_DialogTitle_Attention);
            relayedArgument.putString("BUNDLE_KEY_DIALOG_MESSAGE", getResources().getString(R.string.Passnow_DialogMessage_UsingTabletTethering));
            relayedArgument.putInt("BUNDLE_KEY_DIALOG_ICON", R.drawable.ic_exclamation);
            relayedArgument.putString("BUNDLE_KEY_DIALOG_POSITIVE_BUTTON", getResources().getString(R.string.Passnow_DialogButton_Ok) );
            relayedArgument.remove("BUNDLE_KEY_DIALOG_NEGATIVE_BUTTON");

            startNextDialogFragment(new CommonAlertDialogFragment(), relayedArgument, true, CommonAlertDialogFragment.class.getSimpleName());

            return true;
        }

        return false;
    }

    final boolean startWifiOnDialogIfNeeded() {
        // When Wi-Fi is off, asks Yes/No and returns true. In the callback, Yes turns Wi-Fi on and
        // starts the timer and the pairing dialog.
        final Bundle relayedArgument = getArguments();

        // Wi-Fiがオフの場合、オンにするか確認ダイアログを表示
        if (!mApplication.isWifiEnabled()) {
            relayedArgument.putInt("BUNDLE_KEY_DIALOG_TITLE", R.string.Passnow_DialogTitle_Confirmation);
            relayedArgument.putString("BUNDLE_KEY_DIALOG_MESSAGE", getResources().getString(R.string.Passnow_DialogMessage_Wifion));
            relayedArgument.putInt("BUNDLE_KEY_DIALOG_ICON", R.drawable.ic_question);
            relayedArgument.putString("BUNDLE_KEY_DIALOG_POSITIVE_BUTTON", getResources().getString(R.string.Passnow_DialogButton_Yes) );
            relayedArgument.putString("BUNDLE_KEY_DIALOG_NEGATIVE_BUTTON", getResources().getString(R.string.Passnow_DialogButton_No) );

            startNextDialogFragment(new CommonAlertDialogFragment(), relayedArgument, true, CommonAlertDialogFragment.class.getSimpleName() );

            return true;
        }

        return false;
    }

    final void startCommonAlertDialogFragmentForBluetooth() {
        // In the callback, Yes turns Bluetooth on and No does nothing.
        final Bundle relayedArgument = getArguments();
        relayedArgument.putInt("BUNDLE_KEY_DIALOG_TITLE", R.string.Passnow_DialogTitle_Confirmation);
        relayedArgument.putString("BUNDLE_KEY_DIALOG_MESSAGE", getResources().getString(R.string.Passnow_DialogMessage_Bluetoothon));
        relayedArgument.putInt("BUNDLE_KEY_DIALOG_ICON", R.drawable.ic_question);
        relayedArgument.putString("BUNDLE_KEY_DIALOG_POSITIVE_BUTTON", getResources().getString(R.string.Passnow_DialogButton_Yes));
        relayedArgument.putString("BUNDLE_KEY_DIALOG_NEGATIVE_BUTTON", getResources().getString(R.string.Passnow_DialogButton_No));
        startNextDialogFragment(new CommonAlertDialogFragment(), relayedArgument, false, CommonAlertDialogFragment.class.getSimpleName());
    }

    final void startCommonAlertDialogFragmentForRingSerch() {
        // Confirms a ring search. The positive answer starts the search and a pairing dialog, with
        // the before-dialog flag set until startSerchingDialog runs.
        final Bundle relayedArgument = getArguments();
        relayedArgument.putInt("BUNDLE_KEY_DIALOG_TITLE", R.string.Passnow_DialogTitle_Attention);
        relayedArgument.putString("BUNDLE_KEY_DIALOG_MESSAGE", getResources().getString(R.string.Passnow_DialogMessage_StartCallingPairDevice));
        relayedArgument.putInt("BUNDLE_KEY_DIALOG_ICON", R.drawable.ic_exclamation);
        relayedArgument.putString("BUNDLE_KEY_DIALOG_POSITIVE_BUTTON", getResources().getString(R.string.Passnow_DialogButton_StartCallingPairDevice));
        relayedArgument.putString("BUNDLE_KEY_DIALOG_NEGATIVE_BUTTON", getResources().getString(R.string.Passnow_DialogButton_Cancel));
        startNextDialogFragment(new CommonAlertDialogFragment(), relayedArgument, false, CommonAlertDialogFragment.class.getSimpleName());
    }

    @Override
    public void onCallBackCommonAlertDialogFragment(boolean isOk) {
        // クリックフラグを解除する.
        setClickFlg(false);

        AppLog.info(CURRENT_CLASS_TAG + "onCallBackCommonAlertDialogFragment=");

        // Activityに未接続の場合は抜ける。
        if(getActivity() == null){
            AppLog.info(CURRENT_CLASS_TAG + "onCallBackCommonAlertDialogFragment() not attached to Activity");
            return;
        }


        // Tells which dialog answered by comparing the message last written into the shared
        // arguments with each resource string; a missing message matches nothing. Dialogs with an
        // empty case, or answered No, only have the click guard released above.
        Bundle relayedArgument = this.getArguments();
        Resources resources = this.getResources();
        String message = relayedArgument.getString("BUNDLE_KEY_DIALOG_MESSAGE");

        if (message == null) {
            // DO NOTHING
        } else if (message.equals(resources.getString(R.string.Passnow_DialogMessage_Bluetoothon))) {
            if (isOk) {
                // Bluetoothが無効な場合に有効にするか確認ダイアログではいを選択する
                mApplication.setBluetoothEnabled(true);
            }
        } else if (message.equals(resources.getString(R.string.Passnow_DialogMessage_CancelPairing, mApplication.getPairDeviceName()))
                || message.equals(resources.getString(R.string.Passnow_DialogMessage_CancelPairingLegacy))) {
            if (isOk) {

                // ペア解除時の場合、SYNCコマンドを実行する
                endflg = END_REMOVE_YES;
                mIsRemovePairing = true;
                // With Bluetooth on and the confirmation accepted, one of two worker calls is made
                // depending on isAnyFunctionRunning(0). The non-cancellable progress dialog is
                // shown after either one.
                if (mConnectionWorker.isAnyFunctionRunning(0)) {
                    mConnectionWorker.disconnectAll();
                } else {
                    mConnectionWorker.startPairSync();
                }
                startRemovePairingDialogFragment();
            }
        } else if (message.equals(resources.getString(R.string.Passnow_DialogMessage_Wifion))) {
            if (isOk) {
                // Wi-Fiを有効にする。
                mApplication.setWifiEnabled(true);
                // The timer and the pairing dialog start together; a cancel or a failure stops the
                // timer again.
                if( !startNFPWifiOnDialogIfNeeded() ) {
                    mTimer = new WifiOnTimer(this);
                    mTimer.start();
                    // 接続中ダイアログ表示を実行する
                    startPairingDialog(true);
                }
            }
        } else if (message.equals(resources.getString(R.string.Passnow_DialogMessage_NFPWifion))) {
           if (isOk) {
                // Yes to this Wi-Fi question goes straight to the pairing dialog and the status
                // request.
                startPairingDialogAndPairDeviceConnect();
           }
        } else if (message.equals(resources.getString(R.string.Passnow_DialogMessage_Usingtethering))) {
            // DO NOTHING
        } else if (message.equals(resources.getString(R.string.Passnow_DialogMessage_UsingTabletTethering))) {
            // DO NOTHING
        } else if (message.equals(resources.getString(R.string.Passnow_DialogMessage_UnavailableFunction))) {
            // DO NOTHING
        } else if (message.equals(resources.getString(R.string.Passnow_DialogMessage_Failure))) {
            // DO NOTHING
        } else if (message.equals(resources.getString(R.string.Passnow_DialogMessage_WifiDevicenameErr))) {
            // DO NOTHING
        } else if (message.equals(resources.getString(R.string.Passnow_DialogMessage_NFPCancelPairing))) {

            // Runs for any answer, since this case does not check isOk.
            backSummaryFragment();
        } else if (message.equals(resources.getString(R.string.Passnow_DialogMessage_StartCallingPairDevice))) {
            if (isOk) {
                // 「探す」機能を開始する
                mConnectionWorker.startSearch(0);
                // 呼び出し中ダイアログ表示
                startPairingDialog(true);

                // Set after the dialog is shown, so isSearchBeforeDialogExecuting reports the gap
                // until the calling dialog replaces it.
                setSearchBeforeDialogExecuting(true);
            }
        } else if (message.equals(resources.getString(R.string.Passnow_DialogMessage_CallingPairDevice))) {
            // DO Nothing
        } else if (message.equals(resources.getString(R.string.Passnow_DialogMessage_Wifi5G))) {
            if (isOk) {
                // Agreeing after the 5 GHz warning starts the same pairing dialog and status
                // request as the Wi-Fi path.
                startPairingDialogAndPairDeviceConnect();
            }
        }
        return;
    }

    /*取り消すボタンのコールバック*/
    @Override
    public void onCallBackCommonLoadingDialogFragment() {
        // クリックフラグを解除する.

        setSearchBeforeDialogExecuting(false);
        setClickFlg(false);

        Bundle relayedArgument = this.getArguments();
        Resources resources = null;
        if (getActivity() != null) {
            resources = getActivity().getResources();
        }

        // The calling dialog's cancel restarts the pairing dialog and ends the search. Every
        // other loading dialog's cancel, and any cancel after this screen has left its activity,
        // stops the attempt.
        if (resources != null && relayedArgument.getString("BUNDLE_KEY_DIALOG_MESSAGE")
                .equals(resources.getString(R.string.Passnow_DialogMessage_CallingPairDevice))) {
            startPairingDialog(true);
            mConnectionWorker.startSearchEnd();

        } else {
            // If getContinuousThreadFromFunction(13) returns a thread, disconnectDevice(2) is
            // called; otherwise cancelExecutedFunctions is called.
            if (mConnectManager.getContinuousThreadFromFunction(13) != null) {
                mConnectionWorker.disconnectDevice(2);
            } else {
                mConnectionWorker.cancelExecutedFunctions();
            }

            // Marks the cancel, so a failure reported afterwards goes through
            // aftercareForWifiConnectionFailed without a failure dialog.
            mIsConnectingCanceling = true;

            // Releases the lock taken by startPairingDialog and stops the Wi-Fi timer if one was
            // started.
            releaseWakeLock();
            if (mTimer != null) {
                mTimer.stop();
                mTimer = null;
            }
        }
        return;
    }
    /*呼び出し中判定*/
    protected boolean isSearchPairDeviceExecuting() {
        // True when a loading dialog is present and the shared message is the calling message, or
        // when mConnectionWorker.isSender(20) is true; either alone is enough. onPause uses the
        // result to decide whether to end the search.
        Bundle relayedArgument = this.getArguments();
        Resources resources = null;

        if (getActivity() != null) {
            resources = getActivity().getResources();
        }
        boolean isLoadingDialogShown = hasFragment(
                CommonLoadingDialogFragment.class.getSimpleName());
        boolean isCallingPairDevice = false;
        String message = null;

        if (null != relayedArgument &&
                null != resources &&
                isLoadingDialogShown) {
            message = relayedArgument.getString("BUNDLE_KEY_DIALOG_MESSAGE");

            if (null != message && message.equals(resources.getString(R.string.Passnow_DialogMessage_CallingPairDevice))) {
                isCallingPairDevice = true;
            }
        }

        if (mConnectionWorker.isSender(20)) {
            isCallingPairDevice = true;
        }

        return isCallingPairDevice;
    }

    // CPUパワーオン
    void acquireWakeLock() {
        // Creates a new lock only when none is held, so repeated calls keep a single lock. The
        // flags turn the screen on when acquired and keep it on for a while after release.
        if (DebugLog.debugEnabled == true) DebugLog.logDebug("acquireWakeLock() call.");
        // The PowerManager comes from the activity, so this must run while the fragment is
        // attached.
        final PowerManager powerManager =
                (PowerManager)getActivity().getSystemService(Context.POWER_SERVICE);
        synchronized(mLock) {
            if (mWakeLock == null || !mWakeLock.isHeld()) {
                mWakeLock =
                        powerManager.newWakeLock(
                                PowerManager.FULL_WAKE_LOCK
                                        | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                        | PowerManager.ON_AFTER_RELEASE, "Passnow");
                mWakeLock.acquire();
                if (DebugLog.debugEnabled) DebugLog.logDebug("acquireWakeLock() wakelock acquired.");
            }
            if (DebugLog.debugEnabled) DebugLog.logDebug("acquireWakeLock() wakelock isHeld()=" + mWakeLock.isHeld());
        }
    }

    void releaseWakeLock() {
        // Does nothing when no lock is held. Otherwise it releases the lock and drops the
        // reference, so the next acquire creates a fresh one.
        if (DebugLog.debugEnabled) DebugLog.logDebug("releaseWakeLock() call.");
        synchronized(mLock) {
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
                mWakeLock = null;
                if (DebugLog.debugEnabled) DebugLog.logDebug("releaseWakeLock() wakelock released.");
            }
        }
    }

    @SuppressLint("Wakelock")
    void temporaryWakeUpScreenOn() {
        // Holds mLock across FileUtils.sleep(2000), so acquireWakeLock and releaseWakeLock on
        // other threads wait until it returns, and the calling thread is blocked for that time.
        synchronized (mLock) {
            PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);

            // This local lock is not the field, so the long-lived lock taken by acquireWakeLock
            // is left alone and this one is always released here.
            PowerManager.WakeLock screenWakeLock = null;
            screenWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK

                    | PowerManager.ACQUIRE_CAUSES_WAKEUP

                    | PowerManager.ON_AFTER_RELEASE, "Passnow");
            screenWakeLock.acquire();

            FileUtils.sleep(2000);

            screenWakeLock.release();

        }
    }

    private void setReciever() {
        // mBroadcastReceiver comes from BaseFragment; session events go to a WifiSessionReceiver
        // bound to this fragment.
        mBroadcastReceiver = new SessionReceiver(getActivity(),
                new WifiSessionReceiver(this));
        mBroadcastReceiver.register();
    }

    protected void aftercareForWifiConnectionFailed(int connectFailedState) {
        // Read before anything else, so a user cancel suppresses the failure dialog.
        boolean isShowingFailedDialogNeeded = !mIsConnectingCanceling;
        if (mTimer != null) {
            mTimer.stop();
            mTimer = null;
        }

        // クリックフラグを解除する.
        setClickFlg(false);

        // The loading dialog is closed and the wake lock released on every failure, whether or not
        // a failure dialog follows.
        stopCommonDialogFragment(CommonLoadingDialogFragment.class.getSimpleName());
        releaseWakeLock();
        if (isShowingFailedDialogNeeded) {
            // A state of -4 chooses the invalid Wi-Fi name dialog, and any other value gets the
            // generic failure alert. For example, -4 without a prior cancel shows the name error,
            // while the same -4 after a cancel shows nothing.
            if(connectFailedState == -4) {
                startInvalidWifiNameAlertDialogFragment();
            } else {
                startFailedAlertDialogFragment();
            }
        }
    }

}
