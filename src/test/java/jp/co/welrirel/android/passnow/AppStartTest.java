/*
 * Robolectric tests of the application's startup. The first test checks what the first onCreate,
 * run by Robolectric when it builds the app, leaves behind: the context holder, the stored app
 * version, the device name, no pair, and the registered broadcast receiver. It then stages a
 * paired Android 9 device with a pair row, a pending pair-connect-failed timer,
 * notification-listener access, a temporary file and a posted notification, and runs onCreate
 * again to see each one restored or cleaned up. The second test checks that startup resets a
 * paired flag that has no stored pair row behind it.
 */
package jp.co.welrirel.android.passnow;

import static jp.co.welrirel.android.passnow.ScreenTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import jp.co.welrirel.android.passnow.protocol.paired.DeviceInfo;
import jp.co.welrirel.android.passnow.provider.PairDeviceDao;
import jp.co.welrirel.android.passnow.util.AppContextHolder;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() throws InterruptedException {
        ScreenTestSupport.tearDown();
    }

    @Test
    public void appStartLoadsThePairAndRunsEveryStartupStep() throws Exception {
        PassnowApplication app = app();
        // The first start, as Robolectric ran it on this SDK: nothing paired yet.
        assertNotNull(AppContextHolder.getContext());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Startup writes the app version under app_version in the default preferences, so the
        // value is there without any screen having run.
        assertEquals("020546", prefs.getString("app_version", null));
        assertEquals(Build.MODEL, app.getDeviceName());
        assertFalse(app.isPaired());
        // The receiver counts only if one registration pairs app.receiver with a filter holding
        // all four actions; the |= keeps a match found earlier in the loop.
        boolean registered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            registered |= wrapper.broadcastReceiver == app.receiver
                    && wrapper.intentFilter.hasAction("android.intent.action.USER_PRESENT")
                    && wrapper.intentFilter.hasAction("android.bluetooth.adapter.action.STATE_CHANGED")
                    && wrapper.intentFilter.hasAction("android.net.wifi.p2p.THIS_DEVICE_CHANGED")
                    && wrapper.intentFilter.hasAction("jp.co.welrirel.android.media.action.ACTION_EARPIECE_STATE_CHANGE");
        }
        assertTrue(registered);

        // The next start, on an Android 9 device that paired before, waits on a failed pair
        // connect, has notification access, temporary files and an old notification.
        ScreenTestSupport.asAndroid9();
        // The pair row saved here is what the second onCreate loads; its telephony flag later
        // drives isDialEnabled.
        DeviceInfo peer = new DeviceInfo();
        peer.btMacAddress = "00:11:22:33:44:55";
        peer.deviceName = "Peer";
        peer.hasTelephony = true;
        new PairDeviceDao(app).savePairDeviceInfo(peer);
        // Saving the pair creates passnow.db, so the check shows the row really went to the
        // database.
        assertTrue(app.getDatabasePath("passnow.db").exists());
        app.setAlreadyPaired(true);
        // One hour (3600000 ms) ahead, so the alarm that startup re-arms is still in the future
        // and its trigger time can be compared exactly.
        long failedTimer = System.currentTimeMillis() + 3600000L;
        app.setPairConnectFailedTimer(failedTimer);
        // Listing the app's NotificationListenerService as enabled makes startup start that
        // service, which the started-service queue shows below.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "jp.co.welrirel.android.passnow/jp.co.welrirel.android.passnow.notify.NotificationListenerService");
        // A file under Pictures/passnow/.temp, the folder that startup removes.
        File temp = new File(Environment.getExternalStorageDirectory(), "Pictures/passnow/.temp/a.jpg");
        temp.getParentFile().mkdirs();
        assertTrue(temp.createNewFile());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1000 on channel "x"; after startup the manager holds none.
        notifications.notify(1000, new Notification.Builder(app, "x").setSmallIcon(R.drawable.ic_launcher).build());

        // The second start runs on the staged state; each assertion below matches one staged item.
        app.onCreate();

        assertEquals("Peer", app.getPairInfo().deviceName);
        assertTrue(app.isPaired());
        // The shared dial follows the pair: the pair has telephony, this device has not.
        assertTrue(app.isDialEnabled(app));
        // Startup schedules the next alarm at exactly the stored failed-pair timer.
        assertEquals(failedTimer, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().getTriggerAtMs());
        Intent listener = shadowOf(app).getNextStartedService();
        assertEquals("jp.co.welrirel.android.passnow.notify.NotificationListenerService",
                listener.getComponent().getClassName());
        assertEquals(0, shadowOf(notifications).size());
        // The temp folder may still exist when onCreate returns, so the test polls every 20 ms for
        // up to 5 s before asserting it is gone.
        long deadline = System.currentTimeMillis() + 5000;
        while (temp.getParentFile().exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertFalse(temp.getParentFile().exists());
    }

    @Test
    public void appStartForgetsAPairWhoseRowIsGone() {
        PassnowApplication app = app();
        ScreenTestSupport.asAndroid9();
        // Sets the paired flag but saves no pair row, so startup finds nothing to load.
        app.setAlreadyPaired(true);

        app.onCreate();

        // Startup clears the flag itself, and with no pair the shared dial is off.
        assertFalse(app.isAlreadyPaired());
        assertFalse(app.isPaired());
        assertFalse(app.isDialEnabled(app));
    }
}
