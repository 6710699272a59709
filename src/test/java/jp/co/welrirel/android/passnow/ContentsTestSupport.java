package jp.co.welrirel.android.passnow;

import static jp.co.welrirel.android.passnow.ScreenTestSupport.app;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.WifiP2pGroupBuilder;
import org.robolectric.util.ReflectionHelpers;

import jp.co.welrirel.android.passnow.conn.ConnectionFunctionManager;
import jp.co.welrirel.android.passnow.conn.PassnowConnectionService;
import jp.co.welrirel.android.passnow.dialog.ContentsListFragment;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.entry.CATALOG_RESEntry;
import jp.co.welrirel.android.passnow.protocol.entry.CommRequestMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommStartMessage;
import jp.co.welrirel.android.passnow.protocol.entry.ConnectResponse;
import jp.co.welrirel.android.passnow.protocol.entry.DeviceInfoResEntry;
import jp.co.welrirel.android.passnow.protocol.entry.FileInfo;
import jp.co.welrirel.android.passnow.protocol.entry.SendCommOkEntry;
import jp.co.welrirel.android.passnow.protocol.entry.SendCommSendInfoEntry;
import jp.co.welrirel.android.passnow.protocol.entry.SyncPrepareOkEntry;
import jp.co.welrirel.android.passnow.protocol.entry.ThumbReqEntry;
import jp.co.welrirel.android.passnow.protocol.entry.ThumbResEntry;
import jp.co.welrirel.android.passnow.protocol.entry.WifiInfoRequest;
import jp.co.welrirel.android.passnow.protocol.entry.WifiInfoResponse;
import jp.co.welrirel.android.passnow.util.PermissionManager;

/**
 * The contents screen's session as the Top screen starts it, with the paired device (PairedPeer)
 * answering over Bluetooth and 127.0.0.1: the app is the Wi-Fi Direct group owner.
 */
public final class ContentsTestSupport {
    public static final String GROUP = "DIRECT-xy-robolectric";
    public static final String PASSPHRASE = "p2pSecret";

    private ContentsTestSupport() {
    }

    /**
     * Runs the main looper until the condition holds, within PairedPeer.WAIT ms, then once more
     * after a moment: what an app thread posts along with the state it set is delivered too.
     */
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

