/*
 * Robolectric tests that launch PassNowActivity under different prepared conditions and check
 * which screen and dialog it shows. The conditions are the SDK level, Bluetooth state, granted
 * permissions, pairing and application flags. Each test sets its state through ScreenTestSupport
 * before building the activity. It then presses dialog buttons, feeds permission results or
 * broadcasts, and checks the dialog text, view visibility and the service intents the app started.
 * Cleanup after every test is left to ScreenTestSupport.tearDown.
 */
package jp.co.welrirel.android.passnow;

import static jp.co.welrirel.android.passnow.ScreenTestSupport.app;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.dialog;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.dialogText;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.idle;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.screen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import jp.co.welrirel.android.passnow.dialog.PairingFragment;
import jp.co.welrirel.android.passnow.dialog.SummaryFragment;
import jp.co.welrirel.android.passnow.dialog.TopFragment;
import jp.co.welrirel.android.passnow.protocol.paired.DeviceInfo;
import jp.co.welrirel.android.passnow.util.PermissionManager;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Runs after every test, failing ones included, so the state the helpers set up is handed back
     * to ScreenTestSupport.tearDown each time.
     */
    @After
    public void tearDown() throws InterruptedException {
        ScreenTestSupport.tearDown();
    }

    private static PassNowActivity launch() {
        // setup() takes the activity through create, start and resume. The idle that follows runs
        // work posted to the main looper, such as dialogs, before anything is asserted.
        PassNowActivity activity = Robolectric.buildActivity(PassNowActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void click(int button) {
        // Needs a showing dialog: with none, dialog() gives nothing to press and the call fails.
        // Idling afterwards lets the button's effect, such as a new dialog or finishing, take
        // place.
        dialog().getButton(button).performClick();
        idle();
    }

    /** Also the README's start command: prints what the main screen shows. */
    @Test
    public void mainScreenOnThisSdkShowsPairingBehindNotSupported() {
        // No SDK is set here, so the test runs at the runner's default level, which this app does
        // not support.
        PassNowActivity activity = launch();
        System.out.println("Main screen: " + screen(activity).getClass().getSimpleName());
        System.out.println("Dialog: \"" + dialogText() + "\" [" + dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");

        assertTrue(screen(activity) instanceof PairingFragment);
        assertEquals(activity.getString(R.string.Passnow_DialogMessage_NotSupport), dialogText());
        // With the positive button hidden, the negative button is the only way out, and the back
        // key below must not finish the activity.
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainScreenOnAndroid9AsksForPermissionsThenShowsThePairingQrCode() {
        ScreenTestSupport.asAndroid9();
        ScreenTestSupport.bluetooth(true);
        // Lists the app's NotificationListenerService as an enabled listener, so the launch does
        // not stop at notification access.
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                "jp.co.welrirel.android.passnow/jp.co.welrirel.android.passnow.notify.NotificationListenerService");
        // The filter screen's earlier request (contacts, phone) leaves this set a first request.
        PermissionManager asked = PermissionManager.getInstance();
        asked.setActivity(Robolectric.buildActivity(Activity.class).get());
        asked.setRequestedPermissions(PermissionManager.CONTACTS_PHONE_PERMISSIONS);
        asked.markRequested();
        ActivityController<PassNowActivity> controller = Robolectric.buildActivity(PassNowActivity.class).setup();
        idle();
        PassNowActivity activity = controller.get();
        assertTrue(screen(activity) instanceof PairingFragment);
        // The message names phone as well as storage, unlike the storage-only message in
        // permissionDenialOffersTheSettingsAndExitFinishes, because of the first request marked
        // above.
        assertEquals(activity.getString(R.string.permission_message_storage_phone), dialogText());
        // The QR code stays hidden while permissions are missing.
        assertEquals(View.GONE, activity.findViewById(R.id.image_qr_code).getVisibility());
        // Only the first started service is read here: it carries connectAction 1 and fromSetting
        // true.
        Intent listen = shadowOf(app()).getNextStartedService();
        assertEquals(1, listen.getIntExtra("connectAction", 0));
        assertTrue(listen.getBooleanExtra("fromSetting", false));

        click(AlertDialog.BUTTON_POSITIVE);
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(PermissionManager.STORAGE_PHONE_PERMISSIONS, requested);
        // The system's permission dialog pauses the activity; the user allows all.
        controller.pause();
        // Granting in the shadow as well lets later permission checks on resume see the
        // permissions as held.
        shadowOf(activity).grantPermissions(requested);
        // 0 is PackageManager.PERMISSION_GRANTED, one entry for each requested permission.
        activity.onRequestPermissionsResult(0, requested, new int[] {0, 0, 0, 0});
        controller.resume();
        idle();

        assertNull(dialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_qr_code).getVisibility());
    }

    @Test
    public void permissionDenialOffersTheSettingsAndExitFinishes() {
        ScreenTestSupport.asAndroid9();
        ScreenTestSupport.bluetooth(true);
        PassNowActivity activity = launch();
        // Nothing is marked as already requested here, so the storage-only message appears.
        assertEquals(activity.getString(R.string.permission_message_storage), dialogText());

        click(AlertDialog.BUTTON_POSITIVE);
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(PermissionManager.STORAGE_PERMISSIONS, requested);
        // Denied once, a rationale is due: the request is offered again.
        for (String permission : requested) {
            shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        // -1 is PackageManager.PERMISSION_DENIED for both permissions. With a rationale due, the
        // same request dialog comes back.
        activity.onRequestPermissionsResult(0, requested, new int[] {-1, -1});
        idle();
        assertEquals(activity.getString(R.string.permission_message_storage), dialogText());
        // Denied with "don't ask again": no rationale is due any more.
        click(AlertDialog.BUTTON_POSITIVE);
        // Dropping the rationale for one permission alone is enough to switch to the settings
        // message.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(requested[1], false);
        activity.onRequestPermissionsResult(0, requested, new int[] {-1, -1});
        idle();
        assertEquals(activity.getString(R.string.permission_message_storage_settings), dialogText());

        click(AlertDialog.BUTTON_POSITIVE);
        Intent settings = null;
        // Drains every activity started for a result and keeps the last one with request code 999.
        // If none was started, settings stays null and the next line throws.
        for (ShadowActivity.IntentForResult started;
                (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            settings = started.requestCode == 999 ? started.intent : settings;
        }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:jp.co.welrirel.android.passnow", settings.getDataString());

        // Back from the settings still without the permission: asked again, and Exit finishes.
        shadowOf(activity).receiveResult(settings, 0, null);
        idle();
        assertEquals(activity.getString(R.string.permission_message_storage_settings), dialogText());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnBeforeEitherScreen() {
        ScreenTestSupport.asAndroid9();
        // Storage is granted, but Bluetooth is never turned on, so the first dialog asks for
        // Bluetooth.
        shadowOf(app()).grantPermissions(PermissionManager.STORAGE_PERMISSIONS);

        // Not paired: Yes turns Bluetooth on, and the pairing screen waits for it.
        PassNowActivity unpaired = launch();
        assertEquals(unpaired.getString(R.string.Passnow_DialogMessage_Bluetoothon), dialogText());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertNull(screen(unpaired));
        // The back key meanwhile finds no screen to focus.
        unpaired.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Stands in for the system's state broadcast, which the waiting activity needs before it
        // shows the pairing screen.
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertTrue(screen(unpaired) instanceof PairingFragment);
        assertEquals(View.VISIBLE, unpaired.findViewById(R.id.image_qr_code).getVisibility());

        // Paired: Yes goes straight to the Top screen; No finishes.
        ScreenTestSupport.pair("Peer", false);
        ScreenTestSupport.bluetooth(false);
        PassNowActivity paired = launch();
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen(paired) instanceof TopFragment);
        // Off again, because the Yes pressed on the previous launch turned Bluetooth on.
        ScreenTestSupport.bluetooth(false);
        PassNowActivity refused = launch();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(refused.isFinishing());
    }

    @Test
    public void debuggableBuildStartsOnTheSummaryScreen() {
        ScreenTestSupport.asAndroid9();
        ScreenTestSupport.bluetooth(true);
        shadowOf(app()).grantPermissions(PermissionManager.STORAGE_PERMISSIONS);
        ApplicationInfo info = shadowOf(app().getPackageManager())
                .getInternalMutablePackageInfo(app().getPackageName()).applicationInfo;
        // FLAG_SYSTEM alone still gives the pairing screen. The summary screen needs
        // FLAG_DEBUGGABLE as well, set below on the same shared info.
        info.flags |= ApplicationInfo.FLAG_SYSTEM;
        assertTrue(screen(launch()) instanceof PairingFragment);
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(screen(launch()) instanceof SummaryFragment);
    }

    @Test
    public void pairedShowsTheTopScreenAndClosingReleasesThePair() {
        ScreenTestSupport.asAndroid9();
        ScreenTestSupport.bluetooth(true);
        shadowOf(app()).grantPermissions(PermissionManager.STORAGE_PERMISSIONS);
        DeviceInfo peer = ScreenTestSupport.pair("Peer", false);
        ActivityController<PassNowActivity> controller = Robolectric.buildActivity(PassNowActivity.class).setup();
        idle();
        Fragment top = screen(controller.get());
        assertTrue(top instanceof TopFragment);
        // The Top screen shows the StateSearch text formatted with the pair's name.
        assertEquals(app().getString(R.string.Passnow_Summary_StateSearch, "Peer"),
                ((TextView) top.getView().findViewById(R.id.top_connectdevice)).getText().toString());
        // The Top screen asks the service for the pair's status (connectAction 15).
        Intent status = null;
        // Drains all started services and keeps the last one with connectAction 15. If none was
        // started, status is null and the next assertion throws.
        for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
            status = started.getIntExtra("connectAction", 0) == 15 ? started : status;
        }
        assertEquals("00:11:22:33:44:55", status.getStringExtra("PartnerMacAddress"));

        // With both flags set on the pair's info, the app reports the pair status as received.
        peer.setWifiSettingEnabled(true);
        peer.setTetherEnabled(true);
        assertTrue(app().isPairStatusReceived());
        // Destroying clears that status. The last service started then has connectAction 14 and
        // execDevice 0.
        controller.pause().stop().destroy();
        assertFalse(app().isPairStatusReceived());
        Intent last = null;
        for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
            last = started;
        }
        assertEquals(14, last.getIntExtra("connectAction", 0));
        assertEquals(0, last.getIntExtra("execDevice", -1));
    }
}
