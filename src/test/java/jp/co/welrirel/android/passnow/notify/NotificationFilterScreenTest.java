/*
 * Walks the notification filter screen of PassNowActivity on an Android 9 setup with Bluetooth on
 * and a paired peer. Notifications from two apps make both appear in the list, and a row's toggle
 * stores the filter flag that stops later forwarding of that app. The menu switch leads through
 * the contacts and phone permission request to the system's notification listener settings.
 * ScreenTestSupport and NotificationForwardingTest supply the app, the dialogs, idling, and the
 * posting and capture of forwarded items. tearDown hands cleanup to ScreenTestSupport after each
 * test.
 */
package jp.co.welrirel.android.passnow.notify;

import static jp.co.welrirel.android.passnow.ScreenTestSupport.app;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.dialog;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.dialogText;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.idle;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.screen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.co.welrirel.android.passnow.PassNowActivity;
import jp.co.welrirel.android.passnow.R;
import jp.co.welrirel.android.passnow.ScreenTestSupport;
import jp.co.welrirel.android.passnow.dialog.NotificationFilterFragment;
import jp.co.welrirel.android.passnow.provider.NotifyItemDao;
import jp.co.welrirel.android.passnow.util.PermissionManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationFilterScreenTest {

    @After
    public void tearDown() throws InterruptedException {
        ScreenTestSupport.tearDown();
    }

    /** The filter list's rows as shown, once its query has come back. */
    private static ListView shownList(PassNowActivity activity) throws InterruptedException {
        // The list fills once its query comes back, so this sleeps 10 ms and idles the main looper
        // until a row appears or 5 s pass. On timeout the empty list is returned, and the caller's
        // assertions report the failure.
        ListView list = activity.findViewById(R.id.list);
        long deadline = System.currentTimeMillis() + 5000;
        while (list.getChildCount() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            idle();
        }
        return list;
    }

    private static View row(ListView list, String appName) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Matches the row whose text1 shows exactly the app name. If none matches, the test
            // fails with an AssertionError naming the app.
            if (appName.equals(((TextView) row.findViewById(android.R.id.text1)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + appName);
    }

    @Test
    public void filterScreen() throws Exception {
        ScreenTestSupport.asAndroid9();
        ScreenTestSupport.bluetooth(true);
        shadowOf(app()).grantPermissions(PermissionManager.STORAGE_PERMISSIONS);
        ScreenTestSupport.pair("Peer", false);
        NotificationForwardingTest.install("com.example.mail", "Mail");
        NotificationForwardingTest.install("com.example.chat", "Chat");
        // Posts of two apps list them for the filter.
        NotificationListenerService listener = NotificationForwardingTest.listener();
        NotificationForwardingTest.post(listener, "com.example.mail", 1000L, "Alice", "Hello", 0);
        NotificationForwardingTest.post(listener, "com.example.chat", 2000L, "Bob", "Hi", 0);
        // sentItems returns only items forwarded since its previous call, which is why 2 here is
        // followed by 1 further down.
        assertEquals(2, NotificationForwardingTest.sentItems().size());

        ActivityController<PassNowActivity> controller = Robolectric.buildActivity(PassNowActivity.class).setup();
        idle();
        PassNowActivity activity = controller.get();
        // The notify link button brings up NotificationFilterFragment, which screen() returns as
        // the shown screen.
        activity.findViewById(R.id.notifylink_button).performClick();
        idle();
        Fragment filter = screen(activity);
        assertTrue(filter instanceof NotificationFilterFragment);
        ListView list = shownList(activity);
        assertEquals(2, list.getChildCount());
        View mail = row(list, "Mail");
        // The Mail row shows the installed app's icon as a bitmap, and its toggle starts off while
        // nothing is filtered.
        assertNotNull(((BitmapDrawable) ((ImageView) mail.findViewById(R.id.icon)).getDrawable()).getBitmap());
        assertFalse(((ToggleButton) mail.findViewById(R.id.toggle)).isChecked());

        // Filtering Mail stores its flag; its next notification stays here, Chat's still goes.
        mail.findViewById(R.id.toggle).performClick();
        // The click writes filter_flag 1 to Mail's filter row at once, so the DAO reads it back
        // before any other step.
        Cursor c = new NotifyItemDao(app()).queryFilterByPackage("com.example.mail");
        c.moveToFirst();
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("filter_flag")));
        c.close();
        NotificationForwardingTest.post(listener, "com.example.mail", 3000L, "Alice", "Again", 0);
        NotificationForwardingTest.post(listener, "com.example.chat", 4000L, "Bob", "Again", 0);
        List<NotifyItemData> sent = NotificationForwardingTest.sentItems();
        assertEquals(1, sent.size());
        // Mail's third post is held back and only Chat's fourth post is forwarded.
        assertEquals("com.example.chat", sent.get(0).getPackageName());

        // The switch shows notification access off; switching it on asks for contacts and phone,
        // then explains and opens the system's notification access settings.
        Switch access = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_notify).getActionView()
                .findViewById(R.id.menu_switch);
        assertFalse(access.isChecked());
        access.setChecked(true);
        idle();
        assertEquals(app().getString(R.string.permission_message_contacts_phone), dialogText());
        // The rationale's positive button starts the system permission request, carrying exactly
        // the contacts and phone permission names.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(PermissionManager.CONTACTS_PHONE_PERMISSIONS,
                request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        shadowOf(app()).grantPermissions(PermissionManager.CONTACTS_PHONE_PERMISSIONS);
        // The grant is applied to the shadow app and the result is handed straight to the
        // fragment. 0 in each slot is PackageManager.PERMISSION_GRANTED for both permissions.
        filter.onRequestPermissionsResult(0, PermissionManager.CONTACTS_PHONE_PERMISSIONS, new int[] {0, 0});
        idle();
        assertEquals(app().getString(R.string.Passnow_DialogMessage_Notification_Listener), dialogText());
        // With both granted, the listener explanation appears, and its positive button opens the
        // notification listener settings.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());

        // Back from the settings with access granted, the switch shows it on.
        controller.pause();
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                "jp.co.welrirel.android.passnow/jp.co.welrirel.android.passnow.notify.NotificationListenerService");
        controller.resume();
        assertTrue(access.isChecked());
    }
}
