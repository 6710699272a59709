/*
 * Turns system and app broadcasts into calls on PassnowApplication state or requests to
 * PassnowServiceController, which does the actual connecting, cancelling and incoming-call work.
 * Intents handed to enqueueIntent wait in a static queue. They are started, each on its own
 * thread, only when a PHONE_STATE broadcast reports the idle state. For ringing calls the caller's
 * number is matched against the contacts database to find a display name. After this app's own
 * package is replaced, a one-time notification pointing to the notification listener settings is
 * posted. A "notified" flag in SharedPreferences keeps it from being posted again.
 */
package jp.co.welrirel.android.passnow;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;

import jp.co.welrirel.android.passnow.conn.TemporaryResidentManager;
import jp.co.welrirel.android.passnow.conn.broadcast.PassnowNotifier;
import jp.co.welrirel.android.passnow.notify.PassnowNotifyService;
import jp.co.welrirel.android.passnow.provider.NotifyItemDao;
import jp.co.welrirel.android.passnow.resources.ImageIds;
import jp.co.welrirel.android.passnow.resources.ResourceIds;
import jp.co.welrirel.android.passnow.util.DebugLog;

/**
 * Routes each handled broadcast action to one branch, and every branch returns. No action is
 * handled while application.isDatabaseUpgradePending reports true.
 */
public class PassnowBroadcastReceiver extends BroadcastReceiver {
    /**
     * Because the list is static, intents added through enqueueIntent outlive any single receiver
     * instance. They stay queued until flushPendingIntents empties the list.
     */
    static ArrayList<Intent> pendingIntents = new ArrayList<Intent>();
    TemporaryResidentManager residentManager = TemporaryResidentManager.getInstance();

