package jp.co.welrirel.android.passnow.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import jp.co.welrirel.android.passnow.conn.ConnectionFunctionManager;
import jp.co.welrirel.android.passnow.PassnowServiceController;
import jp.co.welrirel.android.passnow.notify.NotifyItemData;

public class FileUtils {

    @SuppressLint("DefaultLocale")
    public static String getMimeType(String fileName) {
        // The extension is the text after the last dot; a name with no dot is used whole, so
        // "README" is looked up as "README" and "photo.JPG" as "JPG".
        String[] names = fileName.split("\\.");
        String extension = names[names.length - 1];
        // The app's own table is asked first with the extension as given; only on null does the
        // platform map get a lower-cased copy, so "JPG" can still match there. Null means neither
        // knows it.
        String mimeType = MimeTypes.getMimeTypeForExtension(extension);
        if (mimeType == null) {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            mimeType = mimeTypeMap.getMimeTypeFromExtension(extension.toLowerCase());
        }
        return mimeType;
    }

    public static String getFilePathFromUri(Context context, Uri uri) {
        String filePath = null;
        if (uri.toString().startsWith("file://")) {
            filePath = Uri.decode(uri.toString());
            return filePath.replace(
                    "file://", "");
        }
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(uri, new String[] {MediaStore.MediaColumns.DATA },
                    null, null, null, null);
            if ((cursor != null) && cursor.moveToFirst()) {
                // The projection holds only the DATA column, so index 0 is that column.
                int columnIndex = 0;
                filePath = cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            // A failed query is printed and leaves filePath null, as does an empty cursor.
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return filePath;
    }

    public static String getFileName(Context context, String sharedUri) {
        String filePath = sharedUri;
        if ((sharedUri != null)
                && (sharedUri.startsWith("content://"))) {
            filePath = resolveContentPath(context, sharedUri);
        }
        String sharedFileName = null;
        if (filePath != null) {
            // lastIndexOf gives -1 when there is no slash, so the whole string becomes the name; a
            // path ending in "/" gives an empty name.
            sharedFileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        }
        return sharedFileName;
    }

    // ダウンロードプロバイダのドキュメントかどうか
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Unlike getFilePathFromUri, a query failure or a missing _data column (getColumnIndexOrThrow)
     * is thrown to the caller; the cursor is closed either way.
     */
    private static String getDataColumn(Context context, Uri uri) {
        Cursor cursor = null;
        String column = "_data";
        String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Downloads documents are mapped to a public downloads URI by their numeric id; an id of the
     * form "raw:<path>" is the file's path. Everything else goes through getFilePathFromUri.
     */
    public static String resolveContentPath(Context context, String sharedUri) {
        String imagePath;
        Uri uri = Uri.parse(sharedUri);

        // DocumentProvider
        if (isDownloadsDocument(uri)) {
            // getDocumentId throws IllegalArgumentException when the path is not document/<id>.
            // Long.parseLong throws NumberFormatException for a non-numeric id without the raw:
            // prefix. Neither is caught here.
            final String id = getDocumentId(uri);
            if (id.startsWith("raw:")) {
                // substring(4) drops the four characters of "raw:", so "raw:/storage/x.pdf" gives
                // "/storage/x.pdf".
                return id.substring(4);
            }
            final Uri contentUri = ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
            imagePath = getDataColumn(context, contentUri);
        } else {
            imagePath = getFilePathFromUri(context, Uri.parse(sharedUri));
        }

        return imagePath;
    }

    /**
     * Returns the second path segment and requires the first to be "document"; a path of only one
     * segment is rejected too.
     */
    public static String getDocumentId(Uri documentUri) {
        final List<String> paths = documentUri.getPathSegments();
        if (paths.size() < 2) {
            throw new IllegalArgumentException("Not a document: " + documentUri);
        }
        if (!"document".equals(paths.get(0))) {
            throw new IllegalArgumentException("Not a document: " + documentUri);
        }
        return paths.get(1);
    }

    /**
     * Each isSdkAtLeastNN compares the running API level with release 18, 20 or 21 respectively.
     */
    public static boolean isSdkAtLeast18() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return true;
        }
        return false;
    }

