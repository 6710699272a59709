/*
 * Robolectric tests of copying photos between this device and its pair over the contents screen's
 * Wi-Fi Direct session. The test plays the peer through a PairedPeer link: it writes the peer's
 * photos to cache files named by hash, answers each CONTENT_REQ with a ContentResponse cut from
 * those files, and follows a save into Pictures/passnow/DCIM, the media scanner and the provider's
 * files table. Other tests copy in the reverse direction block by block, cancel a save midway,
 * leave the screen to end the session, and unmount storage during a copy. ContentsTestSupport
 * builds the screens and sessions.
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
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.co.welrirel.android.passnow.conn.ConnectionFunctionManager;
import jp.co.welrirel.android.passnow.dialog.ContentsListFragment;
import jp.co.welrirel.android.passnow.dialog.TopFragment;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.entry.*;
import jp.co.welrirel.android.passnow.provider.PassnowProvider;

/** Copying a photo from the paired device over the contents screen's session, its cancel and end. */
@RunWith(RobolectricTestRunner.class)
public class ContentCopyTest {
    /** The peer's photos: IMG_1 larger than one 100 KB Wi-Fi block, IMG_2 smaller. */
    private final byte[] peerPhoto = new byte[150000];
    /**
     * 500 bytes, so the whole of IMG_2 fits in one block.
     */
    private final byte[] smallPhoto = new byte[500];

    /**
     * Where a save of the peer's IMG_n lands; tests compare its bytes with the peer's, or check
     * that it is absent after a cancel or unmount.
     */
    private static File saved(int n) {
        return new File(Environment.getExternalStorageDirectory(), "Pictures/passnow/DCIM/IMG_" + n + ".jpg");
    }

    @After
    public void tearDown() throws InterruptedException {
        ScreenTestSupport.tearDown();
    }

    /** The contents screen listing the peer's IMG_1 at position 1 and IMG_2 at position 2. */
    private PairedPeer contentsScreen(PassNowActivity activity) throws Exception {
        // Fixed seeds make the photo bytes the same on every run; the thumbnail's JPEG bytes are
        // then laid over the start of the large photo, so it begins as a real JPEG.
        new Random(7).nextBytes(peerPhoto);
        new Random(8).nextBytes(smallPhoto);
        byte[] jpeg = thumbnail();
        System.arraycopy(jpeg, 0, peerPhoto, 0, jpeg.length);
        // The peer's photos live in the cache under their hash, which block() reads back when
        // answering a request.
        Files.write(peerFile("hash1").toPath(), peerPhoto);
        Files.write(peerFile("hash2").toPath(), smallPhoto);
        // The third photo argument orders the grid highest first, so IMG_1 (2000) takes position 1
        // and IMG_2 (1000) position 2; photos start at position 1.
        PairedPeer wifi = sessionWithCatalog(activity, photo(1, peerPhoto.length, 2000), photo(2, smallPhoto.length, 1000));
        // Thumbnail requests are answered first, so the grid is settled before any photo is
        // checked.
        answerThumbnails(wifi, activity);
        return wifi;
    }

    private static File peerFile(String hash) {
        return new File(app().getCacheDir(), "peer-" + hash);
    }

    /** Checks the photos and taps Save: the screen asks for the first (connectAction 18, CONTENT_REQ). */
    private static ContentMessage save(PassNowActivity activity, PairedPeer wifi, int... positions) throws Exception {
        // Each click toggles a photo's check, so the same position clicked twice ends unchecked,
        // as the cancel test uses.
        GridView grid = activity.findViewById(R.id.grid_view);
        for (int position : positions) {
            grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        }
        shadowOf(activity).clickMenuItem(2);
        awaitConnectAction();
        return wifi.expect(MessageType.CONTENT_REQ);
    }

    /** The peer's answer to a CONTENT_REQ, as its ConnectionThread builds it from the file. */
    private static ContentResponse block(ContentMessage request) {
        // The response echoes the request's offset, target and total size, and keeps isReachLast
        // so the receiver knows when the file is complete; encodeSeparateData reads blockSize
        // bytes from that offset in the peer's file.
        ContentResponse block = new ContentResponse(request.offset, request.isReachLast());
        block.targetId = request.targetId;
        block.targetItem = request.targetItem;
        block.transSize = request.transSize;
        block.encodeSeparateData(peerFile(request.targetItem).getPath(), request.offset, request.blockSize);
        return block;
    }

    /**
     * Null once the save's progress dialog is gone, which the tests use to detect the end of a
     * save.
     */
    private static ProgressDialog progress(PassNowActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("CommonProgressDialogFragment");
        return dialog == null ? null : (ProgressDialog) dialog.getDialog();
    }

