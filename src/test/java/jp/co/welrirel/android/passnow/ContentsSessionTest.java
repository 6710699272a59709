package jp.co.welrirel.android.passnow;

import static jp.co.welrirel.android.passnow.ContentsTestSupport.answerDeviceStatus;
import static jp.co.welrirel.android.passnow.ContentsTestSupport.answerSessionRequest;
import static jp.co.welrirel.android.passnow.ContentsTestSupport.awaitServiceIntent;
import static jp.co.welrirel.android.passnow.ContentsTestSupport.broadcast;
import static jp.co.welrirel.android.passnow.ContentsTestSupport.catalog;
import static jp.co.welrirel.android.passnow.ContentsTestSupport.endSession;
import static jp.co.welrirel.android.passnow.ContentsTestSupport.openSession;
import static jp.co.welrirel.android.passnow.ContentsTestSupport.photo;
import static jp.co.welrirel.android.passnow.ContentsTestSupport.topScreen;
import static jp.co.welrirel.android.passnow.ContentsTestSupport.until;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.app;
import static jp.co.welrirel.android.passnow.ScreenTestSupport.screen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import jp.co.welrirel.android.passnow.conn.ConnectionFunctionManager;
import jp.co.welrirel.android.passnow.dialog.ContentsListFragment;
import jp.co.welrirel.android.passnow.dialog.TopFragment;
import jp.co.welrirel.android.passnow.model.ContentItem;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.entry.CATALOG_RESEntry;
import jp.co.welrirel.android.passnow.protocol.entry.ConnectRequest;
import jp.co.welrirel.android.passnow.protocol.entry.DeviceInfoResEntry;
import jp.co.welrirel.android.passnow.protocol.entry.EmptyEntry;
import jp.co.welrirel.android.passnow.protocol.entry.FileInfo;
import jp.co.welrirel.android.passnow.protocol.entry.ThumbReqEntry;
import jp.co.welrirel.android.passnow.protocol.entry.ThumbResEntry;
import jp.co.welrirel.android.passnow.protocol.entry.WifiInfoRequest;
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
        PairedPeer wifi = openSession(activity);

        Intent created = broadcast("jp.co.welrirel.android.passnow.ACTION_CREATE_SESSION");
        assertEquals(2, created.getIntExtra("jp.co.welrirel.android.passnow.ACTION_CREATE_SESSION.device", 0));
        assertEquals(0, created.getIntExtra("jp.co.welrirel.android.passnow.ACTION_CREATE_SESSION.result", -1));
        // The Top screen asks for the catalog; an empty one opens the contents screen at once.
        Object connector = ReflectionHelpers.getField(awaitServiceIntent(), "wifiConnection");
        assertTrue((Boolean) ReflectionHelpers.getField(connector, "isGroupCreated"));
        assertTrue(ConnectionFunctionManager.getInstance().isExistFunction2(13));
        wifi.expect(MessageType.CATALOG_REQ);
        wifi.send(catalog());
        until("the contents screen", () -> screen(activity) instanceof ContentsListFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nocontent_view).getVisibility());
        endSession(wifi);
        assertFalse((Boolean) ReflectionHelpers.getField(connector, "isGroupCreated"));
    }

    @Test
    public void cancelOnTheLoadingDialogEndsTheAttempt() throws Exception {
        PassNowActivity activity = topScreen();
        activity.findViewById(R.id.content_button).performClick();
        answerDeviceStatus();
        PairedPeer bt = ContentsTestSupport.dialledPeer();
        bt.expect(MessageType.SEND_COMM_SENDINFO);
        bt.send(ContentsTestSupport.sessionAccepted());
        until("the group owner's server", () -> ReflectionHelpers.getField(PairedPeer.runStartedServices(),
                "wifiConnection") != null);
        int port = ContentsTestSupport.serverPort();

        // The group waits for the peer to join; the user gives up.
        DialogFragment loading = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("CommonLoadingDialogFragment");
        ((AlertDialog) loading.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(8, awaitConnectAction());
        until("the attempt's end", () -> ReflectionHelpers.getField(PairedPeer.runStartedServices(),
                "wifiConnection") == null);
        assertEquals(0, ConnectionFunctionManager.getInstance().getFunctionMapSize2());
        try {
            new java.net.Socket("127.0.0.1", port).close();
            throw new AssertionError("the group owner still listens");
        } catch (java.io.IOException closed) {
        }
        assertNull(ScreenTestSupport.dialog());
        assertTrue(screen(activity) instanceof TopFragment);
        bt.close();
    }

    @Test
    public void contentsCommandOffersWifiAndStopsWhileThePeerTethers() throws Exception {
        PassNowActivity activity = topScreen();
        app().setWifiEnabled(false);
        activity.findViewById(R.id.content_button).performClick();
        ScreenTestSupport.idle();
        assertEquals(app().getString(R.string.Passnow_DialogMessage_Wifion), ScreenTestSupport.dialogText());
        ScreenTestSupport.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ScreenTestSupport.idle();
        assertTrue(app().isWifiEnabled());
        app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        ScreenTestSupport.idle();

        // With Wi-Fi up the screen asks for the peer's status: the peer's hotspot is on.
        PairedPeer bt = ContentsTestSupport.dialledPeer();
        bt.expect(MessageType.DEVICEINFO_REQ);
        DeviceInfoResEntry status = new DeviceInfoResEntry();
        status.wifiSettingEnabled = true;
        status.tetherEnabled = true;
        bt.send(status);
        until("the tethering notice", () -> ScreenTestSupport.dialog() != null);
        assertEquals(app().getString(R.string.Passnow_DialogMessage_Usingtethering), ScreenTestSupport.dialogText());
        assertNull(activity.getFragmentManager().findFragmentByTag("CommonLoadingDialogFragment"));
        assertNull(shadowOf(app()).peekNextStartedService());
        bt.close();
    }

    @Test
    public void catalogIsStoredAndListedNewestFirst() throws Exception {
        PassNowActivity activity = topScreen();
        PairedPeer wifi = openSession(activity);
        awaitServiceIntent();
        wifi.expect(MessageType.CATALOG_REQ);
        wifi.send(catalog(photo(1, 3000, 100), photo(2, 2000, 300), photo(3, 1000, 200)));
        assertEquals(3, ContentsTestSupport.answerThumbnails(wifi, activity));
        assertEquals(0, broadcast("jp.co.welrirel.android.passnow.ACTION_CATALOG")
                .getIntExtra("jp.co.welrirel.android.passnow.ACTION_CATALOG.result", -1));

        Cursor files = app().getContentResolver().query(PassnowProvider.filesUri,
                new String[] {"hashcode", "content_size", "path", "thumbnail_id"}, null, null, "content_size");
        assertEquals(3, files.getCount());
        files.moveToFirst();
        assertEquals("hash3", files.getString(0));
        assertEquals("/storage/emulated/0/DCIM/Camera/IMG_3.jpg", files.getString(2));
        assertTrue(files.getLong(3) > 0);
        files.close();

        GridView grid = activity.findViewById(R.id.grid_view);
        assertEquals(4, grid.getCount());
        assertArrayEquals(new String[] {"hash2", "hash3", "hash1"}, new String[] {
                ((ContentItem) grid.getItemAtPosition(1)).getHashCode(),
                ((ContentItem) grid.getItemAtPosition(2)).getHashCode(),
                ((ContentItem) grid.getItemAtPosition(3)).getHashCode()});
        endSession(wifi);
    }

    @Test
    public void gridShowsStoredThumbnailsAndAsksForTheRestWhenFlingingStops() throws Exception {
        PassNowActivity activity = topScreen();
        PairedPeer wifi = openSession(activity);
        awaitServiceIntent();
        wifi.expect(MessageType.CATALOG_REQ);
        FileInfo[] files = new FileInfo[24];
        for (int n = 0; n < files.length; n++) {
            files[n] = photo(n, 1000 + n, 1000 - n);
        }
        wifi.send(catalog(files));
        // The Top screen asks for one page less one (14 here); the rest wait for the grid.
        assertEquals(14, ContentsTestSupport.answerThumbnails(wifi, activity));
        GridView grid = activity.findViewById(R.id.grid_view);
        until("a stored thumbnail shown", () -> image(grid, 1) != null);
        assertNull(shadowOf(app()).peekNextStartedService());

        // A fling holds the requests (and cancels what runs); the cells it passes ask for nothing.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(grid, "mOnScrollListener");
        scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        assertEquals(8, awaitConnectAction());
        grid.setSelection(files.length);
        layOut(grid);
        assertEquals(files.length, grid.getLastVisiblePosition());
        assertNull(shadowOf(app()).peekNextStartedService());

        // When it stops, each visible cell without a thumbnail asks for it by its position.
        scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        layOut(grid);
        int first = grid.getFirstVisiblePosition();
        awaitServiceIntent();
        for (int position = first; position <= files.length; position++) {
            ThumbReqEntry request = wifi.expect(MessageType.THUMB_REQ);
            ContentItem item = (ContentItem) grid.getItemAtPosition((int) request.targetId);
            assertEquals(item.getHashCode(), request.targetItem);
            ThumbResEntry answer = new ThumbResEntry();
            answer.setData(request.targetId, request.targetItem, ContentsTestSupport.thumbnail());
            wifi.send(answer);
            until("the cell's thumbnail id", () -> item.getThumbnailId() > 0);
            layOut(grid);
            PairedPeer.runStartedServices();
        }
        until("the last cell's thumbnail shown", () -> image(grid, files.length) != null);
        endSession(wifi);
    }

    @Test
    public void peerAsksThisDeviceForItsCatalogAndThumbnails() throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dcim.mkdirs();
        File photo = new File(dcim, "IMG_A.jpg");
        File video = new File(dcim, "VID_B.3gp");
        Files.write(photo.toPath(), ContentsTestSupport.thumbnail());
        Files.write(video.toPath(), new byte[] {0, 0, 0, 20, 'f', 't', 'y', 'p', '3', 'g', 'p', '4'});
        MediaStoreOfThisPhone.rows = new Object[][] {
                {11L, photo.getPath(), photo.length(), 1, "image/jpeg", 100L, 200L, 300L},
                {12L, video.getPath(), video.length(), 3, "video/3gpp", 110L, 210L, 310L}};
        Robolectric.setupContentProvider(MediaStoreOfThisPhone.class, "media");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("3gp", "video/3gpp");
        PassNowActivity activity = topScreen();
        PairedPeer wifi = openSession(activity);
        awaitServiceIntent();
        wifi.expect(MessageType.CATALOG_REQ);
        wifi.send(catalog());

        // The peer's contents screen asks this device in turn.
        wifi.send(new EmptyEntry(MessageType.CATALOG_REQ));
        CATALOG_RESEntry catalog = wifi.expect(MessageType.CATALOG_RES);
        assertEquals(2, catalog.mMediaItemCount);
        FileInfo newest = catalog.get(0);
        assertEquals("VID_B.3gp", newest.name);
        assertEquals("video/3gpp", newest.mimeType);
        assertEquals(photo.getPath(), catalog.get(1).actualPath);
        assertEquals(photo.length(), catalog.get(1).fileSize);

        wifi.send(new ThumbReqEntry(5, catalog.get(1).hashCodeText, 0));
        ThumbResEntry jpeg = wifi.expect(MessageType.THUMB_RES);
        assertEquals(0, jpeg.result);
        assertEquals(5, jpeg.targetId);
        assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xd8}, Arrays.copyOf(jpeg.decodeData2(), 2));
        wifi.send(new ThumbReqEntry(6, newest.hashCodeText, 0));
        ThumbResEntry png = wifi.expect(MessageType.THUMB_RES);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png.decodeData2(), 4));
        endSession(wifi);
    }

    /** The phone's media store, as MediaFileQuery reads it (the DCIM images and 3gp videos). */
    public static class MediaStoreOfThisPhone extends ContentProvider {
        static Object[][] rows;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                cursor.addRow(Arrays.copyOf(row, projection.length));
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static Object image(GridView grid, int position) {
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        return ((ImageView) cell.findViewById(R.id.thumbnail_list_image)).getDrawable();
    }

    /** Lays the grid out again, as the next frame does. */
    private static void layOut(GridView grid) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
    }

    /** Waits for the screens' next service intent and returns its connectAction, delivered. */
    private static int awaitConnectAction() throws InterruptedException {
        until("a service intent", () -> shadowOf(app()).peekNextStartedService() != null);
        int action = shadowOf(app()).peekNextStartedService().getIntExtra("connectAction", 0);
        PairedPeer.runStartedServices();
        return action;
    }
}
