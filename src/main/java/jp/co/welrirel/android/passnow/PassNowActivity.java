/*
 * Main screen of the app: it checks runtime permissions, records the display sizes and then picks
 * the first screen from the OS version, the pairing state, the Bluetooth flag and whether the
 * build is debuggable. Fragments go into the `R.id.fragment_layout` container. Alert dialogs are
 * added with no container, and the user's answer comes back through
 * `onCallBackCommonAlertDialogFragment`. That callback either shows the home screen, registers a
 * receiver that waits for Bluetooth state changes, or closes the activity. On destroy, a live
 * pairing is reset, every service session is disconnected and any waiting receiver is
 * unregistered.
 */
package jp.co.welrirel.android.passnow;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;

import jp.co.welrirel.android.passnow.dialog.CommonAlertDialogFragment;
import jp.co.welrirel.android.passnow.dialog.CommonAlertDialogListener;
import jp.co.welrirel.android.passnow.dialog.PairingFragment;
import jp.co.welrirel.android.passnow.dialog.SummaryFragment;
import jp.co.welrirel.android.passnow.dialog.TopFragment;
import jp.co.welrirel.android.passnow.util.AppLog;
import jp.co.welrirel.android.passnow.util.PermissionManager;
import jp.co.welrirel.android.passnow.util.ThumbnailGrid;

/**
 * PassNowのメイン画面
 *
 */
public class PassNowActivity extends Activity implements CommonAlertDialogListener {

    /**
     * Tag prefix for log lines: the simple class name plus a hyphen, so `onCreate` logs
     * "PassNowActivity-onCreate".
     */
    protected static final String logTagPrefix = PassNowActivity.class.getSimpleName() + "-";

    /**
     * Assigned in `onCreate` before any screen is chosen; `onDestroy` dereferences it without a
     * null check.
     */
    private PassnowApplication application;

    /**
     * Created in `onCreate`, and used only in `onDestroy` to disconnect every session while
     * paired.
     */
    private PassnowServiceController serviceController = null;

    // Bluetoothの状態変化を受け取る
    BroadcastReceiver bluetoothReceiver = null;

    // 権限の確認を管理する
    PermissionManager permissionManager = PermissionManager.getInstance();

    /**
     * ダイアログ表示
     *
     * @param dialog
     * @param bundle
     * @param cancelable
     * @param name
     */
    private void showDialogFragment(DialogFragment dialog, Bundle bundle,
            boolean cancelable, String name) {
        // Arguments and cancelability are set before the transaction runs.
        // `commitAllowingStateLoss` lets the dialog be added even after the activity state has
        // been saved, at the price of that add possibly not being restored.
        dialog.setArguments(bundle);
        dialog.setCancelable(cancelable);
        FragmentManager manager = getFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(dialog, name);
        ft.commitAllowingStateLoss();
    }

    /**
     * フラグメント表示
     *
     * @param fragment
     * @param bundle
     */
    private void showFragment(Fragment fragment, Bundle bundle) {
        FragmentManager manager = getFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        fragment.setArguments(bundle);
        // The tag is the fragment's simple class name. The fragment is added rather than replaced,
        // so each call stacks another fragment in the container.
        ft.add(R.id.fragment_layout, fragment,
                fragment.getClass().getSimpleName());
        ft.commit();
    }

    /**
     * 必要な権限が揃っていればtrue、不足していれば権限を要求してfalseを返す
     */
    private boolean checkPermissions() {
        // Runs on every call: the manager is rebound to this activity and any earlier permission
        // dialog is dismissed before the state is checked again. With the notification listener
        // enabled, the storage and phone set is required; otherwise only the storage set is
        // required. A false result means a request is already in progress.
        permissionManager.setActivity(this);
        permissionManager.dismissDialog();
        if (isNotificationListenerEnabled()) {
            permissionManager.setRequestedPermissions(PermissionManager.STORAGE_PHONE_PERMISSIONS);
            if (permissionManager.hasMissingRequestedPermissions(PassNowActivity.this)) {
                permissionManager.ensurePermissions();
                return false;
            }
        } else {
            permissionManager.setRequestedPermissions(PermissionManager.STORAGE_PERMISSIONS);
            if (permissionManager.hasMissingRequestedPermissions(PassNowActivity.this)) {
                permissionManager.ensurePermissions();
                return false;
            }
        }
        return true;
    }

    /**
     * Update the display size value that in this app to latest.
     */
    private void updateDisplaySize() {
        // `getRealSize` gives the full physical display, including system bars. `getSize` gives
        // the area available to the app. Each size is written to the matching `ThumbnailGrid`
        // setting.
        Display display = getWindowManager().getDefaultDisplay();
        {
            Point point = new Point();
            display.getRealSize(point);
            ThumbnailGrid.setCachedSize(point);
        }
        {
            Point point = new Point();
            display.getSize(point);
            ThumbnailGrid.setDisplaySize(point);
        }
    }

    private void showHomeFragment() {
        Bundle bundle = new Bundle();
        showFragment(new TopFragment(), bundle);
    }

    /**
     * The dialog can't be cancelled. Because it has both Yes and No buttons, the answer must
     * arrive through `onCallBackCommonAlertDialogFragment`.
     */
    private void showBluetoothEnableDialog() {
        Bundle bundle = new Bundle();
        bundle.putInt("BUNDLE_KEY_DIALOG_TITLE",
                R.string.Passnow_DialogTitle_Confirmation);

        bundle.putString("BUNDLE_KEY_DIALOG_MESSAGE",
                getResources().getString(R.string.Passnow_DialogMessage_Bluetoothon));

        bundle.putInt("BUNDLE_KEY_DIALOG_ICON",
                R.drawable.ic_question);

        bundle.putString("BUNDLE_KEY_DIALOG_POSITIVE_BUTTON",
                getResources().getString(R.string.Passnow_DialogButton_Yes));

        bundle.putString("BUNDLE_KEY_DIALOG_NEGATIVE_BUTTON",
                getResources().getString(R.string.Passnow_DialogButton_No));

        showDialogFragment(new CommonAlertDialogFragment(),
                bundle, false, CommonAlertDialogFragment.class.getSimpleName());
    }