    public static boolean isSdkAtLeast20() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return true;
        }
        return false;
    }

    public static boolean isSdkAtLeast21() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for null text, and also if the charset lookup fails.
     */
    public static byte[] getUtf8Bytes(String text) {
        byte[] bytes = null;
        if (text != null) {
            try {
                bytes = text.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }

    public static int getFileLength(String filePath) {
        int length = 0;
        if (filePath == null) {
            return length;
        }
        File file = new File(filePath);
        // File.length is 0 for a missing file, and the long is narrowed to int, so only sizes
        // below 2^31 bytes keep their value.
        length = (int) file.length();

        return length;
    }

    /**
     * Null gives false; otherwise the result of File.delete, which is false for a missing file or
     * a non-empty directory.
     */
    public static boolean deleteFile(String filePath) {
        if (filePath == null) {
            return false;
        }
        File file = new File(filePath);
        return file.delete();
    }

    //SDカードの容量チェック
    public static boolean hasEnoughFreeSpace() {
        final long MEGA_BYTE = 1024 * 1024;
        // 10 × 1,048,576 = 10,485,760 bytes. getFreeSpaceBytes gives 0 on failure, so a failed
        // StatFs reads as not enough space.
        final long TEN_MEGABYTES = 10 * MEGA_BYTE;

        long freeSpace = FileUtils.getFreeSpaceBytes();
        return (freeSpace >= TEN_MEGABYTES);
    }

    /**
     * 外部ストレージの利用可能な領域を取得する
     *
     * @return 利用可能な領域のバイト数
     */
    private static long getFreeSpaceBytes() {
        String storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        long freeSpace = 0;

        try {
            StatFs stat = new StatFs(storagePath);
            // The int results of getBlockSize and getAvailableBlocks are widened to long before
            // multiplying, so the product is computed in long.
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // For example, a block size of 4096 with 2560 free blocks gives 10,485,760 bytes,
            // exactly the threshold that hasEnoughFreeSpace accepts.
            freeSpace = blockSize * availableBlocks;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return freeSpace;
    }

    //ホットスポットの状態を取得
    public static boolean hasWifiApEnabled(Context context) {
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        try {
            // The method is looked up by name at run time; if it is missing or the call throws one
            // of the caught exceptions, the error is printed and false is returned.
            Method method = wm.getClass().getMethod("isWifiApEnabled");
            Object result = method.invoke(wm);
            // The boxed result is compared by its text, so only a value that prints as "true"
            // counts.
            if (result.toString().equals("true")) {
                return true;
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return false;
    }

    //ホットスポットの開始/停止
    public static boolean setWifiApState(Context context, boolean enable) {
        // Called by reflection with a null WifiConfiguration; returns what the call answers.
        // Failures are only printed and give false.
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        try {
            Method method = wm.getClass().getMethod("setWifiApEnabled",
                    WifiConfiguration.class, boolean.class);
            // Boolean.TRUE.equals gives false for a null or non-Boolean result as well as for
            // Boolean false.
            return Boolean.TRUE.equals(method.invoke(wm, null, enable));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Not recursive: only the direct children go through deleteFile, so a child directory with
     * contents stays, and the final delete of dir then fails as well. No result is reported. A
     * plain file path skips the loop and is deleted alone.
     */
    public static void deleteDirectory(String dir) {
        File delTarget = new File(dir);

        if (delTarget.isDirectory()) {
            //ディレクトリ直下のファイルを削除
            String[] delFileName = delTarget.list();
            for (int i = 0; i < delFileName.length; i++) {
                deleteFile(dir + "/" + delFileName[i]);
            }
        }
        deleteFile(dir);
    }

    /**
     * Reads the high bits of a UTF-8 lead byte to get the sequence length it announces: 0xxxxxxx
     * gives 1, 110xxxxx 2, 1110xxxx 3, 11110xxx 4, and the 5- and 6-byte forms 5 and 6. A
     * continuation byte 10xxxxxx, or 0xFE/0xFF, matches no mask and gives 1. For example, 0xE3 &
     * 0xF0 = 0xE0, so 0xE3 gives 3.
     */
    public static int utf8CharLength(byte b) {
        int len = 1;
        if ((b & 0x80) != 0) {
            if ((b & 0xE0) == 0xC0) {
                len = 2;
            } else if ((b & 0xF0) == 0xE0) {
                len = 3;
            } else if ((b & 0xF8) == 0xF0) {
                len = 4;
            } else if ((b & 0xFC) == 0xF8) {
                len = 5;
            } else if ((b & 0xFE) == 0xFC) {
                len = 6;
            }
        }
        return len;
    }

    public static void sleep(int time) {
        try {
            if (DebugLog.debugEnabled) {
                DebugLog.logDebug("sleepMyThread():" + time);
            }
            // An interrupted sleep is printed and swallowed, so the caller cannot tell a full
            // sleep from a cut-short one.
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void postNotification(Context context, NotifyItemData notifyData) {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one. The posted task runs on that same thread, and its one-second sleeps block it
        // for up to ten seconds.
        ConnectionFunctionManager cfm = ConnectionFunctionManager.getInstance();
        PassnowServiceController pnsc = new PassnowServiceController(context);
        (new Handler()).post(new NotifyRetryTask(cfm, pnsc, notifyData));
    }

    /**
     * True only for the two exact package names below; null gives false.
     */
    public static boolean isDialerPackage(String packageName) {
        boolean bRet = false;
        if (packageName != null) {
            if (DebugLog.debugEnabled) {
                DebugLog.logDebug("conflict: isDialerPackage -> package name = " + packageName);
            }
            if (packageName.equals("com.android.dialer")) {
                bRet = true;
            } else if (packageName.equals("com.android.phone")) {
                bRet = true;
            }
        }
        return bRet;
    }

    /**
     * Checks only that the bytes do not end part-way through a multibyte sequence: each byte's
     * announced length must fit in the bytes left. E3 81 82 passes, but E3 81 fails at index 0,
     * since 2 bytes remain and 3 are needed. Null or empty input gives false, because
     * unescapeToBytes then returns null.
     */
    public static boolean isValidUtf8(String original) {
        boolean bRet = false;
        byte[] utf8Bytes = FileUtils.unescapeToBytes(original);
        if (utf8Bytes != null) {
            //マルチバイト文字が末尾で途切れていないかのチェック
            bRet = true;
            int byteCount = utf8Bytes.length;
            for (int i = 0; i < byteCount; i++) {
                int charLen = utf8CharLength(utf8Bytes[i]);
                if ((byteCount - i) < charLen) {
                    bRet = false;
                    break;
                }
            }
        }
        return bRet;
    }

    /**
     * Walks the string one char at a time. A plain char is written in the default charset, "\xNN"
     * becomes the single byte 0xNN, and "\\" becomes one backslash. A backslash before any other
     * char, or at the end, is dropped, and the next char is kept. For example, a\xE3\x81\x82 gives
     * 61 E3 81 82. Null or empty input returns null, not an empty array.
     */
    public static byte[] unescapeToBytes(String str) {
        byte[] byteArray = null;

        if (DebugLog.debugEnabled) {
            DebugLog.logInfo("convByteArrayForNetworkName() original=" + str);
        }

        ByteArrayOutputStream bo = null;

        try {
            if(str != null && !str.isEmpty()) {
                bo = new ByteArrayOutputStream();
                int strLen = str.length();
                for (int i = 0; i < strLen; i++){
                    String one = str.substring(i, i + 1);
                    // Only marks escape lines with "*" in the debug log.
                    boolean bUtf8Delm = false;

                    if(one.equals("\\")) {
                        String nextIndexStr = null;
                        if (i + 2 <= strLen) {
                            nextIndexStr = str.substring(i + 1, i + 2);
                        }
                        if(nextIndexStr != null) {
                            if(nextIndexStr.equals("x")) {
                                // "\xNN" 形式の16進エスケープ（2桁に満たない場合は読み飛ばす）
                                i += 2;
                                // i now points at the first hex digit. With fewer than two chars
                                // left no byte is written, and the loop's own i++ skips the lone
                                // digit, so a trailing "\xA" loses the "A".
                                if(i + 2 <= strLen) {
                                    one = str.substring(i, i + 2);
                                    // Together with the loop's i++, this moves past both digits.
                                    i++;
                                    try {
                                        bo.write((byte) Integer.parseInt(one, 16));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                        // 16進に変換できない場合は文字列のまま出力
                                        try {
                                            // For example, "\xZZ" writes the two characters "ZZ".
                                            bo.write(one.getBytes());
                                        } catch (IOException ioe) {
                                            ioe.printStackTrace();
                                        }
                                    }
                                }
                                bUtf8Delm = true;
                            }
                            else if(nextIndexStr.equals("\\")) {
                                // "\\" は "\" 1文字として出力
                                bUtf8Delm = false;
                                // Skips the second backslash so it is not read as the start of
                                // another escape.
                                i++;
                                bo.write(one.getBytes());
                            } else {
                                // The lone backslash is not written; the following char is handled
                                // as a plain char on the next pass.
                                bUtf8Delm = false;
                            }
                        } else {
                            bUtf8Delm = false;
                        }
                    } else {
                        bUtf8Delm = false;
                        bo.write(one.getBytes());
                    }

                    if (DebugLog.debugEnabled) {
                        DebugLog.logInfo((bUtf8Delm ? "*" : " ") + " one=" + one);
                    }
                }
                byteArray = bo.toByteArray();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bo != null) {
                try {
                    bo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return byteArray;
    }

    public static String unescapeToString(String str) {
        String rString = null;
        byte[] bytes = null;
        bytes = FileUtils.unescapeToBytes(str);
        if (bytes != null) {
            try {
                // Malformed UTF-8 sequences become replacement characters rather than failing the
                // conversion.
                rString = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return rString;
    }
}
