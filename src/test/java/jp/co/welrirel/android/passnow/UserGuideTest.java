/*
 * Robolectric tests that launch PassNowActivity as on an Android 9 phone, with Bluetooth on and
 * storage permission granted, and check the user guide screen in two cases: reached after a
 * pairing completes, and opened from the Top screen's menu. The helpers launch the activity, read
 * a view's visibility, press Back and open the guide, and each of them idles so that queued work
 * has run before the asserts. Which guide lines are visible depends on the paired model, and
 * leaving the guide with Bluetooth off brings up a Yes/No dialog.
 */
package jp.co.welrirel.android.passnow;

import static jp.co.welrirel.android.passnow.ScreenTestSupport.app;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.dialog;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.dialogText;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.idle;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.welrirel.android.passnow.dialog.PairingFragment;
import jp.co.welrirel.android.passnow.dialog.TopFragment;
import jp.co.welrirel.android.passnow.dialog.UserGuideFragment;
import jp.co.welrirel.android.passnow.protocol.paired.DeviceInfo;
import jp.co.welrirel.android.passnow.util.PermissionManager;

@RunWith(RobolectricTestRunner.class)
public class UserGuideTest {

    @After
    public void tearDown() throws InterruptedException {
        ScreenTestSupport.tearDown();
    }

    /**
     * The SDK level, Bluetooth state and permission are set before the activity is built, because
     * setup() runs create, start and resume with them already in place.
     */
    private static PassNowActivity launchAndroid9() {
        ScreenTestSupport.asAndroid9();
        ScreenTestSupport.bluetooth(true);
        shadowOf(app()).grantPermissions(PermissionManager.STORAGE_PERMISSIONS);
        PassNowActivity activity = Robolectric.buildActivity(PassNowActivity.class).setup().get();
        idle();
        return activity;
    }

    private static int visibility(PassNowActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Sends both halves of a press: the activity treats Back as pressed when the key is released
     * after a tracked down event, so a lone ACTION_UP would do nothing.
     */
    private static void pressBack(PassNowActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static void openHelp(PassNowActivity activity) {
        // Menu item id 1 is the help entry; clickMenuItem returns false when no handler took the
        // item, so the assert catches a missing menu.
        assertTrue(shadowOf(activity).clickMenuItem(1));
        idle();
        assertTrue(screen(activity) instanceof UserGuideFragment);
    }

    @Test
    public void userGuideAfterPairingShowsThePairsFeaturesAndGoesOnToTop() {
        PassNowActivity activity = launchAndroid9();
        assertTrue(screen(activity) instanceof PairingFragment);
        // The pairing is saved and the service announces it.
        ScreenTestSupport.pair("SHF31", true);
        app().sendBroadcast(new Intent("jp.co.welrirel.android.passnow.ACTION_PAIRSETTING_COMPLETE"));
        idle();

        assertTrue(screen(activity) instanceof UserGuideFragment);
        // For this model the telephone, contents and tethering lines show, and the notification
        // link, search and quick response lines stay hidden.
        assertEquals(View.VISIBLE, visibility(activity, R.id.userGuideTelFunctionText));
        assertEquals(View.VISIBLE, visibility(activity, R.id.userContentsSelectText));
        assertEquals(View.VISIBLE, visibility(activity, R.id.userGuideTetheringText));
        assertEquals(View.GONE, visibility(activity, R.id.userNotificationLinkText));
        assertEquals(View.GONE, visibility(activity, R.id.userGuideSearchFunctionText));
        assertEquals(View.GONE, visibility(activity, R.id.userQuickResponseFunctionText));

        activity.findViewById(R.id.userGuideButton).performClick();
        idle();
        assertTrue(screen(activity) instanceof TopFragment);
    }

    @Test
    public void userGuideFromTopGoesBackOrAsksForBluetooth() {
        // Pairing before launch makes the activity open on Top instead of Pairing, as the first
        // test shows.
        DeviceInfo peer = ScreenTestSupport.pair("SF010", false);
        PassNowActivity activity = launchAndroid9();
        assertTrue(screen(activity) instanceof TopFragment);
        openHelp(activity);
        // With the "SF010" pair, the contents and tethering lines that the first test saw are
        // hidden.
        assertEquals(View.GONE, visibility(activity, R.id.userContentsSelectText));
        assertEquals(View.GONE, visibility(activity, R.id.userGuideTetheringText));
        pressBack(activity);
        assertTrue(screen(activity) instanceof TopFragment);
        // An empty back stack after Back shows the guide was not left stacked under Top.
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());

        // Bluetooth off: Yes puts the Top screen in front with the pair's status reset and turns
        // Bluetooth on.
        openHelp(activity);
        // Bluetooth is switched off after the guide is open, so the check runs on leaving the
        // guide and not on opening it.
        ScreenTestSupport.bluetooth(false);
        // Both flags are set to true so that the later assert shows the pair's received status was
        // reset, not merely never set.
        peer.setWifiSettingEnabled(true);
        peer.setTetherEnabled(true);
        activity.findViewById(R.id.userGuideButton).performClick();
        idle();
        assertEquals(activity.getString(R.string.Passnow_DialogMessage_Bluetoothon), dialogText());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen(activity) instanceof TopFragment);
        assertFalse(app().isPairStatusReceived());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        // No finishes.
        openHelp(activity);
        ScreenTestSupport.bluetooth(false);
        // Back from the guide leads to the same Bluetooth dialog as the button, and its negative
        // answer ends the activity.
        pressBack(activity);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
