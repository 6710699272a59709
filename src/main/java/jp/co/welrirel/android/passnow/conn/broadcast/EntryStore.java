/*
 * Wraps the PassnowProvider content provider for the files and thumbnails tables: lookups by
 * hashcode, soft deletion through the isdeleted column, and transaction control through dedicated
 * URIs. Catalog sync calls beginTransaction, markAllDeleted, per-item restoreByHash or inserts,
 * then deleteMarked and endTransaction. On abort it calls restoreAll and cancelTransaction
 * instead. Thumbnail blobs live in their own table and are linked to files rows by thumbnail_id.
 * Methods returning a Cursor leave closing it to the caller; the others close any cursor they
 * open.
 */
package jp.co.welrirel.android.passnow.conn.broadcast;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import jp.co.welrirel.android.passnow.provider.PassnowProvider;

public class EntryStore {

    /**
     * Column order is relied on by index: CatalogSyncTask reads 3 as updated, 5 as content_size
     * and 6 as hashcode.
     */
    public static final String[] ENTRY_COLUMNS = {
            "_id", "path", "created", "updated",
            "date_taken", "content_size", "hashcode",
            "title", "type",
    };

    Context context = null;

    /**
     * コンストラクタ。
     */
    public EntryStore(Context c) {
        context = c;
    }

    /**
     * Returns the new thumbnail key, or 0 when the data is null or empty, the hash is null or
     * empty, or the insert returns no URI.
     */
    public int insertThumbnail(byte[] datum, String hashcode) {
        if (datum != null && datum.length > 0 && hashcode != null && !hashcode.isEmpty()) {
            ContentValues values = new ContentValues();
            values.put("data", datum);
            values.put("size", datum.length);
            Uri uri = context.getContentResolver().insert(PassnowProvider.thumbnailsUri, values);
            if (uri != null) {
                // URIのlast pathsegmentがprimary keyなので
                int primaryKey = Integer.parseInt(
                        uri.toString().replace(PassnowProvider.thumbnailsUri.toString(), ""));
                // Links the thumbnail to every files row with this hashcode; the key is returned
                // whether or not the link was made.
                if (primaryKey != -1) {
                    values.clear();
                    values.put("thumbnail_id", primaryKey);
                    context.getContentResolver().update(PassnowProvider.filesUri, values,
                            "hashcode = ? ", new String[] {
                                hashcode
                            });
                }
                return primaryKey;
            }
        }
        return 0;
    }

    /**
     * Fixed limit of 1000 rows of type 3 or 5, newest created first; the caller must close the
     * cursor.
     */
    public Cursor queryRecent() {
        ContentResolver r = context.getContentResolver();
        int limit = 1000;
        Uri uri = PassnowProvider.filesUri.buildUpon().
                appendQueryParameter("limit",
                        String.valueOf(limit)).build();
        String selection = "type = ? OR type = ?";
        String[] selectionArgs = {
                String.valueOf(3),
                String.valueOf(5)
        };
        String orderBy = "created DESC";
        return r.query(uri, ENTRY_COLUMNS, selection, selectionArgs, orderBy);
    }

    /**
     * A limit of zero or less adds no limit parameter; CatalogSyncTask passes -1 to read every
     * matching row.
     */
    public Cursor queryRecentLimited(int limit) {
        ContentResolver r = context.getContentResolver();
        Uri qUri = PassnowProvider.filesUri;
        if (limit > 0) {
            qUri = qUri.buildUpon().appendQueryParameter("limit",
                    Integer.toString(limit)).build();
        }
        String sel = "type = ? OR type = ?";
        String[] selArgs = {
                String.valueOf(3),
                String.valueOf(5)
        };
        String orderBy = "created DESC";
        return r.query(qUri, ENTRY_COLUMNS, sel, selArgs, orderBy);
    }

    /**
     * Caller must close the returned cursor of thumbnail_id and path.
     */
    public Cursor queryThumbnailByHash(String hashcode) {
        return context.getContentResolver().query(PassnowProvider.filesUri,
                new String[] {
                        "thumbnail_id", "path"
                },
                "hashcode = ? ", new String[] {
                    hashcode
                }, null);
    }

    /**
     * Clears the deleted flag of the single row with this _id.
     */
    public void restoreById(long id) {
        ContentResolver c = context.getContentResolver();
        ContentValues values = new ContentValues();
        String selection = "_id = ?";
        String[] selectionArgs = {
                String.valueOf(id)
        };
        values.clear();
        values.put("isdeleted", 0);
        c.update(PassnowProvider.filesUri, values, selection, selectionArgs);
    }

    /**
     * Sets entry_status to 1 and stores the path in _data for all rows with the hash; inserted
     * rows start at 0.
     */
    public void updateEntryStatus(String path, String hashcode) {
        ContentValues values = new ContentValues();
        values.put("entry_status", 1);
        values.put("_data", path);
        context.getContentResolver().update(PassnowProvider.filesUri, values,
                "hashcode = ? ", new String[] {
                    hashcode
                });
    }