    @Test
    public void savingCheckedPhotosCopiesEachWholeIntoDcim() throws Exception {
        PassNowActivity activity = topScreen();
        PairedPeer wifi = contentsScreen(activity);
        // The first request is for hash1 from offset 0 in 102400-byte blocks; the progress maximum
        // covers both photos, 150000 + 500 = 150500 bytes.
        ContentMessage request = save(activity, wifi, 1, 2);
        assertEquals("hash1", request.targetItem);
        assertEquals(0, request.offset);
        assertEquals(100 * 1024, request.blockSize);
        assertEquals(peerPhoto.length, request.transSize);
        assertEquals(peerPhoto.length + smallPhoto.length, progress(activity).getMax());

        // The first block carries 102400 of 150000 bytes, so the next request starts at 102400 and
        // its 47600 bytes finish the file.
        wifi.send(block(request));
        request = wifi.expect(MessageType.CONTENT_REQ);
        assertEquals(100 * 1024, request.offset);
        until("the first block's progress", () -> progress(activity).getProgress() == 100 * 1024);
        wifi.send(block(request));
        until("the saved photo", () -> broadcast("ACTION_CONTENT") != null);
        // The ACTION_CONTENT broadcast reports result 0 and the DCIM path the photo was written
        // to.
        assertEquals(0, extra("ACTION_CONTENT", "result"));
        assertEquals(saved(1).getPath(), broadcast("ACTION_CONTENT")
                .getStringExtra("jp.co.welrirel.android.passnow.ACTION_CONTENT.outputpath"));
        assertArrayEquals(peerPhoto, Files.readAllBytes(saved(1).toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved(1).getPath()));
        // The file's provider row gets entry_status 1 and its _data set to the saved path.
        Cursor row = app().getContentResolver().query(PassnowProvider.filesUri,
                new String[] {"entry_status", "_data"}, "hashcode = ?", new String[] {"hash1"}, null);
        row.moveToFirst();
        assertEquals(1, row.getInt(0));
        assertEquals(saved(1).getPath(), row.getString(1));
        row.close();

        // The next checked photo is asked for in turn, and the screen reports both.
        assertEquals(18, awaitConnectAction());
        request = wifi.expect(MessageType.CONTENT_REQ);
        assertEquals("hash2", request.targetItem);
        wifi.send(block(request));
        // IMG_2's 500 bytes fit one block, so a single response ends the save; the toast then
        // names the folder and the count of 2.
        until("the end of the save", () -> progress(activity) == null);
        assertArrayEquals(smallPhoto, Files.readAllBytes(saved(2).toPath()));
        assertEquals(app().getString(R.string.Passnow_Toast_Savedtofolder, "/Pictures/passnow/DCIM/", "2"),
                ShadowToast.getTextOfLatestToast());

        // A saved photo opens through the FileProvider.
        GridView grid = activity.findViewById(R.id.grid_view);
        // The grid is laid out again so that position 1 has a child view to click.
        layOut(grid);
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        // Opening the saved photo sends ACTION_VIEW with a content URI; querying that URI returns
        // the saved file's OpenableColumns name and size.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        Cursor opened = app().getContentResolver().query(view.getData(), null, null, null, null);
        opened.moveToFirst();
        assertEquals("IMG_1.jpg", opened.getString(opened.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals(peerPhoto.length, opened.getLong(opened.getColumnIndex(OpenableColumns.SIZE)));
        opened.close();
        endSession(wifi);
    }

    @Test
    public void peerCopiesAPhotoOfThisDeviceBlockByBlock() throws Exception {
        // 250000 bytes in 102400-byte blocks gives three blocks: 102400, 102400 and 45200.
        byte[] content = new byte[250000];
        new Random(11).nextBytes(content);
        mediaStore(mediaFile("IMG_C.jpg", content));
        PairedPeer wifi = sessionWithCatalog(topScreen());
        wifi.send(new EmptyEntry(MessageType.CATALOG_REQ));
        FileInfo file = wifi.<CATALOG_RESEntry>expect(MessageType.CATALOG_RES).get(0);

        // The peer asks as its ConnectionThread does: each next request at the block's end.
        ContentMessage request = new ContentMessage(0, (int) file.fileSize, 100 * 1024);
        ByteArrayOutputStream copied = new ByteArrayOutputStream();
        int blocks = 0;
        while (true) {
            request.targetId = 4;
            request.targetItem = file.hashCodeText;
            wifi.send(request);
            ContentResponse block = wifi.expect(MessageType.CONTENT_RES);
            // Each response must echo the requested offset with result 0 before its contents are
            // added to the copy.
            assertEquals(request.offset, block.offset);
            assertEquals(0, block.result);
            copied.write(block.contents);
            blocks++;
            if (block.isReachLast()) {
                break;
            }
            // The next offset is the end of the block just received: 0 + 102400, then 102400 +
            // 102400.
            request = new ContentMessage(block.offset + block.blockSize, block.transSize, 100 * 1024);
        }
        assertEquals(3, blocks);
        assertArrayEquals(content, copied.toByteArray());
        endSession(wifi);
    }

    @Test
    public void cancelDuringACopyEndsItAndKeepsTheSession() throws Exception {
        PassNowActivity activity = topScreen();
        PairedPeer wifi = contentsScreen(activity);
        ContentMessage request = save(activity, wifi, 1);
        // Counts the earlier cancel-resolved broadcasts so that the wait below sees a new one.
        int resolved = count("ACTION_CANCEL_RESOLVED");

        // The progress dialog's negative button cancels, and the service is then started with
        // connect action 8.
        progress(activity).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(8, awaitConnectAction());
        // The block already in flight is still answered; this device's next CONTENT_REQ carries
        // result -2.
        wifi.send(block(request));
        assertEquals(-2, wifi.<ContentMessage>expect(MessageType.CONTENT_REQ).result);
        until("the cancel resolved", () -> count("ACTION_CANCEL_RESOLVED") > resolved);
        // A cancelled copy sends no ACTION_CONTENT broadcast and leaves no partial file in DCIM.
        assertNull(broadcast("ACTION_CONTENT"));
        assertFalse(saved(1).exists());

        // The session stays: a photo is asked for from its start, the checked one alone (the
        // first was checked and unchecked again).
        request = save(activity, wifi, 1, 1, 2);
        assertEquals("hash2", request.targetItem);
        assertEquals(0, request.offset);
        assertEquals(0, request.result);
        endSession(wifi);
    }

    @Test
    public void leavingTheContentsScreenEndsTheSessionItsGroupAndTheWifiItTurnedOn() throws Exception {
        PassNowActivity activity = topScreen();
        activity.findViewById(R.id.content_button).performClick();
        // The peer reports no tethering, so the session attempt goes on.
        answerDeviceStatus(false);
        // Wi-Fi went off meanwhile: the service turns it on for the session (and waits for a scan).
        app().setWifiEnabled(false);
        PairedPeer bt = acceptSessionRequest();
        // The scan broadcast is sent again on each poll because the service waits for scan results
        // after turning Wi-Fi on; the loop ends once Wi-Fi is on and a connector exists.
        until("Wi-Fi on and scanned", () -> {
            app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            return app().isWifiEnabled() && connector() != null;
        });
        PairedPeer wifi = sessionUp(groupAndWifiLink(bt));
        assertEquals(16, awaitConnectAction());
        wifi.expect(MessageType.CATALOG_REQ);
        wifi.send(catalog());
        until("the contents screen", () -> screen(activity) instanceof ContentsListFragment);
        // The connector is kept because connector() returns null once the session ends, and its
        // group flag is read later.
        Object connector = connector();

        View screen = screen(activity).getView();
        // A back key down and up on the contents screen brings up the Finish confirmation.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ScreenTestSupport.idle();
        assertEquals(app().getString(R.string.Passnow_DialogMessage_Finish), dialogText());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ScreenTestSupport.idle();
        assertEquals(14, awaitConnectAction());

        // The group owner closes the link: the peer's writes fail.
        until("the link closed", () -> {
            try {
                wifi.send(new EmptyEntry(MessageType.CATALOG_REQ));
                return false;
            } catch (IOException closed) {
                return true;
            }
        });
        until("the Top screen", () -> screen(activity) instanceof TopFragment);
        // The ACTION_DISCONNECT_SESSION broadcast carries device 2, the same value session
        // creation reports.
        assertEquals(2, extra("ACTION_DISCONNECT_SESSION", "device"));
        until("the group removed", () -> !(Boolean) ReflectionHelpers.getField(connector, "isGroupCreated"));
        assertNull(connector());
        // Wi-Fi goes back off because the service had turned it on for this session, and no
        // connection functions remain.
        assertFalse(app().isWifiEnabled());
        assertEquals(0, ConnectionFunctionManager.getInstance().getFunctionMapSize());
        wifi.close();
    }

    @Test
    public void unmountingTheStorageDuringACopyClosesTheSession() throws Exception {
        PassNowActivity activity = topScreen();
        PairedPeer wifi = contentsScreen(activity);
        // One block is answered and the next request is awaited, so the copy is midway when
        // storage goes away.
        wifi.send(block(save(activity, wifi, 1)));
        wifi.expect(MessageType.CONTENT_REQ);

        // The receiver is called directly with MEDIA_UNMOUNTED for the external storage path.
        new PassnowBroadcastReceiver().onReceive(app(),
                new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///storage/emulated/0")));
        assertEquals(14, awaitConnectAction());
        until("the disconnect notice", () -> dialog() != null);
        assertEquals(app().getString(R.string.Passnow_DialogMessage_Disconnect), dialogText());
        assertNull(progress(activity));
        // The copy ends with result -1, no partial file, no progress dialog and no connector.
        assertEquals(-1, extra("ACTION_CONTENT", "result"));
        assertFalse(saved(1).exists());
        assertNull(connector());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("the Top screen", () -> screen(activity) instanceof TopFragment);
        wifi.close();
    }
}
