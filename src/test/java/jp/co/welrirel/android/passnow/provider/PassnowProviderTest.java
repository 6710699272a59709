/*
 * Checks the content provider through the DAOs and the sync task that use it, rather than through
 * raw URIs. Both tests first pair the app with SystemEventsTest.pair. One test runs
 * CatalogSyncTask over successive catalogs and reads back the stored file set, to show that a sync
 * either commits every change or leaves the previous set and leaves no transaction open. The other
 * test walks the pair, notification and filter tables through inserts, queries, updates and
 * deletes.
 */
package jp.co.welrirel.android.passnow.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.conn.PassnowConnectionService;
import jp.co.welrirel.android.passnow.conn.SystemEventsTest;
import jp.co.welrirel.android.passnow.conn.broadcast.CatalogSyncTask;
import jp.co.welrirel.android.passnow.conn.broadcast.EntryStore;
import jp.co.welrirel.android.passnow.notify.NotifyItemData;
import jp.co.welrirel.android.passnow.protocol.entry.CATALOG_RESEntry;
import jp.co.welrirel.android.passnow.protocol.entry.FileInfo;
import jp.co.welrirel.android.passnow.protocol.paired.DeviceInfo;

/** PassnowProvider through the DAOs the jobs use. */
@RunWith(RobolectricTestRunner.class)
public class PassnowProviderTest {

    /**
     * Each argument is "hash:size"; for example, "b:5" gives hash b, size 5 and name b.jpg. The
     * count is declared separately, so a count above the number of items gives a catalog that ends
     * early.
     */
    static CATALOG_RESEntry catalog(int count, String... hashAndSize) {
        CATALOG_RESEntry c = new CATALOG_RESEntry();
        c.mPublishDate = 1000 + count;
        c.mMediaItems = new ArrayList<FileInfo>();
        for (String s : hashAndSize) {
            FileInfo f = new FileInfo();
            f.hashCodeText = s.split(":")[0];
            f.fileSize = Long.parseLong(s.split(":")[1]);
            f.name = f.hashCodeText + ".jpg";
            f.dataType = 3;
            c.mMediaItems.add(f);
        }
        c.mMediaItemCount = count;
        return c;
    }

    /** hashcode to content_size of the stored files. */
    static TreeMap<String, Long> files(EntryStore store) {
        TreeMap<String, Long> map = new TreeMap<String, Long>();
        // The test relies on limit 0 returning every stored row; the TreeMap sorts by hash, so
        // toString is stable for the comparisons.
        try (Cursor c = store.queryRecentLimited(0)) {
            while (c.moveToNext()) {
                // Column 6 holds the hash and column 5 the content size.
                map.put(c.getString(6), c.getLong(5));
            }
        }
        return map;
    }

    @Test
    public void catalogSyncCommitsWholeOrRollsBack() {
        PassnowApplication app = SystemEventsTest.pair();
        // The service is the task's owner, and its cancel flag is what the later sync reads.
        PassnowConnectionService service = Robolectric.buildService(PassnowConnectionService.class).create().get();
        EntryStore store = new EntryStore(app);

        CatalogSyncTask sync = new CatalogSyncTask(service, catalog(3, "a:1", "b:2", "c:3"));
        sync.run();
        assertTrue(sync.isFinished());
        int thumb = store.insertThumbnail(new byte[] {7, 8}, "a");
        assertEquals(thumb, store.getThumbnailId("a"));
        assertArrayEquals(new byte[] {7, 8}, store.getThumbnail(thumb));

        // Unchanged a is kept with its thumbnail, b is replaced, c removed, d added.
        sync = new CatalogSyncTask(service, catalog(3, "a:1", "b:5", "d:4"));
        sync.run();
        // b's size changed from 2 to 5, so b is replaced; c is absent from the new catalog and
        // goes; d is new.
        assertEquals("{a=1, b=5, d=4}", files(store).toString());
        // The same thumbnail id shows that a's row was kept rather than deleted and inserted
        // again.
        assertEquals(thumb, store.getThumbnailId("a"));
        assertFalse(store.isInTransaction());

        // A catalog that breaks off after its first item, and a cancelled sync, leave it whole.
        sync = new CatalogSyncTask(service, catalog(2, "e:6"));
        sync.run();
        // The catalog declares two items but carries one, so the run does not finish and nothing
        // of e is stored.
        assertFalse(sync.isFinished());
        // The cancel flag is set before the next task starts, so the sync with f stops unfinished
        // as well.
        service.setCanceled(true);
        sync = new CatalogSyncTask(service, catalog(1, "f:7"));
        sync.run();
        assertFalse(sync.isFinished());
        assertEquals("{a=1, b=5, d=4}", files(store).toString());
        assertFalse(store.isInTransaction());

        // Forgetting the pair takes its files and their thumbnails with it.
        new PairDeviceDao(app).clearPairDeviceInfo();
        assertNull(new PairDeviceDao(app).getPairDeviceInfo());
        // Clearing the pair record also empties the file table and removes the thumbnail stored
        // for a.
        assertEquals(0, files(store).size());
        assertNull(store.getThumbnail(thumb));
    }

    @Test
    public void pairAndNotificationTablesThroughDaos() {
        PassnowApplication app = SystemEventsTest.pair();
        DeviceInfo saved = new PairDeviceDao(app).getPairDeviceInfo();
        assertEquals(SystemEventsTest.PEER, saved.btMacAddress);
        assertEquals("020546", saved.appVersion);
        NotifyItemDao dao = new NotifyItemDao(app);
        assertTrue(dao.hasPairDevice());

        NotifyItemData item = new NotifyItemData();
        item.setPackageName("com.example.mail");
        item.setAppName("Mail");
        item.setTickerText("hello");
        // The same object is inserted twice with a changed ticker, which gives two rows rather
        // than an update of the first.
        dao.insertNotifyItem(item);
        item.setTickerText("again");
        dao.insertNotifyItem(item);
        assertEquals(2, dao.countNotifyItems());
        int newest;
        try (Cursor c = dao.queryNewestNotifyItem()) {
            c.moveToFirst();
            assertEquals("again", c.getString(c.getColumnIndex("ticker_text")));
            // Column 0 is the row id that deleteNotifyById takes.
            newest = c.getInt(0);
        }
        assertEquals(1, dao.deleteNotifyById(newest));
        // Only the older row is left after the newest is deleted, so deleting all removes one row.
        assertEquals(1, dao.deleteAllNotifyItems());

        dao.insertFilterItem(item);
        int filterId;
        try (Cursor c = dao.queryFilterByPackage("com.example.mail")) {
            c.moveToFirst();
            filterId = c.getInt(0);
            // A new filter row starts with filter_flag 0; updateFilterFlag takes the id as a
            // string and sets it to 1.
            assertEquals(0, c.getInt(c.getColumnIndex("filter_flag")));
        }
        dao.updateFilterFlag(String.valueOf(filterId), true);
        try (Cursor c = dao.queryFilterByPackage("com.example.mail")) {
            c.moveToFirst();
            assertEquals(1, c.getInt(c.getColumnIndex("filter_flag")));
        }
        assertEquals(1, dao.deleteFilterById(filterId));
        assertEquals(0, dao.countFilterItems());

        // From Android 10 on, the app's next start forgets the pair in the database too.
        Robolectric.buildContentProvider(PassnowProvider.class).create();
        assertNull(new PairDeviceDao(app).getPairDeviceInfo());
    }
}