    /**
     * Returns the first matching row's size, or 0 when none matches, so a missing row and an empty
     * file look alike.
     */
    public long getContentSize(String hash) {
        ContentResolver r = context.getContentResolver();
        Uri uri = PassnowProvider.filesUri;
        Cursor cursor = null;
        try {
            cursor = r.query(uri, new String[] {
                    "content_size"
            },
                    "hashcode = ? ",
                    new String[] {
                        hash
                    }, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * No selection, so every files row is flagged, including types that the sync queries never
     * read.
     */
    public void markAllDeleted() {
        ContentResolver c = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.clear();
        values.put("isdeleted", 1);
        c.update(PassnowProvider.filesUri, values, null, null);
    }

    /**
     * Returns the blob of the thumbnail with this _id, or null when none exists.
     */
    public byte[] getThumbnail(int id) {
        ContentResolver c = context.getContentResolver();
        Uri uri = PassnowProvider.thumbnailsUri;
        Cursor cursor = null;
        try {
            cursor = c.query(uri, new String[] {
                    "data"
            },
                    "_id = ? ",
                    new String[] {
                        Integer.toString(id)
                    }, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getBlob(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Clears the flag on every files row, undoing markAllDeleted().
     */
    public void restoreAll() {
        ContentResolver c = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.clear();
        values.put("isdeleted", 0);
        c.update(PassnowProvider.filesUri, values, null, null);
    }

    /**
     * Returns the first matching row's path, or null when none matches.
     */
    public String getPath(String hashcode) {
        ContentResolver r = context.getContentResolver();
        Uri uri = PassnowProvider.filesUri;
        Cursor cursor = null;
        try {
            cursor = r.query(uri, new String[] {
                    "path"
            },
                    "hashcode = ? ", new String[] {
                        hashcode
                    }, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Physically deletes every row still flagged isdeleted = 1.
     */
    public void deleteMarked() {
        context.getContentResolver().delete(PassnowProvider.filesUri, "isdeleted = ?",
                new String[] {
                    "1"
                });
    }

    /**
     * Same query and result as getPath(): first matching path, or null.
     */
    public String getPathByHash(String hashcode) {
        ContentResolver c = context.getContentResolver();
        Uri uri = PassnowProvider.filesUri;
        Cursor cursor = null;
        try {
            cursor = c.query(uri, new String[] {
                    "path"
            },
                    "hashcode = ? ",
                    new String[] {
                        hashcode
                    }, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Inserts empty values on beginTransactionUri. CatalogSyncTask pairs it with endTransaction on
     * success, or with cancelTransaction on abort.
     */
    public void beginTransaction() {
        ContentResolver c = context.getContentResolver();
        ContentValues values = new ContentValues();
        c.insert(PassnowProvider.beginTransactionUri, values);
    }

    /**
     * Returns the first matching row's MIME type, or null when none matches.
     */
    public String getMimeType(String hash) {
        ContentResolver c = context.getContentResolver();
        Uri uri = PassnowProvider.filesUri;
        Cursor cursor = null;
        try {
            cursor = c.query(uri, new String[] {
                    "mime_type"
            },
                    "hashcode = ? ",
                    new String[] {
                        hash
                    }, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Closes the transaction opened by beginTransaction() through an empty insert on
     * endTransactionUri.
     */
    public void endTransaction() {
        ContentResolver c = context.getContentResolver();
        ContentValues values = new ContentValues();
        c.insert(PassnowProvider.endTransactionUri, values);
    }

    /**
     * Returns the first matching thumbnail_id, or 0 when none matches.
     */
    public long getThumbnailId(String hash) {
        // Content Provider Quary。
        ContentResolver c = context.getContentResolver();
        Uri uri = PassnowProvider.filesUri;
        Cursor cursor = null;
        try {
            cursor = c.query(uri, new String[] {
                    "thumbnail_id"
            },
                    "hashcode = ? ",
                    new String[] {
                        hash
                    }, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Clears the deleted flag of every row with this hashcode, so deleteMarked() keeps them.
     */
    public void restoreByHash(String hashcode) {

        ContentResolver c = context.getContentResolver();
        ContentValues values = new ContentValues();

        String selection = "hashcode = ?";
        String[] selectionArgs = {
                hashcode
        };

        values.clear();
        values.put("isdeleted", 0);
        c.update(PassnowProvider.filesUri, values, selection, selectionArgs);
    }

    /**
     * The provider's answer is carried by whether the empty insert returns a URI: non-null means a
     * transaction is open.
     */
    public boolean isInTransaction() {
        ContentResolver c = context.getContentResolver();
        ContentValues values = new ContentValues();
        Uri uri = c.insert(PassnowProvider.checkTransactionUri, values);
        return uri != null;
    }

    /**
     * Empty insert on cancelTransactionUri; CatalogSyncTask calls it after restoreAll() when
     * aborting.
     */
    public void cancelTransaction() {
        ContentResolver c = context.getContentResolver();
        ContentValues values = new ContentValues();
        c.insert(PassnowProvider.cancelTransactionUri, values);
    }
}
