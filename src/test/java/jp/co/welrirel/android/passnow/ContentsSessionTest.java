/*
 * Robolectric tests of the contents screen's Wi-Fi Direct session, played against a PairedPeer
 * that acts as the paired device. They cover opening the session as group owner and several ways
 * an attempt ends: the loading dialog's cancel, the peer quitting Wi-Fi, a stop on the joining
 * side, and destruction of the Top screen. They also cover the Wi-Fi prompt, the stop when the
 * peer tethers, and the catalog and thumbnail exchange in both directions, including the queue
 * that holds back a disconnect. Most tests start from topScreen, reach the session through
 * sessionWithCatalog and end it with endSession. ConnectionFunctionManager and the connector's
 * private fields, read by reflection, expose the state the service keeps.
 */
package jp.co.welrirel.android.passnow;

import static jp.co.welrirel.android.passnow.ContentsTestSupport.*;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.app;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.dialog;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.dialogText;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.screen;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Pair;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import jp.co.welrirel.android.passnow.conn.ConnectionFunctionManager;
import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.conn.ConnectionInfoFactory;
import jp.co.welrirel.android.passnow.conn.broadcast.MakeThumbnailAction;
import jp.co.welrirel.android.passnow.conn.wifi.WifiConnector;
import jp.co.welrirel.android.passnow.dialog.ContentsListFragment;
import jp.co.welrirel.android.passnow.dialog.TopFragment;
import jp.co.welrirel.android.passnow.model.ContentItem;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;
import jp.co.welrirel.android.passnow.protocol.entry.*;
import jp.co.welrirel.android.passnow.provider.PassnowProvider;

