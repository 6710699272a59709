package jp.co.welrirel.android.passnow;

import static jp.co.welrirel.android.passnow.ScreenTestSupport.app;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.GridView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.WifiP2pGroupBuilder;
import org.robolectric.util.ReflectionHelpers;

import jp.co.welrirel.android.passnow.conn.ConnectionFunctionManager;
import jp.co.welrirel.android.passnow.dialog.ContentsListFragment;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.entry.*;
import jp.co.welrirel.android.passnow.util.PermissionManager;

/**
 * The contents screen's session as the Top screen starts it, the paired device (PairedPeer)
 * answering over Bluetooth and 127.0.0.1; the pair makes this device the Wi-Fi Direct group owner.
 */
public final class ContentsTestSupport {
    public static final String GROUP = "DIRECT-xy-robolectric";
    public static final String PASSPHRASE = "p2pSecret";

    private ContentsTestSupport() {
    }

    /** Runs the main looper until the condition holds (within WAIT ms), then once more a moment later. */
    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + PairedPeer.WAIT;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("not within " + PairedPeer.WAIT + " ms: " + what);
            }
            Thread.sleep(10);
        }
    }

    /** The last broadcast the app sent of jp.co.welrirel.android.passnow.{action}, or null. */
    public static Intent broadcast(String action) {
        Intent last = null;
        for (Intent intent : broadcasts()) {
            last = ("jp.co.welrirel.android.passnow." + action).equals(intent.getAction()) ? intent : last;
        }
        return last;
    }

    /** The broadcasts so far: a copy, taken under the list's lock while app threads add to it. */
    private static Intent[] broadcasts() {
        return shadowOf(app()).getBroadcastIntents().toArray(new Intent[0]);
    }

    /** An int extra {action}.{name} of that broadcast. */
    public static int extra(String action, String name) {
        return broadcast(action).getIntExtra("jp.co.welrirel.android.passnow." + action + "." + name, -9);
    }

    public static int count(String action) {
        int count = 0;
        for (Intent intent : broadcasts()) {
            count += ("jp.co.welrirel.android.passnow." + action).equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    /** Waits for the screens' next service intent; delivers them; returns its connectAction. */
    public static int awaitConnectAction() throws InterruptedException {
        until("a service intent", () -> shadowOf(app()).peekNextStartedService() != null);
        int action = shadowOf(app()).peekNextStartedService().getIntExtra("connectAction", 0);
        PairedPeer.runStartedServices();
        return action;
    }

    /** The service's Wi-Fi Direct connector (WifiConnector), or null. */
    public static Object connector() {
        return ReflectionHelpers.getField(PairedPeer.runStartedServices(), "wifiConnection");
    }

    /** The Top screen of a paired Android 9 phone with Wi-Fi on and free storage, its pair found. */
    public static PassNowActivity topScreen() throws Exception {
        ScreenTestSupport.asAndroid9();
        ScreenTestSupport.bluetooth(true);
        shadowOf(app()).grantPermissions(PermissionManager.STORAGE_PERMISSIONS);
        app().setWifiEnabled(true);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        PairedPeer.pairApp(app());
        PassNowActivity activity = Robolectric.buildActivity(PassNowActivity.class).setup().get();
        answerDeviceStatus(false);
        return activity;
    }

    /** The peer answers the app's device status request (function 15): Wi-Fi on. */
    public static void answerDeviceStatus(boolean tethering) throws Exception {
        int before = count("ACTION_DEVICE_INFO");
        PairedPeer peer = dialledPeer();
        peer.expect(MessageType.DEVICEINFO_REQ);
        DeviceInfoResEntry status = new DeviceInfoResEntry();
        status.wifiSettingEnabled = true;
        status.tetherEnabled = tethering;
        peer.send(status);
        until("device status", () -> count("ACTION_DEVICE_INFO") > before
                && ConnectionFunctionManager.getInstance().getFunctionMapSize() == 0);
        peer.close();
    }

    /** Delivers the app's service intents and takes the link it dials, as a listening peer. */
    public static PairedPeer dialledPeer() throws Exception {
        PairedPeer.runStartedServices();
        PairedPeer peer = PairedPeer.acceptOutgoingConnection();
        peer.send(new CommStartMessage(1, 0));
        return peer;
    }

    /** The contents command up to the session (status, request, group, hand-over, Wi-Fi link). */
    public static PairedPeer openSession(PassNowActivity activity) throws Exception {
        activity.findViewById(R.id.content_button).performClick();
        answerDeviceStatus(false);
        return sessionUp(groupAndWifiLink(acceptSessionRequest()));
    }

    /** The session opened; the Top screen asks for the catalog and the peer sends these files. */
    public static PairedPeer sessionWithCatalog(PassNowActivity activity, FileInfo... files) throws Exception {
        PairedPeer wifi = openSession(activity);
        assertEquals(16, awaitConnectAction());
        wifi.expect(MessageType.CATALOG_REQ);
        wifi.send(catalog(files));
        return wifi;
    }

    /** The peer takes the app's Bluetooth link and consents to its session request (1000 for 13). */
    public static PairedPeer acceptSessionRequest() throws Exception {
        PairedPeer bt = dialledPeer();
        bt.answerSendInfo(13);
        return bt;
    }

    /**
     * The app asks for its group: the system reports it, the app hands it over on a new Bluetooth
     * link (1001), the peer joins and connects to the owner's server (until CONN_COMM_RESPONSE).
     */
    public static PairedPeer groupAndWifiLink(PairedPeer bt) throws Exception {
        until("the group owner's connector", () -> connector() != null);
        bt.close();
        WifiP2pGroup group = WifiP2pGroupBuilder.newBuilder().setNetworkName(GROUP)
                .setPassphrase(PASSPHRASE).setInterface("p2p-wlan0-0").build();
        group.setOwner(new WifiP2pDevice());
        WifiP2pManager p2p = (WifiP2pManager) app().getSystemService(Context.WIFI_P2P_SERVICE);
        shadowOf(p2p).setGroupInfo(app().getWifiP2pChannel(), group);
        app().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, 13, 0, true, NetworkInfo.State.CONNECTED))
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));

        until("the group's hand-over", () -> broadcast("ACTION_CREATE_WIFI_GROUP") != null);
        PairedPeer handOver = dialledPeer();
        WifiInfoRequest info = handOver.expect(MessageType.WIFIINFO_REQ);
        assertEquals(GROUP, info.networkName);
        assertEquals(PASSPHRASE, info.passphrase);
        handOver.send(new WifiInfoResponse());
        // The app ends that link (and restarts its wait for the client) before the peer has joined.
        handOver.close();

        Object server = ReflectionHelpers.getField(connector(), "serverThread");
        PairedPeer wifi = PairedPeer.connectWifi(ReflectionHelpers.<Integer>getField(server, "port"));
        wifi.expect(MessageType.CONN_COMM_WF_START);
        wifi.send(new CommRequestMessage("192.168.49.2", 0));
        wifi.expect(MessageType.CONN_COMM_RESPONSE);
        return wifi;
    }

    /** The peer is ready; the app asks for the session (CCONNECT) and runs it. */
    public static PairedPeer sessionUp(PairedPeer wifi) throws Exception {
        wifi.send(new SyncPrepareOkEntry());
        wifi.expect(MessageType.CCONNECT_REQ);
        wifi.send(new ConnectResponse());
        until("the session", () -> broadcast("ACTION_CREATE_SESSION") != null);
        return wifi;
    }

    /** The peer drops the Wi-Fi link; the app ends the session and takes its group down. */
    public static void endSession(PairedPeer wifi) throws Exception {
        wifi.close();
        until("the session's end", () -> connector() == null);
    }

    /** The peer answers the thumbnail requests the app sends until the contents screen shows. */
    public static int answerThumbnails(PairedPeer wifi, PassNowActivity activity) throws Exception {
        int asked = 0;
        awaitConnectAction();
        while (!(screen(activity) instanceof ContentsListFragment)) {
            ThumbReqEntry request = wifi.expect(MessageType.THUMB_REQ);
            ThumbResEntry answer = new ThumbResEntry();
            answer.setData(request.targetId, request.targetItem, thumbnail());
            int before = count("ACTION_THUMBNAIL");
            wifi.send(answer);
            asked++;
            until("the thumbnail", () -> count("ACTION_THUMBNAIL") > before);
        }
        return asked;
    }

    /** Lays the grid out again, as the next frame does. */
    public static void layOut(GridView grid) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
    }

    /** A small JPEG, as MakeThumbnailAction makes them. */
    public static byte[] thumbnail() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(48, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        return jpeg.toByteArray();
    }

    /** A photo in the peer's catalog. */
    public static FileInfo photo(int n, long size, long dateTaken) {
        FileInfo file = new FileInfo();
        file.name = "IMG_" + n + ".jpg";
        file.hashCodeText = "hash" + n;
        file.actualPath = "/storage/emulated/0/DCIM/Camera/IMG_" + n + ".jpg";
        file.mimeType = "image/jpeg";
        file.dataType = 3;
        file.fileSize = size;
        file.timestamp = dateTaken;
        file.dateTaken = dateTaken;
        file.rowId = n;
        return file;
    }

    /** The peer's answer to CATALOG_REQ, as its CatalogTask builds it. */
    public static CATALOG_RESEntry catalog(FileInfo... files) {
        CATALOG_RESEntry catalog = new CATALOG_RESEntry();
        catalog.mMediaItems = new java.util.ArrayList<FileInfo>(Arrays.asList(files));
        catalog.mMediaItemCount = files.length;
        catalog.mPublishDate = System.currentTimeMillis();
        return catalog;
    }

    /** A file in this phone's DCIM folder. */
    public static File mediaFile(String name, byte[] content) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    /** This phone's media store lists the files (.jpg images, .3gp videos), the last added newest. */
    public static void mediaStore(File... files) {
        MediaStoreOfThisPhone.rows = new Object[files.length][];
        for (int n = 0; n < files.length; n++) {
            boolean image = files[n].getName().endsWith(".jpg");
            MediaStoreOfThisPhone.rows[n] = new Object[] {10L + n, files[n].getPath(), files[n].length(),
                    image ? 1 : 3, image ? "image/jpeg" : "video/3gpp", 100L + n, 200L + n, 300L + n};
        }
        Robolectric.setupContentProvider(MediaStoreOfThisPhone.class, "media");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("3gp", "video/3gpp");
    }

    /** The system's media store, in the columns MediaFileQuery asks for. */
    public static class MediaStoreOfThisPhone extends QueryOnlyProvider {
        static Object[][] rows;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                cursor.addRow(Arrays.copyOf(row, projection.length));
            }
            return cursor;
        }
    }
}
