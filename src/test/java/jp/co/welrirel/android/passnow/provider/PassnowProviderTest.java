package jp.co.welrirel.android.passnow.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PassnowProviderTest {

    private int count(ContentResolver resolver) {
        try (Cursor c = resolver.query(PassnowProvider.filesUri, null, null, null, null)) {
            return c.getCount();
        }
    }

    private ContentValues file(String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("hashcode", title.hashCode());
        return values;
    }

    @Test
    public void catalogSyncTransactionCommitsOrRollsBack() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertNull(resolver.insert(PassnowProvider.checkTransactionUri, new ContentValues()));

        resolver.insert(PassnowProvider.beginTransactionUri, new ContentValues());
        assertNotNull(resolver.insert(PassnowProvider.checkTransactionUri, new ContentValues()));
        assertNotNull(resolver.insert(PassnowProvider.filesUri, file("a.jpg")));
        resolver.insert(PassnowProvider.cancelTransactionUri, new ContentValues());
        assertEquals(0, count(resolver));

        resolver.insert(PassnowProvider.beginTransactionUri, new ContentValues());
        resolver.insert(PassnowProvider.filesUri, file("b.jpg"));
        resolver.insert(PassnowProvider.endTransactionUri, new ContentValues());
        assertEquals(1, count(resolver));

        ContentValues update = new ContentValues();
        update.put("title", "c.jpg");
        assertEquals(1, resolver.update(PassnowProvider.filesUri, update, "title=?", new String[] {"b.jpg"}));
        assertEquals(1, resolver.delete(PassnowProvider.filesUri, "title=?", new String[] {"c.jpg"}));
        assertEquals(0, count(resolver));
    }
}
