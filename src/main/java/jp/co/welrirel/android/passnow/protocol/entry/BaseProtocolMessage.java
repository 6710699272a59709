/*
 * Supplies default answers for every TransferMessage query, so a concrete message overrides only
 * what it carries: scalar getters return 0, null, false or "false", and the supported flags come
 * from which marker interfaces the concrete class implements. encodeSeparateData reads one slice
 * of a file through streamtoByteArray and hands it to the setBlock, setOffset and setBlockSize
 * hooks. Those hooks do nothing here, so only subclasses that override them keep the data.
 * toJSONFormattedString lets Gson serialise the concrete object's fields.
 */
package jp.co.welrirel.android.passnow.protocol.entry;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.co.welrirel.android.passnow.protocol.BinaryContent;
import jp.co.welrirel.android.passnow.protocol.ContentInfo;
import jp.co.welrirel.android.passnow.protocol.MessageType;
import jp.co.welrirel.android.passnow.protocol.QuickResponseMessage;
import jp.co.welrirel.android.passnow.protocol.TextProvider;
import jp.co.welrirel.android.passnow.protocol.TransferMessage;
import jp.co.welrirel.android.passnow.protocol.TransferStatus;
import jp.co.welrirel.android.passnow.protocol.UrlProvider;
import jp.co.welrirel.android.passnow.util.DebugLog;

public abstract class BaseProtocolMessage implements TransferMessage {

    @Override
    public MessageType getMESSAGE_TYPE() {
        return MessageType.UNKNOWN;
    }

    @Override
    public int getResult() {
        return 0;
    }

    @Override
    public String getDeviceName() {
        return null;
    }

    @Override
    public String getWifiMacAddress() {
        return null;
    }

    @Override
    public boolean isConflictedWifi() {
        return false;
    }

    @Override
    public String getAppVersion() {
        return null;
    }

    @Override
    public boolean isDeviceInfoContained() {
        // This flag and the other support flags use instanceof on the runtime class, so a subclass
        // turns a capability on by implementing the interface, not by overriding.
        return this instanceof TransferStatus;
    }

    public boolean isDialNumberSendSupported() {
        return this instanceof TextProvider;
    }

    @Override
    public boolean isBookmarkSupported() {
        return this instanceof UrlProvider;
    }

    @Override
    public String getHasTelephony() {
        // Returned as the string "false", not as a boolean.
        return "false";
    }

    @Override
    public boolean isDataTransferdSupported() {
        return this instanceof ContentInfo;
    }

    @Override
    public boolean isRealContentTransferdSupported() {
        return this instanceof BinaryContent;
    }

    @Override
    public boolean isReachLast() {
        return false;
    }

    @Override
    public int getBlockSize() {
        return 0;
    }

    @Override
    public int getTransSize() {
        return 0;
    }

    /**
     * These hooks have empty bodies here; encodeSeparateData calls setFailResult on failure, so a
     * subclass that does not override it reports no failure code.
     */
    public void setFailResult() {
    }

    @Override
    public void setCancelResult() {
    }

    @Override
    public boolean isSeparateDelivary() {
        return false;
    }

    @Override
    public boolean isTemporaryFileNeededRead() {
        return false;
    }

    public boolean isTemporaryFileNeededWrite() {
        return false;
    }

    @Override
    public long getOffset() {
        return 0L;
    }

    /**
     * setOffset, setBlockSize and setBlock store nothing in this class, so encodeSeparateData only
     * has an effect on subclasses that override all three.
     */
    public void setOffset(long offset) {
    }

    public void setBlockSize(int blockSize) {
    }

    public void setBlock(byte[] buff) {
    }

    @Override
    public int getPairSettingState() {
        return 0;
    }

    public boolean isQuickResponseSupported() {
        return this instanceof QuickResponseMessage;
    }

    /**
     * Returns true when the slice is recorded. A null path records only offset and size, without
     * reading anything. Otherwise the file is opened and read from offset for up to size bytes,
     * then the block, the offset and the actual byte count are stored. A missing file or a null
     * read result calls setFailResult and returns false.
     */
    public boolean encodeSeparateData(String path, long offset, int size) {
        FileInputStream fis = null;
        boolean result = false;
        byte[] datas = null;

        try {
            if (path == null) {
                setOffset(offset);
                setBlockSize(size);
                result = true;
            } else {
                fis = new FileInputStream(path);
                // The count can be shorter than size at end of file: a 25,000-byte file with
                // offset 20,000 and size 10,240 gives a 5,000-byte block, so blockSize becomes
                // 5,000 rather than 10,240.
                datas = streamtoByteArray(fis, offset, size);
                if (datas != null) {
                    setBlock(datas);
                    setOffset(offset);
                    setBlockSize(datas.length);
                    result = true;
                } else {
                    setFailResult();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            setFailResult();
        } finally {
            // The stream is closed here because streamtoByteArray leaves it open; a close failure
            // is ignored and does not change the result.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    public String toJSONFormattedString() {
        Gson gson = new Gson();

        // Gson reflects over the runtime class, so the subclass's field names and SerializedName
        // keys decide the JSON.
        return gson.toJson(this);
    }

    /**
     * Skips offset bytes, then reads until size bytes are collected or the stream ends, and
     * returns the bytes read; a size of zero or less gives an empty array. Any exception is
     * printed and yields null, which encodeSeparateData treats as failure. The stream is not
     * closed here.
     */
    protected byte[] streamtoByteArray(InputStream is, long offset, int size) {
        final int BUF_SIZE = 1024 * 10;
        ByteArrayOutputStream baos = null;
        byte[] result = null;
        byte[] bytes = new byte[BUF_SIZE];
        int readSize = 0;
        long skipsize = 0;
        int totalReadSize = 0;
        try {
            baos = new ByteArrayOutputStream();
            skipsize = is.skip(offset);
            // A short skip is only logged. Reading then continues from wherever the stream stands,
            // so the block may not start at offset.
            if (skipsize != offset) {
                // 失敗時はログ出力する
                DebugLog.logErrorMessage("input.skip() failed. offset=" + offset
                        + " but skiplength=" + skipsize);
            }

            // Each read asks for the smaller of the remaining count and the 10 KB buffer: size
            // 25,000 reads 10,240, then 10,240, then 4,520. A -1 from read ends the loop early.
            while ((totalReadSize < size)
                    && (readSize = is.read(bytes, 0, ((size - totalReadSize > bytes.length) ? bytes.length : size - totalReadSize))) >= 0) {
                baos.write(bytes, 0, readSize);
                totalReadSize += readSize;
            }

            result = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * ファイル全体をバイト配列として取得する
     */
    protected byte[] filetoByteArrayAll(String path) {
        // Reads the whole file at path in 10 KB chunks until read returns -1. Any exception,
        // including a missing file, is printed and returns null. Both streams are closed in the
        // finally block.
        final int BUF_SIZE = 1024 * 10; // 10k

        InputStream input = null;
        ByteArrayOutputStream baos = null;
        byte[] result = null;
        byte[] buf = new byte[BUF_SIZE];
        int readSize = 0;

        try {
            baos = new ByteArrayOutputStream();
            input = new FileInputStream(path);

            while ((readSize = input.read(buf)) >= 0) {
                baos.write(buf, 0, readSize);
            }
            result = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
