/*
 * Serves as the process-wide hub for pairing state, device settings and environment checks. At
 * start it switches the share and dial activities to match the pairing state, loads the paired
 * device's record, refreshes resident state, starts the notification listener service when access
 * is granted, and registers one receiver for unlock, Wi-Fi Direct, Bluetooth and earpiece
 * broadcasts. Persistent values live in the default SharedPreferences under the key constants at
 * the end and are written with commit, so each setter blocks until the value is stored. The
 * Bluetooth address, cached pair record, Wi-Fi Direct channel, earpiece and quick-reply flags and
 * pending intents live only in memory and are lost with the process. Many getters derive their
 * answers from pairInfo, so loadPairInfo or setPairInfo must run before them.
 */
package jp.co.welrirel.android.passnow;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import jp.co.welrirel.android.passnow.conn.TemporaryResidentManager;
import jp.co.welrirel.android.passnow.protocol.TransferStatus;
import jp.co.welrirel.android.passnow.protocol.paired.DeviceInfo;
import jp.co.welrirel.android.passnow.provider.PairDeviceDao;
import jp.co.welrirel.android.passnow.util.AppContextHolder;
import jp.co.welrirel.android.passnow.util.DebugLog;
import jp.co.welrirel.android.passnow.util.FileUtils;
import jp.co.welrirel.android.passnow.util.PassnowNotifier;
import jp.co.welrirel.android.passnow.util.VersionChecker;
import jp.co.welrirel.android.passnow.util.VersionResult;

public class PassnowApplication extends Application {
    /**
     * Shared resident manager singleton; updateResidentService and isPaired ask it whether
     * resident state is kept.
     */
    TemporaryResidentManager residentManager = TemporaryResidentManager.getInstance();
    /**
     * Held only so other code can fetch it through getWifiP2pChannel; null until setWifiP2pChannel
     * is called.
     */
    WifiP2pManager.Channel wifiP2pChannel;
    private SharedPreferences prefs;
    /**
     * Kept in memory only; refreshBluetoothAddress fills it from the adapter, and only while
     * Bluetooth is on, so it stays null if Bluetooth was off at every refresh.
     */
    private String bluetoothAddress;
    /**
     * Cached paired-device record. setPairInfo keeps it and the already_paired preference in step;
     * null makes the pair getters return null, 0 or false.
     */
    private DeviceInfo pairInfo;

    private boolean bluetoothConnecting;
    /**
     * Registered once in onCreate; this class holds no code that unregisters it.
     */
    PassnowBroadcastReceiver receiver;
    private boolean earpieceOn;
    private boolean quickReplyShown;

