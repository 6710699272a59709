/*
 * Screen for choosing which apps' notifications are filtered and for turning the notification
 * listener on or off. The toolbar switch mirrors whether the listener component is named in the
 * secure setting of enabled notification listeners. Turning it on first asks for the
 * CONTACTS_PHONE_PERMISSIONS set, and both directions then pass through a dialog that first
 * requires STORAGE_PERMISSIONS. The per-app list is rebuilt from the DAO on every resume through
 * FilterCursorLoader, and each toggle is written back through the DAO. A session receiver leaves
 * for the pairing or summary screen when pairing is removed.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.R;
import jp.co.welrirel.android.passnow.model.NoticeAdapter;
import jp.co.welrirel.android.passnow.model.NoticeListener;
import jp.co.welrirel.android.passnow.model.NotificationFilterItem;
import jp.co.welrirel.android.passnow.receiver.SessionReceiver;
import jp.co.welrirel.android.passnow.provider.NotifyItemDao;
import jp.co.welrirel.android.passnow.util.PermissionManager;
import jp.co.welrirel.android.passnow.util.ThumbnailGrid;

public class NotificationFilterFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener , NoticeListener {

    AlertDialog mAlertDialog;
    //XMLリスト
    List<NotificationFilterItem> mNotificationFilterItems = null;
    ListView mListView;
    NoticeAdapter mAdapter;
    NotifyItemDao mNotifyItemDao;
    /**
     * Shared PermissionManager instance. Its activity, fragment and requested set are reset before
     * each use. It stays null until onResume or a permission callback runs, and while it is null
     * onCheckedChanged does nothing.
     */
    PermissionManager permCtrl = null;

    protected PassnowApplication mApplication;


    /**
     * Runs after a permission result or after a return with request code 999. If a requested
     * permission is still missing, the switch is resynced with the real setting and the
     * permissions are requested again, unless the permission dialog is already showing. If nothing
     * is missing and the current set is CONTACTS_PHONE_PERMISSIONS, the listener dialog follows,
     * and that dialog checks storage permissions in turn.
     */
    private void checkRetry(){
        permCtrl = PermissionManager.getInstance();
        permCtrl.setActivity(getActivity());
        permCtrl.setFragment(this);
        // 権限取得されずに戻ってきた場合は、
        if(permCtrl.hasMissingRequestedPermissions(getActivity())) {
            updateSwichView();
            if(!permCtrl.isDialogShowing()) {
                // 設定をOFFにして再度取得要求をする
                permCtrl.ensurePermissions();
            }
        } else if(permCtrl.isCurrentPermissionSet(PermissionManager.CONTACTS_PHONE_PERMISSIONS)){
            showUserNotificationListenerDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When both arrays are null, only the switch is resynced; any other result runs checkRetry
        // again.
        if (permissions == null && grantResults == null) {
            updateSwichView();
        } else {
            checkRetry();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 999: {
                checkRetry();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * DBからリストを作成します。
     */
    void makeList() {
        // アプリケーションのリスト作製
        mNotificationFilterItems = new ArrayList<NotificationFilterItem>();

        // クエリー発行
        mNotifyItemDao.loadFilterItems(new FilterCursorLoader(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Viewの取得
        View view = getView();
        mListView = (ListView) view.findViewById(R.id.list);
        // ListView shows the empty view whenever the adapter is absent or empty, which covers the
        // case where FilterCursorLoader never sets an adapter.
        mListView.setEmptyView(view.findViewById(R.id.emptyView));

        setReciever();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (PassnowApplication) getActivity().getApplicationContext();
    }

    Menu mMenu;

    //BroadCastReceiver全体
    private void setReciever() {
        //セッション切断
        mBroadcastReceiver = new SessionReceiver(getActivity(), new NotificationFilterReceiver(this));
        mBroadcastReceiver.register();
    }

    @Override

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is kept so that onPause, updateSwichView and onDestroy can reach the switch.
        // setChecked runs before the listener is attached, so the initial state does not trigger
        // onCheckedChanged.
        mMenu = menu;
        inflater.inflate(R.menu.filter_actionbar, mMenu);

        MenuItem item = mMenu.findItem(R.id.menu_notify);
        Switch sw = (Switch) item.getActionView().findViewById(R.id.menu_switch);
        sw.setChecked(isNotificationListenerEnabled());
        sw.setOnCheckedChangeListener(this);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.activity_notification_filter, container, false);
        view.setFocusableInTouchMode(true);
        //アダプター
        mAdapter = new NoticeAdapter(inflater);
        mAdapter.setNoticeListener(this);

        mNotifyItemDao = new NotifyItemDao(getActivity());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt from a new ArrayList on every resume, so earlier items are not
        // duplicated. The switch is resynced with the current secure setting.
        makeList();
        updateSwichView();
        permCtrl = PermissionManager.getInstance();
        permCtrl.setActivity(getActivity());
        permCtrl.setFragment(this);

        // While CONTACTS_PHONE_PERMISSIONS are still missing, any listener dialog left from before
        // is dismissed.
        if (permCtrl.hasMissingPermissions(getActivity(), PermissionManager.CONTACTS_PHONE_PERMISSIONS)) {
            if(mAlertDialog != null) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMenu != null) {
            mMenu = null;
        }

        if(mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detaching the listener keeps switch changes made while paused from starting permission
        // or dialog flows; updateSwichView or onCreateOptionsMenu attaches it again.
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.menu_notify);
            Switch sw = (Switch) item.getActionView().findViewById(R.id.menu_switch);
            sw.setOnCheckedChangeListener(null);
        }
    }

    //通知設定の確認
    boolean isNotificationListenerEnabled() {

        ContentResolver resolver = getActivity().getContentResolver();
        // The setting holds flattened component names separated by ':'. The result is true only
        // when one entry parses and its class name equals className; the package part is not
        // compared. A null or empty setting, or entries that fail to parse, give false.
        String enabledNotificationListeners = Settings.Secure.getString(resolver, "enabled_notification_listeners");
        boolean enabled = false;

        if (enabledNotificationListeners != null && !enabledNotificationListeners.isEmpty()) {
            final String className = "jp.co.welrirel.android.passnow.notify.NotificationListenerService";
            final String[] names = enabledNotificationListeners.split(":");
            if (names.length != 0) {
                for (String name : names) {
                    final ComponentName componentName = ComponentName.unflattenFromString(name);
                    if (componentName != null) {

                        if (componentName.getClassName().equals(className)) {
                            enabled = true;
                            break;
                        }

                    }
                }
            }
        }
        return enabled;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switching on requests CONTACTS_PHONE_PERMISSIONS and shows the listener dialog right
        // away only when ensurePermissions returns true; otherwise checkRetry continues once the
        // permission result comes in. Switching off goes straight to the dialog.
        if(permCtrl != null) {
            if (isChecked) {
                // ON は権限追加をお願いする
                permCtrl = PermissionManager.getInstance();
                permCtrl.setActivity(getActivity());
                permCtrl.setFragment(this);
                permCtrl.setRequestedPermissions(PermissionManager.CONTACTS_PHONE_PERMISSIONS);

                if(permCtrl.ensurePermissions()) {
                    showUserNotificationListenerDialog();
                }
            } else {
                // OFF は設定を行う
                showUserNotificationListenerDialog();
            }
        }
    }

    @Override
    public void onChangeNotice(String id, boolean filterFlag) {

        // The DAO is updated first, and then every in-memory item with the same id gets the new
        // flag, so the list matches the database without a reload.
        mNotifyItemDao.updateFilterFlag(id, filterFlag);
        if (mNotificationFilterItems != null && id != null) {
            final int SIZE = mNotificationFilterItems.size();
            for (int i = 0; i < SIZE; i++) {
                NotificationFilterItem nfi = mNotificationFilterItems.get(i);
                final String filterId = nfi.getFilterId();
                if (filterId != null) {
                    if (filterId.equals(id)) {
                        nfi.setFilterFlag(filterFlag);
                    }
                }
            }
        }
    }


    /**
     * Storage permissions come before the listener dialog: if any are missing they are requested,
     * and no dialog is shown this time. The dialog is kept in mAlertDialog so that onResume and
     * onDestroy can dismiss it, and cancelling it with Back is handled by
     * SwitchViewCancelListener.
     */
    void showUserNotificationListenerDialog() {
        permCtrl = PermissionManager.getInstance();
        permCtrl.setActivity(getActivity());
        permCtrl.setFragment(this);
        permCtrl.setRequestedPermissions(PermissionManager.STORAGE_PERMISSIONS);

        if (permCtrl.hasMissingRequestedPermissions(getActivity())) {
            // もしストレージアクセス権限が無い場合は先に取り掛かる
            permCtrl.ensurePermissions();
        } else {
            // 既にストレージアクセス権を持っている場合は、引き続き通知許可の取得を行う
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.Passnow_DialogTitle_Attention));
            // The icon is set only on versions before Lollipop.
            if (ThumbnailGrid.isLollipopOrLater()) {
            } else {
                builder.setIcon(R.drawable.ic_exclamation);
            }
            builder.setMessage(getString(R.string.Passnow_DialogMessage_Notification_Listener));
            builder.setPositiveButton(getString(android.R.string.ok), new NotificationSettingsClickListener(this));

            //...Backkey(Cancel)時の処理指定
            builder.setOnCancelListener(new SwitchViewCancelListener(this));

            mAlertDialog = builder.create();
            mAlertDialog.show();
        }
    }

    /**
     * The listener is detached while the switch is set, so syncing the state is not treated as a
     * user toggle. Before the options menu exists this does nothing.
     */
    void updateSwichView() {
        if(mMenu != null) {
            MenuItem nfIcon = mMenu.findItem(R.id.menu_notify);
            View mainView = nfIcon.getActionView();
            Switch sw = (Switch) mainView.findViewById(R.id.menu_switch);
            sw.setOnCheckedChangeListener(null);
            sw.setChecked(isNotificationListenerEnabled());
            sw.setOnCheckedChangeListener(this);
        }
    }

    /**
     * When resumed, the fragment returns to a PairingFragment if backStackFragment reports one. If
     * it reports none, SummaryFragment is started for debuggable builds and PairingFragment
     * otherwise, with this fragment's arguments. When not resumed, the activity is finished
     * instead.
     */
    void backSummaryFragment() {
        if (isResumed()) {
            String fragmentName = PairingFragment.class.getSimpleName();
            boolean isExists = backStackFragment(fragmentName);
            if (!isExists) {
                startForeFrontFragment(mApplication.isDebuggable() ? new SummaryFragment() : new PairingFragment(), getArguments());
            }
        } else {
            getActivity().finish();
        }
    }
}