    /** The last broadcast of the action the app sent, or null. */
    public static Intent broadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            last = action.equals(intent.getAction()) ? intent : last;
        }
        return last;
    }

    /** How many broadcasts of the action the app has sent. */
    public static int count(String action) {
        int count = 0;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    public static void awaitBroadcast(final String action) throws InterruptedException {
        until(action, () -> broadcast(action) != null);
    }

    /** The Top screen of a paired Android 9 phone with Wi-Fi on, its pair found. */
    public static PassNowActivity topScreen() throws Exception {
        ScreenTestSupport.asAndroid9();
        ScreenTestSupport.bluetooth(true);
        shadowOf(app()).grantPermissions(PermissionManager.STORAGE_PERMISSIONS);
        ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        PairedPeer.pairApp(app());
        PassNowActivity activity = Robolectric.buildActivity(PassNowActivity.class).setup().get();
        answerDeviceStatus();
        return activity;
    }

    /** The peer answers the app's device status request (function 15): Wi-Fi on, no tethering. */
    public static void answerDeviceStatus() throws Exception {
        final int before = count("jp.co.welrirel.android.passnow.ACTION_DEVICE_INFO");
        PairedPeer peer = dialledPeer();
        peer.expect(MessageType.DEVICEINFO_REQ);
        DeviceInfoResEntry status = new DeviceInfoResEntry();
        status.wifiSettingEnabled = true;
        peer.send(status);
        until("device status", () -> count("jp.co.welrirel.android.passnow.ACTION_DEVICE_INFO") > before
                && ConnectionFunctionManager.getInstance().getFunctionMapSize2() == 0);
        peer.close();
    }

    /** Delivers the app's service intents and takes the link it dials, as a listening peer. */
    public static PairedPeer dialledPeer() throws Exception {
        PairedPeer.runStartedServices();
        PairedPeer peer = PairedPeer.acceptOutgoingConnection();
        peer.send(new CommStartMessage(1, 0));
        return peer;
    }

    /**
     * From the contents command on: the device status, the session request over Bluetooth, the
     * group and its hand-over, then the Wi-Fi link up to the session. Returns the peer's Wi-Fi side.
     */
    public static PairedPeer openSession(PassNowActivity activity) throws Exception {
        activity.findViewById(R.id.content_button).performClick();
        answerDeviceStatus();
        return sessionUp(answerSessionRequest());
    }

    /** The peer's part from the app's session request (1000 for function 13) to the Wi-Fi link. */
    public static PairedPeer answerSessionRequest() throws Exception {
        PairedPeer bt = dialledPeer();
        SendCommSendInfoEntry request = bt.expect(MessageType.SEND_COMM_SENDINFO);
        assertEquals(1000, request.function);
        assertEquals(13, request.functionType);
        bt.send(sessionAccepted());
        return groupAndWifiLink(bt);
    }

    /** The peer's consent to a session request. */
    public static SendCommOkEntry sessionAccepted() {
        SendCommOkEntry ok = new SendCommOkEntry();
        ok.wifiMacAddress = PairedPeer.WIFI_ADDRESS;
        ok.deviceName = PairedPeer.NAME;
        ok.hasTelephony = true;
        ok.appVersion = PairedPeer.sameVersion();
        return ok;
    }

    /**
     * Once the app, as group owner, has asked for the group, the peer drops the link it asked over
     * (when given) and the system reports the group made.
     */
    public static void reportGroup(PairedPeer bt) throws Exception {
        until("the group owner's connector",
                () -> ReflectionHelpers.getField(PairedPeer.runStartedServices(), "wifiConnection") != null);
        if (bt != null) {
            bt.close();
        }
        WifiP2pGroup group = WifiP2pGroupBuilder.newBuilder().setNetworkName(GROUP)
                .setPassphrase(PASSPHRASE).setInterface("p2p-wlan0-0").build();
        group.setOwner(new WifiP2pDevice());
        WifiP2pManager p2p = (WifiP2pManager) app().getSystemService(Context.WIFI_P2P_SERVICE);
        shadowOf(p2p).setGroupInfo(app().getWifiP2pChannel(), group);
        NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 13, 0,
                true, NetworkInfo.State.CONNECTED);
        app().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, up)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));
    }

    /**
     * The app, group owner, makes the group and hands it to the peer over a new Bluetooth link
     * (1001); the peer joins and connects. Returns the Wi-Fi side after CONN_COMM_RESPONSE.
     */
    static PairedPeer groupAndWifiLink(PairedPeer bt) throws Exception {
        reportGroup(bt);

        // The group's name and passphrase go to the peer over a new Bluetooth link (1001).
        awaitBroadcast("jp.co.welrirel.android.passnow.ACTION_CREATE_WIFI_GROUP");
        PairedPeer handOver = dialledPeer();
        WifiInfoRequest info = handOver.expect(MessageType.WIFIINFO_REQ);
        assertEquals(GROUP, info.networkName);
        assertEquals(PASSPHRASE, info.passphrase);
        handOver.send(new WifiInfoResponse());
        // The app ends that link (and restarts its wait for the client) before the peer has joined.
        handOver.close();

        // The peer joins the group and connects to the owner's server.
        PairedPeer wifi = PairedPeer.connectWifi(serverPort());
        wifi.expect(MessageType.CONN_COMM_WF_START);
        wifi.send(new CommRequestMessage("192.168.49.2", 0));
        wifi.expect(MessageType.CONN_COMM_RESPONSE);
        return wifi;
    }

    /** The rest of the app's own session request: the peer is ready, the app asks for the session. */
    public static PairedPeer sessionUp(PairedPeer wifi) throws Exception {
        wifi.send(new SyncPrepareOkEntry());
        wifi.expect(MessageType.CCONNECT_REQ);
        wifi.send(new ConnectResponse());
        awaitBroadcast("jp.co.welrirel.android.passnow.ACTION_CREATE_SESSION");
        return wifi;
    }

    /** The peer drops the Wi-Fi link; the app ends the session and takes its group down. */
    public static void endSession(PairedPeer wifi) throws Exception {
        wifi.close();
        until("the session's end", () -> ReflectionHelpers.getField(PairedPeer.runStartedServices(),
                "wifiConnection") == null);
    }

    /** The port the app's Wi-Fi server thread listens on. */
    public static int serverPort() {
        PassnowConnectionService service = PairedPeer.runStartedServices();
        Object connector = ReflectionHelpers.getField(service, "wifiConnection");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(connector, "serverThread"), "port");
    }

    /** Waits for the screens' next service intent and delivers it with those after it. */
    public static PassnowConnectionService awaitServiceIntent() throws InterruptedException {
        until("a service intent", () -> shadowOf(app()).peekNextStartedService() != null);
        return PairedPeer.runStartedServices();
    }

    /** A small JPEG, as the peer's MakeThumbnailAction makes them. */
    public static byte[] thumbnail() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(48, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        return jpeg.toByteArray();
    }

    /** The peer answers the thumbnail requests the app sends until the contents screen shows. */
    public static int answerThumbnails(PairedPeer wifi, PassNowActivity activity) throws Exception {
        int asked = 0;
        awaitServiceIntent();
        while (!(screen(activity) instanceof ContentsListFragment)) {
            ThumbReqEntry request = wifi.expect(MessageType.THUMB_REQ);
            ThumbResEntry answer = new ThumbResEntry();
            answer.setData(request.targetId, request.targetItem, thumbnail());
            final int before = count("jp.co.welrirel.android.passnow.ACTION_THUMBNAIL");
            wifi.send(answer);
            asked++;
            until("the thumbnail", () -> count("jp.co.welrirel.android.passnow.ACTION_THUMBNAIL") > before);
        }
        return asked;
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
        catalog.mMediaItems = new ArrayList<FileInfo>();
        for (FileInfo file : files) {
            catalog.mMediaItems.add(file);
        }
        catalog.mMediaItemCount = files.length;
        catalog.mPublishDate = System.currentTimeMillis();
        return catalog;
    }
}