    /**
     * Looks up contact rows whose data1 value, with every hyphen removed, equals phoneNumber
     * exactly, and returns the first row's display name. For example, a stored "090-1234-5678"
     * matches "09012345678", but "+819012345678" does not match. Returns null when nothing
     * matches, when the cursor is null, or when the query throws.
     */
    private String lookupContactName(Context context,
            String phoneNumber) {
        String contactName = null;

        ContentResolver cr = context.getContentResolver();
        Cursor pCur = null;
        try {
            pCur = cr.query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
                    "replace(data1,'-','') = ? ", new String[]{phoneNumber}, null);
            if (pCur != null) {
                if (pCur.moveToFirst()) {
                    contactName = pCur.getString(pCur.getColumnIndex(
                            ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
            }
        } catch (Exception e) {
            Log.e("PasstockBroadcastReceiver", "Broadcast Receive: getDisplayNameForPhoneNumber = " + e);
        } finally {
            // Closing in finally releases the cursor even when reading the column throws.
            if (pCur != null) pCur.close();
        }

        return contactName;
    }

    /**
     * Nothing is started here; the intent waits until a PHONE_STATE broadcast with the idle state
     * calls flushPendingIntents.
     */
    public static void enqueueIntent(Intent intent) {
        pendingIntents.add(intent);
    }

    private boolean isNotified(Context context) {
        SharedPreferences pref = context.getSharedPreferences("passnow_pref", Context.MODE_PRIVATE);
        // Reads false when the flag has never been written, so the first qualifying package
        // replacement does show the notification.
        return pref.getBoolean("notified", false);
    }

    private void markNotified(Context context) {
        SharedPreferences pref = context.getSharedPreferences("passnow_pref", Context.MODE_PRIVATE);
        boolean notified = pref.getBoolean("notified", false);
        if (!notified) {
            // Only the first call writes anything, and commit writes synchronously. Once set, the
            // flag stays true; nothing in this class clears it.
            pref.edit().putBoolean("notified", true).commit();
        }
    }

    /**
     * Compares this app's own versionCode with a fixed threshold. If the package lookup fails,
     * versionCode stays 0 and the method returns false.
     */
    private boolean isVersionSupported(Context context) {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode >= 20546;
    }

    private void showNotification(Context context) {
        // From API 26 a notification needs a channel; the connection notifier creates both.
        new PassnowNotifier(context);
        NotificationCompat.Builder notiBuilder =
                new NotificationCompat.Builder(context, "passnow_notification")
                        .setContentTitle(context.getString(ResourceIds.notificationListenerTitle))
                        .setContentText(context.getString(ResourceIds.notificationListenerText))
                        .setOngoing(false)
                        .setSmallIcon(ImageIds.notificationIcon)
                        .setAutoCancel(true);
        // Tapping the notification opens the system's notification listener settings. Request code
        // 0 with FLAG_UPDATE_CURRENT makes repeated posts reuse one PendingIntent.
        PendingIntent cont = PendingIntent.getActivity(context, 0,
                new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"),
                PendingIntent.FLAG_UPDATE_CURRENT);
        notiBuilder.setContentIntent(cont);

        notiBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses notification id 0, so posting again with id 0 replaces the shown notification
        // instead of adding a second one.
        notiManager.notify(0, notiBuilder.build());
    }

    void closeSessions(Context context) {
        (new PassnowServiceController(context)).disconnectDevice(2);
    }

    /**
     * The size is read once before the loop, then every queued intent gets its own thread running
     * DelayedServiceStart. Clearing afterwards means each queued intent is dispatched by one flush
     * only.
     */
    void flushPendingIntents(Context context) {
        int size = pendingIntents.size();
        for (int i = 0; i < size; ++i) {
            Intent intent = pendingIntents.get(i);
            Thread job = new Thread(new DelayedServiceStart(this, context, intent));
            job.start();
        }
        pendingIntents.clear();
    }

    /**
     * The setting holds flattened component names joined by ':', for example "pkg/.A:pkg/.B".
     * Returns true when any entry's full class name equals the accessibility service class. The
     * package part of the entry is not compared.
     */
    boolean isAccessibilityServiceEnabled(Context context) {
        String services = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        if (services == null || services.isEmpty()) {
            return false;
        }

        String[] names = services.split(":");
        if (names.length == 0) {
            return false;
        }

        for (String serviceName : names) {
            // Entries that cannot be parsed give null and are skipped, so one malformed entry does
            // not end the search.
            ComponentName componentName = ComponentName.unflattenFromString(serviceName);

            if (componentName != null) {
                String className = componentName.getClassName();
                if (className.equals("jp.co.welrirel.android.passnow.notify.PassnowAccessibilityService")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Works the same way as isAccessibilityServiceEnabled, but reads the enabled notification
     * listeners setting and matches the notification listener class.
     */
    boolean isNotificationListenerEnabled(Context context) {
        String settingValue = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");

        if (settingValue == null || settingValue.isEmpty()) {
            return false;
        }

        String[] names = settingValue.split(":");
        if (names.length == 0) {
            return false;
        }

        for (String serviceName : names) {
            ComponentName componentName = ComponentName.unflattenFromString(serviceName);

            if (componentName != null) {
                String className = componentName.getClassName();
                if (className.equals("jp.co.welrirel.android.passnow.notify.NotificationListenerService")) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        /**
         *---------------------------------------------------
         * 対応action一覧
         *---------------------------------------------------
         * android.net.wifi.p2p.THIS_DEVICE_CHANGED
         * android.intent.action.USER_PRESENT
         * android.bluetooth.adapter.action.STATE_CHANGED
         * android.intent.action.PHONE_STATE
         * android.intent.action.MEDIA_MOUNTED
         * android.intent.action.MEDIA_UNMOUNTED
         * android.intent.action.MEDIA_EJECT
         * jp.co.welrirel.android.media.action.ACTION_EARPIECE_STATE_CHANGE
         * jp.co.welrirel.android.passnow.ACTION_ALARM_PAIR_CONNECT_FAILED
         * android.intent.action.TIME_SET
         * android.intent.action.PACKAGE_REPLACED
         */
        PassnowApplication application = (PassnowApplication) context.getApplicationContext();
        if (application.isDatabaseUpgradePending(context)) {
            return;
        }
        String actionName = intent.getAction();
        // Stores the address and name of this device's Wi-Fi Direct interface, taken from the
        // broadcast extra.
        if (actionName.equals("android.net.wifi.p2p.THIS_DEVICE_CHANGED")) {
            WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            application.saveConnectionInfo(device.deviceAddress, device.deviceName);
            return;
        }

        // When the user unlocks the screen and a pair device is recorded, any pair-connect
        // activity intent stored in the application is launched.
        if (actionName.equals("android.intent.action.USER_PRESENT")) {
            NotifyItemDao notifyItemDao = new NotifyItemDao(context);
            boolean exist = notifyItemDao.hasPairDevice();
            if (exist) {
                // The PAIR_CONNECT slot is removed as soon as it is read. It is consumed even when a call is
                // active or the earpiece is on and nothing is launched.
                Intent starter = application.getPendingIntent(PassnowApplication.PAIR_CONNECT);
                if (starter != null) {
                    application.removePendingIntent(PassnowApplication.PAIR_CONNECT);
                    boolean inCall = application.isInCall();
                    boolean earpieceOn = application.isEarpieceOn();
                    if (!inCall && !earpieceOn) {
                        context.startActivity(starter);
                    }
                }
            }
            return;
        }

        if (actionName.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
            /* BT switch turning ON and OFF */
            if (application.isPaired()) {
                // Only the final STATE_ON and STATE_OFF values act. The transitional turning-on
                // and turning-off states fall to default and are ignored.
                int btstate = intent.getExtras().getInt("android.bluetooth.adapter.extra.STATE");
                PassnowServiceController serviceController = new PassnowServiceController(context);
                if (DebugLog.debugEnabled) {
                    DebugLog.logDebug("btstate=" + DebugLog.describeLinkState(btstate));
                }
                switch (btstate) {
                    case BluetoothAdapter.STATE_ON:
                        serviceController.startConnectService(false);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        serviceController.startCancel();
                        break;
                    default:
                        break;
                }
            }
            return;
        }

        if (actionName.equals("android.intent.action.PHONE_STATE")) {
            // Requires pairing and the notification listener (checked through PassnowApplication,
            // not this class), plus either the activity class present or a pair of a supported version.
            if (application.isPaired() && (!application.isActivityClassMissing() || application.isPairVersionSupported() == true) && PassnowApplication.isNotificationListenerEnabled(context)) {
                // A call-state change reaches the controller only when all three conditions above
                // hold; otherwise the broadcast is dropped.
                String callState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                // An "Anonymous" number is treated like no number, so no contact lookup is done
                // and null is passed on.
                if (number != null && number.equals("Anonymous")) {
                    number = null;
                }

                // Ringing marks the notify service as listening and passes the number, the caller
                // name and 1. Any other state clears listening and passes 0 with no name.
                if (callState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    PassnowNotifyService.setListening(true);
                    String callerName = null;
                    if (number != null) {
                        callerName = lookupContactName(context, number);
                    }
                    PassnowServiceController serviceController = new PassnowServiceController(context);
                    serviceController.startIncoming(number, callerName, 1);
                } else {
                    PassnowNotifyService.setListening(false);
                    // The extra is read again in this branch, so an "Anonymous" value is passed on
                    // here unchanged.
                    number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    PassnowServiceController serviceController = new PassnowServiceController(context);
                    serviceController.startIncoming(number, null, 0);
                }

                // Runs after the branch above, so queued intents start only once the call has
                // fully ended. Intents queued during a call wait until then.
                if (callState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    flushPendingIntents(context);
                }
            }
            return;
        }

        // Mounting, unmounting and ejecting media are handled the same way: all sessions are
        // closed through closeSessions.
        if (actionName.equals("android.intent.action.MEDIA_MOUNTED")) {
            if (DebugLog.debugEnabled) DebugLog.logDebug("action=android.intent.action.MEDIA_MOUNTED close all sessions");
            closeSessions(context);
            return;
        }

        if (actionName.equals("android.intent.action.MEDIA_UNMOUNTED")) {
            if (DebugLog.debugEnabled) DebugLog.logDebug("action=android.intent.action.MEDIA_UNMOUNTED close all sessions");
            closeSessions(context);
            return;
        }

        if (actionName.equals("android.intent.action.MEDIA_EJECT")) {
            if (DebugLog.debugEnabled) DebugLog.logDebug("action=android.intent.action.MEDIA_EJECT close all sessions");
            closeSessions(context);
            return;
        }

        if (actionName.equals("jp.co.welrirel.android.media.action.ACTION_EARPIECE_STATE_CHANGE")) {
            // A missing extra defaults to 0, which sets earpieceOn to false.
            int state = intent.getIntExtra("jp.co.welrirel.android.media.extra.EXTRA_EARPIECE_STATE", 0);
            if (DebugLog.debugEnabled) DebugLog.logDebug("action=jp.co.welrirel.android.media.extra.EXTRA_EARPIECE_STATE state=" + (state == 1));
            // Only the value 1 counts as the earpiece being on; any other value sets it off.
            application.setEarpieceOn(state == 1);
            return;
        }
        // Alarm for a failed BT pair connection
        if (actionName.equals("jp.co.welrirel.android.passnow.ACTION_ALARM_PAIR_CONNECT_FAILED")) {
            DebugLog.logDebug("[BTTemporaryResidentManager]PassnowBroadcastReceiver ACTION_ALARM_PAIR_CONNECT_FAILED: alerm call back.");
            // The temporary resident state is ended through the shared TemporaryResidentManager
            // singleton. Cancelling follows only when the app's activity is not in the foreground.
            residentManager.endResident(application);
            if (!application.isPassNowActivityForeground()) {
                (new PassnowServiceController(context)).startCancel();
            }
            return;
        }
        if (actionName.equals("android.intent.action.TIME_SET")) {
            DebugLog.logDebug("[BTTemporaryResidentManager]onReceive ACTION_TIME_CHANGED");
            // A change of the system clock refreshes the resident service through the application.
            application.updateResidentService();
            return;
        }
        if (Intent.ACTION_PACKAGE_REPLACED.equals(actionName)) {
            // The data URI has the form "package:<name>", and its scheme-specific part is the
            // package name. This check keeps broadcasts about other apps' updates from acting.
            if (context.getPackageName().equals(intent.getData().getSchemeSpecificPart())) {
                // The notification is posted only when all of these hold: the version is
                // supported, the accessibility service is enabled, the notification listener is
                // disabled, and no notification has been posted before.
                if (isVersionSupported(context)) {
                    if (isAccessibilityServiceEnabled(context)) {
                        if (!isNotificationListenerEnabled(context)) {
                            if (!isNotified(context)) {
                                showNotification(context);
                                markNotified(context);
                            }
                        }
                    }
                }
            }
            return;
        }
    }
}
