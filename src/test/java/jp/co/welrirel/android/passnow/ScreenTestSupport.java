package jp.co.welrirel.android.passnow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.co.welrirel.android.passnow.dialog.TopFragment;
import jp.co.welrirel.android.passnow.protocol.paired.DeviceInfo;
import jp.co.welrirel.android.passnow.provider.PairDeviceDao;

/** What the screen tests share: the device they run as and the pair they find stored. */
public final class ScreenTestSupport {
    private ScreenTestSupport() {
    }

    public static PassnowApplication app() {
        return (PassnowApplication) RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what follows as on the Android 9 devices the app was made for. */
    public static void asAndroid9() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    }

    public static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    /** The pair as a finished pairing leaves it: a PairDevices row and the pair info. */
    public static DeviceInfo pair(String name, boolean telephony) {
        DeviceInfo peer = new DeviceInfo();
        peer.btMacAddress = "00:11:22:33:44:55";
        peer.deviceName = name;
        peer.hasTelephony = telephony;
        peer.appVersion = "020546";
        new PairDeviceDao(app()).savePairDeviceInfo(peer);
        app().setPairInfo(peer);
        return peer;
    }

    /** The dialog in front, or null. */
    public static AlertDialog dialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() ? (AlertDialog) latest : null;
    }

    public static String dialogText() {
        AlertDialog dialog = dialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** The fragment shown in the main screen's layout. */
    public static Fragment screen(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_layout);
    }

    /**
     * Puts back the SDK level and the Top screen's state as a new process has them, and lets every
     * AsyncTask finish: a pairing QR code waits for Bluetooth on the one serial executor that all
     * later tests share.
     */
    public static void tearDown() throws InterruptedException {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        TopFragment.setConnectState(0);
        bluetooth(true);
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(5, TimeUnit.SECONDS);
        idle();
    }
}