    /**
     * Keyed by slot index; the put, get and remove methods accept only PAIR_CONNECT, so through
     * them the map holds at most one entry.
     */
    public HashMap<Integer, Intent> pendingIntents = new HashMap<Integer, Intent>();

    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.initialize(this);
        try {
            // getDefaultAdapter returns null on devices without Bluetooth; the
            // NullPointerException that follows is caught below like any other failure, so
            // start-up continues.
            if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The dial activity starts disabled on every launch. The paired branch below enables it
        // again from the stored pair info.
        setDialEnabled(this, false);
        // prefs must be assigned before initMyAppVersion and every later call that reads
        // preferences; setDialEnabled above does not read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setEarpieceOn(false);
        // Must run before setSharingComponentsEnabled below, because it may set the version-up
        // flag that isPaired reads.
        initMyAppVersion();
        // Stores the default device name on first start
        getDeviceName();
        // loadPairInfo reads already_paired and may rewrite it, so it has to run before
        // isAlreadyPaired is tested below.
        loadPairInfo();
        updateResidentService();
        if (isAlreadyPaired()) {
            // pairInfo is non-null here, because loadPairInfo clears already_paired whenever it
            // stores null pair info. On every start the dial activity follows the stored pair
            // info, as pairing sets it.
            setDialEnabled(this, this.pairInfo.hasTelephony);
        }
        // The listener service is started only when the user has granted notification access to a
        // class with this name; a failed start is logged and start-up goes on.
        if (isNotificationListenerEnabled(this)) {
            Intent intent = new Intent();
            intent.setClassName(this, "jp.co.welrirel.android.passnow.notify.NotificationListenerService");
            try {
                startService(intent);
            } catch (Exception e) {
                Log.e("Passnow", "Exception(030):" + e.getMessage());
                e.printStackTrace();
            }
        }
        refreshBluetoothAddress();
        // While the version-up flag is set, isPaired is false, so both share-receiving activities
        // stay disabled even with a stored pair.
        setSharingComponentsEnabled(this, isPaired());
        PassnowNotifier.cancelNotification(this);
        // StartupTask runs asynchronously; onCreate does not wait for it to finish.
        new StartupTask().execute(new Void[0]);
        // The null check keeps the receiver from being registered a second time.
        if (receiver == null) {
            receiver = new PassnowBroadcastReceiver();
            IntentFilter filter = new IntentFilter("android.intent.action.USER_PRESENT");
            filter.addAction("android.net.wifi.p2p.THIS_DEVICE_CHANGED");
            filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            filter.addAction("jp.co.welrirel.android.media.action.ACTION_EARPIECE_STATE_CHANGE");
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * With already_paired set, the DAO's record becomes pairInfo; otherwise pairInfo becomes null.
     * Either way setPairInfo rewrites already_paired, so if the DAO returns null while the flag is
     * set, the flag is cleared.
     */
    private void loadPairInfo() {
        PairDeviceDao dao = new PairDeviceDao(this);
        if (dao != null && isAlreadyPaired()) {
            setPairInfo(dao.getPairDeviceInfo());
        } else {
            setPairInfo(null);
        }
    }

    /**
     * Only PAIR_CONNECT, which is 0, passes; for example index 1 returns false, so the pending
     * intent methods ignore it.
     */
    private boolean isValidIndex(int index) {
        switch (index) {
            case PAIR_CONNECT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Both share-receiving activities are switched together; DONT_KILL_APP keeps the process
     * running through the change. Any exception is swallowed, so a failure leaves the components
     * as they were without notice.
     */
    public void setSharingComponentsEnabled(Context context, boolean enable) {

        try {
            PackageManager packageManager = context.getPackageManager();
            if (enable) {
                packageManager.setComponentEnabledSetting(new ComponentName(context,
                                "jp.co.welrirel.android.passnow.ActionSendRecievedActivity"),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                packageManager.setComponentEnabledSetting(new ComponentName(context,
                                "jp.co.welrirel.android.passnow.PassnowSharedBookmarkActivity"),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            } else {
                packageManager.setComponentEnabledSetting(new ComponentName(context,
                                "jp.co.welrirel.android.passnow.ActionSendRecievedActivity"),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                packageManager.setComponentEnabledSetting(new ComponentName(context,
                                "jp.co.welrirel.android.passnow.PassnowSharedBookmarkActivity"),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The dial activity is enabled only when enable is true and this device itself reports no
     * telephony feature; every other case disables it. Example: onCreate passes the paired
     * device's hasTelephony, so a device without telephony paired with one that has it gets the
     * dial entry, while a device with telephony keeps it off. Exceptions are swallowed.
     */
    public void setDialEnabled(Context context, boolean enable) {
        try {
            PackageManager packageManager = context.getPackageManager();
            boolean hasTelephony = hasTelephony();
            if (enable && !hasTelephony) {
                packageManager.setComponentEnabledSetting(new ComponentName(context,
                                PassnowSharedDialActivity.class),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
                DebugLog.logDebug("setActionDialEnable() enabled");
            } else {
                packageManager.setComponentEnabledSetting(new ComponentName(context,
                                PassnowSharedDialActivity.class),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                DebugLog.logDebug("setActionDialEnable() disabled");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only the explicit ENABLED state counts; COMPONENT_ENABLED_STATE_DEFAULT, the state before
     * any setComponentEnabledSetting call, reads as false.
     */
    public boolean isDialEnabled(Context context) {
        return context.getPackageManager().getComponentEnabledSetting(
                new ComponentName(context, PassnowSharedDialActivity.class)) == PackageManager
                .COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * Compares the stored version code with VersionChecker; when it reports MYDEVICE_UPPER and the
     * share activity class loads, the version-up flag is set. The running version is then stored,
     * so the next start compares against it. On first start the stored value is null.
     */
    void initMyAppVersion() {
        String saveVersion = getAppVersion();

        VersionChecker verCheck = new VersionChecker(this);
        if (verCheck.compareVersion(saveVersion) == VersionResult.MYDEVICE_UPPER
                && !isActivityClassMissing() && !isActivityClassMissing()) {
            DebugLog.logDebug("[VerupCheck]initMyAppVersion major version is Up.");
            setVersionUpFlag(true);
        }

        // If the package lookup fails this stores null, and the next start sees no stored version.
        String ver = getVersionCodeString();
        setAppVersion(ver);
    }

    public String getAppVersion() {
        // Null until initMyAppVersion has stored a version.
        return prefs.getString(APP_VERSION, null);
    }

    public void setAppVersion(String appVersion) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(APP_VERSION, appVersion);
        editor.commit();
    }

    public void setAlreadyPaired(boolean paired) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(ALREADY_PAIRED, paired);
        editor.commit();
    }

    public boolean isAlreadyPaired() {
        return prefs.getBoolean(ALREADY_PAIRED, false);
    }

    public void setDeviceName(String text) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CONNSETTINGS_DEVICENAME, text);
        editor.commit();
    }

    public void setBluetoothAddress(String btmacaddress) {
        // Memory only; nothing here writes it to preferences.
        bluetoothAddress = btmacaddress;
    }

    /**
     * enable and disable only request the change; the adapter switches asynchronously and reports
     * through STATE_CHANGED broadcasts, which the receiver registered in onCreate listens for.
     */
    public void setBluetoothEnabled(boolean enable) {
        if (enable) {
            BluetoothAdapter.getDefaultAdapter().enable();
        } else {
            BluetoothAdapter.getDefaultAdapter().disable();
        }
    }

    public void setWifiMacAddress(String macaddress) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CONNSETTINGS_WIFIMACADDRESS, macaddress);
        editor.commit();
    }

    public void setWifiDeviceName(String deviceName) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CONNSETTINGS_WIFIDEVICENAME, deviceName);
        editor.commit();
    }

    /**
     * Writes the two values in two separate commits.
     */
    public void saveConnectionInfo(String wifiAddress, String wifiDeviceName) {
        setWifiMacAddress(wifiAddress);
        setWifiDeviceName(wifiDeviceName);
    }

    public void setPairInfo(DeviceInfo info) {
        pairInfo = info;
        // already_paired follows whether info is null, so after this call it always mirrors
        // pairInfo.
        if (info != null) {
            setAlreadyPaired(true);
        } else {
            setAlreadyPaired(false);
        }
    }

    public void refreshBluetoothAddress() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // When Bluetooth is off or absent the previous address is kept, not cleared.
        if (null != btAdapter && btAdapter.isEnabled()) {
            setBluetoothAddress(btAdapter.getAddress());
        }
    }

    public void applyDeviceSetting(boolean useWifiApMode) {
        FileUtils.setWifiApState(this, useWifiApMode);
    }

    /**
     * This is ignored when nothing is paired, and when a failed exchange passes null: the pair's
     * status then stays as it was.
     */
    public void applyProtocolPayload(TransferStatus protocolPayload) {
        if (pairInfo != null && protocolPayload != null) {
            // Copies three status fields from the payload into the cached record; nothing in this
            // class passes them on to the DAO.
            pairInfo.setWifiSettingEnabled(protocolPayload.isWifiSettingEnabled());
            pairInfo.setTetherEnabled(protocolPayload.isTetherEnabled());
            pairInfo.setTetherSize(protocolPayload.getTetherSize());
        }
    }

    /**
     * While this flag is true, isPaired returns false.
     */
    public void setVersionUpFlag(boolean flag) {
        DebugLog.logDebug("[VerupCheck]setMyAppVersionUpFlg flg=" + flag);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("app_versionup_flg", flag);
        editor.commit();
    }

    public void setEarpieceOn(boolean earpieceOn) {
        this.earpieceOn = earpieceOn;
    }

    /**
     * Reads the default preferences of the given context rather than the cached prefs field, so it
     * does not depend on onCreate having run.
     */
    public boolean isDatabaseUpgradePending(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("database_upgrade",
                false);
    }

    public boolean isServiceAvailable(Intent intent) {
        // True when at least one installed service matches the intent.
        return getPackageManager().queryIntentServices(intent, 0).size() > 0;
    }

    public long getTetherSize() {
        return 0;
    }

    public Long getPairConnectFailedTimer() {
        // Stored as a long under pairconnect_failed and 0 when never set; the log line reads the
        // preference a second time.
        DebugLog.logDebug("[BTTemporaryResidentManager]getMyDevicePairConnectFailedTimer time="
                + prefs.getLong("pairconnect_failed", 0L));
        return prefs.getLong("pairconnect_failed", 0L);
    }

    public void setPairConnectFailedTimer(Long timer) {
        DebugLog.logDebug("[BTTemporaryResidentManager]setMyDevicePairConnectFailedTimer time="
                + timer);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("pairconnect_failed", timer);
        editor.commit();
    }

    public boolean isVersionUpFlagSet() {
        boolean flag = prefs.getBoolean("app_versionup_flg", false);
        DebugLog.logDebug("[VerupCheck]getMyAppVersionUpFlg flg=" + flag);
        return flag;
    }

    /**
     * Looks only at the top activity of the most recent task and compares its fully qualified
     * class name exactly; the three methods below repeat this test for other activities.
     */
    public boolean isPassNowActivityForeground() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> appList = am.getRunningTasks(1);
        if (null != appList && appList.size() > 0) {
            ComponentName componentName = appList.get(0).topActivity;
            String className = componentName.getClassName();
            if (className != null && className.equals("jp.co.welrirel.android.passnow.PassNowActivity")) {
                if (DebugLog.debugEnabled) {
                    DebugLog.logWarning("isForegroundPassnow() PassNowActivity foreground. through");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Same top-task check as isPassNowActivityForeground, for the called pair device screen.
     */
    public boolean isCalledPairDeviceShowForeground() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> appList = am.getRunningTasks(1);
        if (null != appList && appList.size() > 0) {
            ComponentName componentName = appList.get(0).topActivity;
            String className = componentName.getClassName();
            if (className != null
                    && className.equals("jp.co.welrirel.android.passnow.PassnowCalledPairDeviceShowActivity")) {
                if (DebugLog.debugEnabled) {
                    DebugLog.logWarning("isForegroundCalledPairDeviceShowActivity() PassnowCalledPairDeviceShowActivity foreground. through");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Same top-task check, for the share-receiving activity.
     */
    public boolean isFileTransferActivityForeground(){
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> appList = am.getRunningTasks(1);
        if (null != appList && appList.size() > 0) {
            ComponentName componentName = appList.get(0).topActivity;
            String className = componentName.getClassName();
            if (className != null
                    && className.equals("jp.co.welrirel.android.passnow.ActionSendRecievedActivity")) {
                if (DebugLog.debugEnabled) {
                    DebugLog.logWarning("isFileTransferdActivityForeground() ActionSendRecievedActivity foreground. through");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Same top-task check, for the incoming display activity.
     */
    public boolean isIncomingShowForeground() {
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> appList = am.getRunningTasks(1);
        if(null != appList && appList.size() > 0 ) {
            ComponentName componentName = appList.get(0).topActivity;
            String className = componentName.getClassName();
            if(className != null
                    && className.equals("jp.co.welrirel.android.passnow.PassnowIncomingShowActivity")) {
                if(DebugLog.debugEnabled) {
                    DebugLog.logWarning("isIncomingShowActivityForeground() PassnowIncomingShowActivity foreground. through");
                }
                return true;
            }
        }
        return false;
    }

    public String getVersionCodeString() {
        String ret = null;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo("jp.co.welrirel.android.passnow",
                    PackageManager.GET_META_DATA);
            // Zero-pads versionCode to six digits, e.g. 1203 becomes "001203". ret stays null if
            // the package is not found.
            ret = String.format("%06d", packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }


    public boolean isDebuggable() {
        boolean ret = false;
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
            if (appInfo != null) {
                // Tests the FLAG_DEBUGGABLE bit in the app's own flags; a failed lookup gives
                // false.
                ret = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            }
        } catch (PackageManager.NameNotFoundException e) {
            ret = false;
        }
        return ret;
    }

    public void setBluetoothConnecting(boolean bluetoothConnecting) {
        this.bluetoothConnecting = bluetoothConnecting;
    }

    public boolean isBluetoothConnecting() {
        return bluetoothConnecting;
    }

    public void setQuickReplyShown(boolean quickReplyShown) {
        this.quickReplyShown = quickReplyShown;
    }

    public boolean isQuickReplyShown() {
        return quickReplyShown;
    }

    public boolean isInCall() {
        boolean result = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (null != telephonyManager) {
            // RINGING and OFFHOOK count as in a call; IDLE, or no telephony manager, gives false.
            switch (telephonyManager.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    result = true;
                    break;
            }
        }
        return result;
    }

    @SuppressLint("NewApi")
    public boolean isScreenOn() {
        // Defaults to true, so a missing PowerManager is treated as the screen being on.
        boolean result = true;

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (null != pm) {
            // isInteractive is used from API 20; older releases fall back to isScreenOn.
            if (FileUtils.isSdkAtLeast20()) {
                result = pm.isInteractive();
            }
            else {
                result = pm.isScreenOn();
            }
        }
        return result;
    }

    public void restartWifi() {
        // Only when the stored device name or Wi-Fi Direct name is null is Wi-Fi flipped to the
        // opposite state and straight back. Example: with Wi-Fi on, it calls
        // setWifiEnabled(false), then setWifiEnabled(true).
        if (getDeviceName() == null || getWifiDeviceName() == null) {
            WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            boolean enabled = wifi.isWifiEnabled();
            wifi.setWifiEnabled(!enabled);
            wifi.setWifiEnabled(enabled);

            if (DebugLog.debugEnabled) {
                DebugLog.logInfo("Wifi restartWifiEnabled():" + enabled);
            }
        }

    }

    public boolean isKeyguardLocked() {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // Without a keyguard service this reports unlocked.
        if (km != null) {
            return km.isKeyguardLocked();
        }
        return false;
    }

    public boolean isEarpieceOn() {
        return earpieceOn;
    }

    public void updateResidentService() {
        // When resident state is kept it is refreshed; otherwise all resident status is cleared.
        if (residentManager.isResidentKeep(this)) {
            residentManager.updateResident(this);
        } else {
            residentManager.clearAllStatus(this);
        }
    }

    public boolean isPaired() {
        // False while the version-up flag is set, whatever else holds; otherwise true when
        // resident state is kept or already_paired is set. Example: flag false, no resident state,
        // already_paired true gives true.
        return !isVersionUpFlagSet()
                && (residentManager.isResidentKeep(this) || prefs.getBoolean(ALREADY_PAIRED, false));
    }

    public int getMissedCount() {
        // 0 when no count has been stored.
        return prefs.getInt(KEY_INCOMING_MISSEDCOUNT_RECENT, 0);
    }

    public void setMissedCount(int count) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_INCOMING_MISSEDCOUNT_RECENT, count);
        editor.commit();
    }

    public void setWifiEnabled(boolean enabled) {
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // A null WifiManager makes this a no-op.
        if (null != wifi) {
            wifi.setWifiEnabled(enabled);
        }
    }

    public boolean isWifiEnabled() {
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (null != wifi) {
            return wifi.isWifiEnabled();
        }
        return false;
    }

    /**
     * In airplane mode a connection may go on only while both radios are on again, the same test
     * PassnowServiceController.checkRadioState makes for a Wi-Fi session.
     */
    public boolean isAirplaneModeAllowed() {
        return isBluetoothEnabled() && isWifiEnabled();
    }

    /* bluetooth address */
    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    /**
     * Bluetooth状態がONか確認します
     *
     * @return Bluetooth状態
     */
    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter, as on devices without Bluetooth, reads as off.
        return adapter != null && adapter.isEnabled();
    }

    public boolean isPairDeviceSupported() {
        // Requires both isPaired and a cached record, so after a version-up this returns false
        // even with pairInfo loaded; isPairVersionSupported and isPairSearchSupported follow the
        // same rule.
        if (isPaired() && pairInfo != null) {
            return pairInfo.isSupportedDevice();
        }
        return false;
    }

    public boolean isPairVersionSupported() {
        if (isPaired() && pairInfo != null) {
            return pairInfo.isSupportedByHost();
        }
        return false;
    }

    public boolean isWifiApEnabled() {
        // Delegates the access-point check to FileUtils.
        return FileUtils.hasWifiApEnabled(this);
    }

    public boolean isWifiDirectOwner() {
        // Unlike the support checks, this reads the record without testing isPaired.
        if (pairInfo != null) {
            return pairInfo.isWifiDirectOwner;
        }
        return false;
    }

    public void putPendingIntent(int index, Intent pendingIntent) {
        // An invalid index is dropped silently; putting to the same slot again replaces the
        // earlier intent.
        if (isValidIndex(index)) {
            pendingIntents.put(index, pendingIntent);
        }
    }

    public Intent getPendingIntent(int index) {
        // Null for an invalid index as well as for an empty slot.
        if (isValidIndex(index)) {
            return pendingIntents.get(index);
        }
        return null;
    }

    public void removePendingIntent(int index) {
        if (isValidIndex(index)) {
            if (pendingIntents.containsKey(index)) {
                pendingIntents.remove(index);
            }
        }
    }

    public String getPairAddress() {
        // The Bluetooth MAC from the cached record; null with no pair, which also makes
        // isPairDeviceUnbonded return false.
        if (pairInfo != null) {
            return pairInfo.btMacAddress;
        }
        return null;
    }

    public String getPairWifiMacAddress() {
        if (pairInfo != null) {
            return pairInfo.wifiMacAddress;
        }
        return null;
    }

    public int getPairVersionNumber() {
        if (pairInfo != null) {
            // Converts appVersion with toVersionNumber and does not test isPaired, whereas
            // getPairProtocolVersion below parses the same string with parseVersionCode and
            // requires isPaired; both return 0 without a record.
            return new VersionChecker(this).toVersionNumber(pairInfo.appVersion);
        }
        return 0;
    }

    public int getPairProtocolVersion() {
        if (isPaired() && pairInfo != null) {
            return new VersionChecker(this).parseVersionCode(pairInfo.appVersion);
        }
        return 0;
    }

    /**
     * Returns true when the paired device is no longer bonded over Bluetooth.
     */
    public boolean isPairDeviceUnbonded() {
        boolean result = false;
        if (isPaired()) {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null && getPairAddress() != null) {
                BluetoothDevice device = btAdapter.getRemoteDevice(getPairAddress());
                // Only BOND_NONE counts as unbonded, so a device still in BOND_BONDING reads as
                // bonded. Result stays false when not paired, with no adapter or with no stored
                // pair address.
                if (device != null && device.getBondState() == BluetoothDevice.BOND_NONE) {
                    result = true;
                }
            }
        }
        return result;
    }

    public static boolean isNotificationListenerEnabled(Context context) {
        boolean result = false;
        // The secure setting holds flattened component names separated by colons; any entry whose
        // class name matches counts, whatever its package. A null or empty setting gives false,
        // and entries that do not unflatten are skipped.
        String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (flat != null && !flat.isEmpty()) {
            String[] names = flat.split(":");
            if (names.length != 0) {
                for (String name : names) {
                    final ComponentName cn = ComponentName.unflattenFromString(name);
                    if (cn != null) {
                        if (cn.getClassName().equals("jp.co.welrirel.android.passnow.notify.NotificationListenerService")) {
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    /* WifiMacAddress */
    public String getWifiMacAddress() {
        return prefs.getString(CONNSETTINGS_WIFIMACADDRESS, null);
    }

    /* WifiDeviceName */
    public String getWifiDeviceName() {
        return prefs.getString(CONNSETTINGS_WIFIDEVICENAME, null);
    }

    public String getDeviceName() {
        // On the first call with nothing stored, Build.MODEL is saved as the default name, so
        // later reads return that stored value.
        String name = prefs.getString(CONNSETTINGS_DEVICENAME, null);
        if (name == null) {
            name = android.os.Build.MODEL;
            setDeviceName(name);
        }
        return name;
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getPairDeviceName() {
        if (pairInfo != null) {
            return pairInfo.deviceName;
        }
        return null;
    }

    public boolean isPairSearchSupported() {
        if (isPaired() && pairInfo != null) {
            return pairInfo.isSearchFunctionSupported();
        }
        return false;
    }

    public boolean isPairStatusReceived() {
        // True only after both status markers on the record are set; resetPairStatus clears them.
        return pairInfo != null && pairInfo.isWifiSettingEnabledSet() && pairInfo.isTetherEnabledSet();
    }

    public boolean isPairTetherEnabled() {
        if (pairInfo != null) {
            return pairInfo.isTetherEnabled();
        }
        return false;
    }

    public void resetPairStatus() {
        if (pairInfo != null) {
            // Clears only the two markers that isPairStatusReceived tests.
            pairInfo.clearWifiSettingEnabledSet();
            pairInfo.clearTetherEnabledSet();
        }
    }

    public boolean isActivityClassMissing() {
        boolean ret = false;
        try {
            // Class.forName loads and initializes the share activity class; failure to find or
            // define it, signalled by either error, makes this return true.
            Class<?> c = Class.forName("jp.co.welrirel.android.passnow.ActionSendRecievedActivity");
        } catch (ClassNotFoundException e) {
            ret = true;
        } catch (NoClassDefFoundError e) {
          ret = true;
        }
        return ret;
    }


    public DeviceInfo getPairInfo() {
        return pairInfo;
    }

    public boolean isWifiDirectAvailable() {
        PackageManager packageManager = this.getPackageManager();
        // False when no PackageManager is available.
        return (packageManager != null) ? packageManager
                .hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT) : false;
    }

    public boolean hasTelephony() {
        PackageManager packageManager = this.getPackageManager();
        return packageManager != null && packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public void setWifiP2pChannel(WifiP2pManager.Channel wifiP2pChannel) {
        this.wifiP2pChannel = wifiP2pChannel;
    }

    public WifiP2pManager.Channel getWifiP2pChannel() {
        return wifiP2pChannel;
    }

    public String getMyIpAddress() {
        if (DebugLog.verboseEnabled) {
            DebugLog.logInfo("Wifi getMyIpAddress() ");

        }

        try {
            // Walks every interface and returns the first non-loopback IPv4 address matching the
            // pattern; IPv6 and other IPv4 addresses are skipped. Null when nothing matches or the
            // interface list cannot be read.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface nwif = interfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = nwif.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress address = inetAddresses.nextElement();
                    if (address.isLoopbackAddress() || !(address instanceof Inet4Address)) {
                        continue;
                    }

                    String ipAddress = address.getHostAddress();
                    if (DebugLog.verboseEnabled) {
                        DebugLog.logInfo("Wifi getMyIpAddress() candidate:" + ipAddress);
                    }

                    // Wi-Fi Direct group subnet
                    if (ipAddress.matches("192.168.49.*")) {
                        return ipAddress;
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Keys in the default SharedPreferences; the public ones are also readable by other classes.
     */
    private final static String APP_VERSION = "app_version";

    public final static String CONNSETTINGS_WIFIMACADDRESS = "conn_wifimacaddress";

    public final static String CONNSETTINGS_WIFIDEVICENAME = "conn_wifidevicename";

    private final static String CONNSETTINGS_DEVICENAME = "conn_devicename";

    private final static String ALREADY_PAIRED = "already_paired";

    public final static String KEY_INCOMING_MISSEDCOUNT_RECENT = "key_incoming_missed_count_recent";

    /**
     * The only slot index the pending intent methods accept.
     */
    public final static int PAIR_CONNECT = 0;

}