    /**
     * Only a negative (OK) button is set, and back-key handling is switched off, so the dialog
     * can't be cancelled or backed out of.
     */
    private void showNotSupportedDialog() {
        Bundle bundle = new Bundle();
        bundle.putInt("BUNDLE_KEY_DIALOG_TITLE",
                R.string.Passnow_DialogTitle_Confirmation);

        bundle.putString("BUNDLE_KEY_DIALOG_MESSAGE",
                getResources().getString(R.string.Passnow_DialogMessage_NotSupport));

        bundle.putString("BUNDLE_KEY_DIALOG_NEGATIVE_BUTTON",
                getResources().getString(R.string.Passnow_DialogButton_Ok));

        bundle.putBoolean("BUNDLE_KEY_DIALOG_BACKKEY_ENABLE",
                false);

        showDialogFragment(new CommonAlertDialogFragment(),
                bundle, false, CommonAlertDialogFragment.class.getSimpleName());
    }

    boolean isNotificationListenerEnabled() {
        // The setting holds flattened component names joined by colons, such as
        // "a.b/a.b.C:x.y/x.y.Z". Each entry is split out and parsed.
        String string = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        if (string == null || string.isEmpty()) {
            return false;
        }
        String[] serviceNames = string.split(":");
        // A non-empty string can still split to nothing; for example, "::" gives a zero-length
        // array because trailing empty pieces are dropped.
        if (serviceNames.length == 0) {
            return false;
        }
        for (String name : serviceNames) {
            // Malformed entries parse to null and are skipped. Only the class name is compared,
            // not the package.
            ComponentName c = ComponentName.unflattenFromString(name);
            if (c != null) {
                String className = c.getClassName();
                if (className.equals("jp.co.welrirel.android.passnow.notify.NotificationListenerService")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Debuggable builds get SummaryFragment; all other builds get PairingFragment, the same as
     * showPairingFragment.
     */
    void showSummaryOrPairingFragment() {
        Bundle bundle = new Bundle();
        showFragment(application.isDebuggable() ? new SummaryFragment(): new PairingFragment(), bundle);
    }

    void showPairingFragment()
    {
        Bundle bundle = new Bundle();
        showFragment(new PairingFragment(), bundle);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On a back-key press, the view of the fragment currently in the container gets focus
        // first. The event is then always passed on to the default handling, never consumed here.
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                FragmentManager manager = getFragmentManager();
                Fragment topFragment = manager.findFragmentById(R.id.fragment_layout);
                // The container is empty while the screen waits for Bluetooth to come on.
                if (topFragment != null) {
                    View currentFragmentLayout = topFragment.getView();
                    AppLog.debug("class name = " + topFragment.getClass().getSimpleName());
                    currentFragmentLayout.requestFocus();
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // Any result for this request code only re-runs the permission check.
        case 999:
            checkPermissions();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCallBackCommonAlertDialogFragment(boolean flag) {
        // If the flag is true, the Bluetooth flag is recorded as on. When already paired, the home
        // screen appears at once. Otherwise a receiver for Bluetooth state changes is registered,
        // and `onDestroy` unregisters it. If the flag is false, the activity closes.
        PassnowApplication app = (PassnowApplication)getApplication();
        if (flag) {
            app.setBluetoothEnabled(true);
            if (app.isPaired()) {
                showHomeFragment();
            } else {
                // Bluetoothの状態変化を待つ
                bluetoothReceiver = new PairWaitReceiver(PassNowActivity.this, this);
                registerReceiver(bluetoothReceiver, new IntentFilter(
                        BluetoothAdapter.ACTION_STATE_CHANGED));
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before Android Q, a permission request is started first. Building the screen continues
        // even if permissions are missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            checkPermissions();
        }

        AppLog.info(logTagPrefix + "onCreate");

        application = (PassnowApplication)getApplication();

        serviceController = new PassnowServiceController(this);

        setContentView(R.layout.main_activity);

        updateDisplaySize();

        // On re-creation, the fragment manager restores the earlier fragments and dialogs, so
        // adding them again here would duplicate them.
        if (savedInstanceState != null) {
            return;
        }

        // On Q and later, the pairing screen is shown under the not-supported dialog. Below Q, an
        // earlier pairing leads either to the home screen or, when Bluetooth is off, to the enable
        // prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            showPairingFragment();
            showNotSupportedDialog();
        } else if (application.isAlreadyPaired()) {
            if (application.isBluetoothEnabled())
                showHomeFragment();
            else
                showBluetoothEnableDialog();
        } else {
            // A debuggable build that isn't paired always gets `SummaryFragment` here, without the
            // Bluetooth flag being checked. A release build gets pairing or the enable prompt.
            if (application.isDebuggable())
                showSummaryOrPairingFragment();
            else {
                if (application.isBluetoothEnabled())
                    showPairingFragment();
                else
                    showBluetoothEnableDialog();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // While paired, the pair's status is reset and the service disconnects all its sessions
        // when the activity closes.
        if (application.isPaired()) {
            application.resetPairStatus();
            serviceController.disconnectAll();
        }
        // Still waiting for Bluetooth to come on: the waiting receiver goes with the activity.
        if (bluetoothReceiver != null) {
            unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        checkPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dismisses any permission dialog left over from before the pause.
        permissionManager.dismissDialog();
    }
}