/** The contents screen: the Wi-Fi Direct session it opens, the peer's catalog and thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class ContentsSessionTest {
    @After
    public void tearDown() throws InterruptedException {
        ScreenTestSupport.tearDown();
    }

    @Test
    public void contentsCommandOpensTheWifiDirectSessionAsGroupOwner() throws Exception {
        PassNowActivity activity = topScreen();
        PairedPeer wifi = sessionWithCatalog(activity);
        // Opening the session broadcasts ACTION_CREATE_SESSION with device 2 and result 0.
        assertEquals(2, extra("ACTION_CREATE_SESSION", "device"));
        assertEquals(0, extra("ACTION_CREATE_SESSION", "result"));
        Object connector = connector();
        // The private isGroupCreated flag is read by reflection; the session also registers
        // connection function 13.
        assertTrue((Boolean) ReflectionHelpers.getField(connector, "isGroupCreated"));
        assertTrue(ConnectionFunctionManager.getInstance().isExistFunction(13));
        // An empty catalog opens the contents screen at once.
        until("the contents screen", () -> screen(activity) instanceof ContentsListFragment);
        // With no items the grid's no-content view is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nocontent_view).getVisibility());
        endSession(wifi);
        // Ending the session removes the group on the same connector object taken above.
        assertFalse((Boolean) ReflectionHelpers.getField(connector, "isGroupCreated"));
    }

    @Test
    public void cancelOnTheLoadingDialogEndsTheAttempt() throws Exception {
        PassNowActivity activity = topScreen();
        activity.findViewById(R.id.content_button).performClick();
        answerDeviceStatus(false);
        PairedPeer bt = acceptSessionRequest();
        until("the group owner's server", () -> connector() != null);
        // The server thread's port is kept so the test can later check that nothing listens on it.
        int port = ReflectionHelpers.getField(ReflectionHelpers.getField(connector(), "serverThread"), "port");

        // The group waits for the peer to join; the user gives up.
        DialogFragment loading = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("CommonLoadingDialogFragment");
        ((AlertDialog) loading.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The loading dialog's cancel starts the service with connect action 8, and the connector
        // and every function go away.
        assertEquals(8, awaitConnectAction());
        until("the attempt's end", () -> connector() == null);
        assertEquals(0, ConnectionFunctionManager.getInstance().getFunctionMapSize());
        // Connecting must fail; a successful connect means the group owner's server socket is
        // still open.
        try {
            new Socket("127.0.0.1", port).close();
            throw new AssertionError("the group owner still listens");
        } catch (IOException closed) {
        }
        assertNull(dialog());
        assertTrue(screen(activity) instanceof TopFragment);
        bt.close();
    }

    @Test
    public void peerQuittingWifiBeforeJoiningEndsTheAttemptAndListensAgain() throws Exception {
        PassNowActivity activity = topScreen();
        activity.findViewById(R.id.content_button).performClick();
        answerDeviceStatus(false);
        PairedPeer bt = acceptSessionRequest();
        until("the group owner's server", () -> connector() != null);

        // The peer dials back to quit Wi-Fi before it joins the group.
        PairedPeer quit = PairedPeer.dialListeningService(PairedPeer.runStartedServices());
        quit.expect(MessageType.CONN_COMM_START);
        quit.send(new EmptyEntry(MessageType.WIFIQUIT_REQ));
        quit.expect(MessageType.WIFIQUIT_RES);
        // The quit is answered with WIFIQUIT_RES and connect action 1005, and the attempt's
        // connector and functions are removed.
        assertEquals(1005, awaitConnectAction());
        until("the attempt's end", () -> connector() == null);
        assertEquals(0, ConnectionFunctionManager.getInstance().getFunctionMapSize());
        bt.close();
        quit.close();
    }

    @Test
    public void stopOnTheJoiningSideEndsItsPendingDialAndRestoresItsNetwork() throws Exception {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"Home\"";
        home.status = WifiConfiguration.Status.CURRENT;
        // Home is the current network when the connector is built, and it is the network that must
        // be enabled again after the stop.
        home.networkId = wifi.addNetwork(home);
        ConnectionInfo info = ConnectionInfoFactory.createInfo(app());
        info.setMode(13);
        WifiConnector connector = new WifiConnector(app(), PairedPeer.WIFI_ADDRESS, false, info);
        // The client has left Home, which the system then lists as merely enabled, and joins the group.
        home.status = WifiConfiguration.Status.ENABLED;
        wifi.updateNetwork(home);
        // Joining the group has to succeed before the dial is tried.
        assertTrue(connector.connectToAdhocAccessPoint(GROUP, PASSPHRASE));

        // It dials the group owner, whose server takes no more connections yet (its backlog is full).
        List<Socket> queued = new ArrayList<Socket>();
        // A loopback server with a backlog of 1 on port 56925 stands in as the group owner;
        // connections are queued without accept until one times out after 200 ms, at most 8, so
        // the connector's dial hangs.
        try (ServerSocket owner = new ServerSocket(56925, 1, InetAddress.getLoopbackAddress())) {
            while (queued.size() < 8) {
                Socket socket = new Socket();
                try {
                    socket.connect(owner.getLocalSocketAddress(), 200);
                    queued.add(socket);
                } catch (SocketTimeoutException full) {
                    socket.close();
                    break;
                }
            }
            connector.setPartnerIpAddress("127.0.0.1");
            connector.connectAdhoc();
            // The private clientThread is read by reflection so the test can wait on it and
            // interrupt it.
            Thread dial = ReflectionHelpers.getField(connector, "clientThread");
            // The dial counts as pending once the thread's stack shows Socket.connect.
            until("the pending dial", () -> Arrays.stream(dial.getStackTrace()).anyMatch(frame ->
                    frame.getClassName().equals("java.net.Socket") && frame.getMethodName().equals("connect")));
            // The stop comes first, so when the interrupt cuts the 3 s pause, no further attempt
            // runs and the thread must end within 1 s.
            connector.stopWifiConnection();
            // The interrupt skips the 3 s pause before the next attempt, which the stop then prevents.
            dial.interrupt();
            dial.join(1000);
            assertFalse("the dial runs on after the stop", dial.isAlive());
        }
        // The queued sockets are closed only after the server socket has closed.
        for (Socket socket : queued) {
            socket.close();
        }
        // Stopping enables Home again with the second enableNetwork argument true.
        assertEquals(Pair.create(home.networkId, true), shadowOf(wifi).getLastEnabledNetwork());
    }

    @Test
    public void closingTheTopScreenDuringTheAttemptReleasesItsWakeLock() throws Exception {
        ActivityController<PassNowActivity> top = TopScreenTetheringTest.topScreen(false);
        app().setWifiEnabled(true);
        top.get().findViewById(R.id.content_button).performClick();
        // Tapping the contents command takes a wake lock, and destroying the activity must release
        // it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        top.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void contentsCommandOffersWifiAndStopsWhileThePeerTethers() throws Exception {
        PassNowActivity activity = topScreen();
        // With Wi-Fi off, the contents command first asks to turn Wi-Fi on.
        app().setWifiEnabled(false);
        activity.findViewById(R.id.content_button).performClick();
        ScreenTestSupport.idle();
        assertEquals(app().getString(R.string.Passnow_DialogMessage_Wifion), dialogText());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ScreenTestSupport.idle();
        assertTrue(app().isWifiEnabled());
        // The enabled-state broadcast lets the screen continue to the peer-status step.
        app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        ScreenTestSupport.idle();

        // Wi-Fi up, the screen asks for the peer's status: the peer's hotspot is on.
        answerDeviceStatus(true);
        until("the tethering notice", () -> dialog() != null);
        assertEquals(app().getString(R.string.Passnow_DialogMessage_Usingtethering), dialogText());
        assertNull(activity.getFragmentManager().findFragmentByTag("CommonLoadingDialogFragment"));
        assertNull(shadowOf(app()).peekNextStartedService());
    }

    @Test
    public void catalogIsStoredAndListedNewestFirst() throws Exception {
        PassNowActivity activity = topScreen();
        // Ordered by the third argument, highest first: 300, 200, 100 gives hash2, hash3, hash1.
        PairedPeer wifi = sessionWithCatalog(activity, photo(1, 3000, 100), photo(2, 2000, 300), photo(3, 1000, 200));
        assertEquals(3, answerThumbnails(wifi, activity));
        assertEquals(0, extra("ACTION_CATALOG", "result"));

        // Sorted by content_size ascending, hash3 (1000 bytes) comes first; answering its
        // thumbnail stored a thumbnail_id above 0.
        Cursor files = app().getContentResolver().query(PassnowProvider.filesUri,
                new String[] {"hashcode", "path", "thumbnail_id"}, null, null, "content_size");
        assertEquals(3, files.getCount());
        files.moveToFirst();
        assertEquals("hash3", files.getString(0));
        assertEquals("/storage/emulated/0/DCIM/Camera/IMG_3.jpg", files.getString(1));
        assertTrue(files.getLong(2) > 0);
        files.close();

        GridView grid = activity.findViewById(R.id.grid_view);
        // Three photos give four grid items because the photos start at position 1.
        assertEquals(4, grid.getCount());
        String[] listed = new String[3];
        for (int position = 1; position <= 3; position++) {
            listed[position - 1] = ((ContentItem) grid.getItemAtPosition(position)).getHashCode();
        }
        assertArrayEquals(new String[] {"hash2", "hash3", "hash1"}, listed);
        endSession(wifi);
    }

    @Test
    public void gridShowsStoredThumbnailsAndAsksForTheRestWhenFlingingStops() throws Exception {
        PassNowActivity activity = topScreen();
        FileInfo[] files = new FileInfo[24];
        for (int n = 0; n < files.length; n++) {
            // Sizes 1000 + n and order keys 1000 - n, so photo 0 is listed first.
            files[n] = photo(n, 1000 + n, 1000 - n);
        }
        PairedPeer wifi = sessionWithCatalog(activity, files);
        // The Top screen asks for one page less one (14 here); the rest wait for the grid.
        assertEquals(14, answerThumbnails(wifi, activity));
        GridView grid = activity.findViewById(R.id.grid_view);
        until("a stored thumbnail shown", () -> image(grid, 1) != null);
        // Cells with stored thumbnails show them without starting any service.
        assertNull(shadowOf(app()).peekNextStartedService());

        // A fling holds the requests (and cancels what runs); the cells it passes ask for nothing.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(grid, "mOnScrollListener");
        scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        // A fling starts the service with connect action 8, and cells passed during the fling
        // start nothing.
        assertEquals(8, awaitConnectAction());
        grid.setSelection(files.length);
        layOut(grid);
        // Selecting past the end scrolls to the last photo, position 24.
        assertEquals(files.length, grid.getLastVisiblePosition());
        assertNull(shadowOf(app()).peekNextStartedService());

        // When it stops, each visible cell without a thumbnail asks for it by its position.
        scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        layOut(grid);
        assertEquals(17, awaitConnectAction());
        for (int position = grid.getFirstVisiblePosition(); position <= files.length; position++) {
            ThumbReqEntry request = wifi.expect(MessageType.THUMB_REQ);
            // targetId is the cell's grid position, and targetItem must be that cell's hash.
            ContentItem item = (ContentItem) grid.getItemAtPosition((int) request.targetId);
            assertEquals(item.getHashCode(), request.targetItem);
            ThumbResEntry answer = new ThumbResEntry();
            answer.setData(request.targetId, request.targetItem, thumbnail());
            wifi.send(answer);
            until("the cell's thumbnail", () -> item.getThumbnailId() > 0);
            layOut(grid);
            // The started services are run so that the next queued request is written.
            PairedPeer.runStartedServices();
        }
        until("the last cell's thumbnail shown", () -> image(grid, files.length) != null);
        endSession(wifi);
    }

    @Test
    public void peerAsksThisDeviceForItsCatalogAndThumbnails() throws Exception {
        // The photo's bytes are the thumbnail JPEG, and the video's bytes are a short fixed
        // header.
        File photo = mediaFile("IMG_A.jpg", thumbnail());
        File video = mediaFile("VID_B.3gp", new byte[] {0, 0, 0, 20, 'f', 't', 'y', 'p'});
        mediaStore(photo, video);
        PairedPeer wifi = sessionWithCatalog(topScreen());

        // The peer's contents screen asks this device in turn.
        wifi.send(new EmptyEntry(MessageType.CATALOG_REQ));
        CATALOG_RESEntry catalog = wifi.expect(MessageType.CATALOG_RES);
        // Both media files are listed, the video first.
        assertEquals(2, catalog.mMediaItemCount);
        assertEquals("VID_B.3gp", catalog.get(0).name);
        assertEquals("video/3gpp", catalog.get(0).mimeType);
        assertEquals(photo.getPath(), catalog.get(1).actualPath);
        assertEquals(photo.length(), catalog.get(1).fileSize);

        // The target id 5 is echoed in the answer, which carries JPEG data starting with 0xFF
        // 0xD8.
        wifi.send(new ThumbReqEntry(5, catalog.get(1).hashCodeText, 0));
        ThumbResEntry jpeg = wifi.expect(MessageType.THUMB_RES);
        assertEquals(0, jpeg.result);
        assertEquals(5, jpeg.targetId);
        assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xd8}, Arrays.copyOf(jpeg.decodeData(), 2));
        // This device's own thumbnail of a video without a stored duration falls back to its first
        // frame; the peer is then answered from the store.
        MakeThumbnailAction own = new MakeThumbnailAction(app(), 6, catalog.get(0).hashCodeText);
        own.run();
        assertTrue(own.isFinished());
        wifi.send(new ThumbReqEntry(6, catalog.get(0).hashCodeText, 0));
        ThumbResEntry png = wifi.expect(MessageType.THUMB_RES);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png.decodeData(), 4));
        endSession(wifi);
    }

    @Test
    public void queuedThumbnailRequestsKeepTheSessionBusyAndPrecedeAHeldDisconnect() throws Exception {
        PassNowActivity activity = topScreen();
        // Three photos mean three thumbnail requests, sent one at a time.
        PairedPeer wifi = sessionWithCatalog(activity, photo(1, 1001, 999), photo(2, 1002, 998), photo(3, 1003, 997));
        awaitConnectAction();
        ThumbReqEntry request = wifi.expect(MessageType.THUMB_REQ);
        // Disconnect the Wi-Fi session once nothing waits to be sent (mode 1).
        new PassnowServiceController(app()).startDisconnect(2, 1);
        PairedPeer.runStartedServices();
        // Each answer lets the next queued THUMB_REQ out; after the third answer DISCONNECT_REQ
        // follows.
        for (int n = 0; n < 3; n++) {
            ThumbResEntry answer = new ThumbResEntry();
            answer.setData(request.targetId, request.targetItem, thumbnail());
            wifi.send(answer);
            TransferMessage next = wifi.read();
            assertEquals(n < 2 ? MessageType.THUMB_REQ : MessageType.DISCONNECT_REQ, next.getMESSAGE_TYPE());
            // A request written from the queue is outstanding until answered: the session is busy.
            assertTrue(n == 2 || !ConnectionFunctionManager.getInstance().getContinuousThreadFromFunction(13).isIdle());
            request = n < 2 ? (ThumbReqEntry) next : null;
        }
        endSession(wifi);
    }

    /**
     * Child views are indexed from the first visible position; returns the cell's drawable, or
     * null if none is set.
     */
    private static Object image(GridView grid, int position) {
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        return ((ImageView) cell.findViewById(R.id.thumbnail_list_image)).getDrawable();
    }
}
