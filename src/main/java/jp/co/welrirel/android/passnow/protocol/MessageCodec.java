/*
 * Frames and unframes protocol messages as byte blocks. Each block is a fixed ASCII header of
 * labelled fields (a 20-digit JSON length, a 20-digit content length, and a 20-character padded
 * type key), followed by a JSON entry, a one-byte separator, an optional binary content area and a
 * terminator. Static tables map message types to padded keys and to the entry classes Gson decodes
 * into. isValidMessage checks a whole block against the header layout, the type table, the footer
 * and the declared sizes, and parseMessage then uses the parse helpers to cut out the JSON and
 * content and build the entry object. findHeaderIndex, getTotalSize and getTypeOf inspect text
 * that may be only partly received, while the cache methods manage one file name in two
 * external-storage directories.
 */
package jp.co.welrirel.android.passnow.protocol;

import android.content.Context;
import android.os.Environment;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import jp.co.welrirel.android.passnow.protocol.entry.ActivityRequestMessage;
import jp.co.welrirel.android.passnow.protocol.entry.ActivityResponseMessage;
import jp.co.welrirel.android.passnow.protocol.entry.BOOKMARK_REQEntry;
import jp.co.welrirel.android.passnow.protocol.entry.BOOKMARK_RESEntry;
import jp.co.welrirel.android.passnow.protocol.entry.BaseProtocolMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CATALOG_RESEntry;
import jp.co.welrirel.android.passnow.protocol.entry.CONN_REQUEST2_INCOMEEntry;
import jp.co.welrirel.android.passnow.protocol.entry.CatalogRequestEntry;
import jp.co.welrirel.android.passnow.protocol.entry.CommConflictBothMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommConflictConnMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommConflictResMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommNgMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommOkMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommRequestMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommResponseMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommSendInfoMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommStartMessage;
import jp.co.welrirel.android.passnow.protocol.entry.CommWfStartMessage;
import jp.co.welrirel.android.passnow.protocol.entry.ConnectRequest;
import jp.co.welrirel.android.passnow.protocol.entry.ConnectResponse;
import jp.co.welrirel.android.passnow.protocol.entry.ContentMessage;
import jp.co.welrirel.android.passnow.protocol.entry.ContentResponse;
import jp.co.welrirel.android.passnow.protocol.entry.DeviceInfoReqEntry;
import jp.co.welrirel.android.passnow.protocol.entry.DeviceInfoResEntry;
import jp.co.welrirel.android.passnow.protocol.entry.EmptyEntry;
import jp.co.welrirel.android.passnow.protocol.entry.IncomeRequestMessage;
import jp.co.welrirel.android.passnow.protocol.entry.NotifyRequestMessage;
import jp.co.welrirel.android.passnow.protocol.entry.NotifyResponseMessage;
import jp.co.welrirel.android.passnow.protocol.entry.PhoneRequestMessage;
import jp.co.welrirel.android.passnow.protocol.entry.SearchStartReqEntry;
import jp.co.welrirel.android.passnow.protocol.entry.SearchStartResEntry;
import jp.co.welrirel.android.passnow.protocol.entry.SendCommOkEntry;
import jp.co.welrirel.android.passnow.protocol.entry.SendCommSendInfoEntry;
import jp.co.welrirel.android.passnow.protocol.entry.SendSmsReqEntry;
import jp.co.welrirel.android.passnow.protocol.entry.SendSmsResEntry;
import jp.co.welrirel.android.passnow.protocol.entry.SyncPrepareOkEntry;
import jp.co.welrirel.android.passnow.protocol.entry.TetherReqEntry;
import jp.co.welrirel.android.passnow.protocol.entry.TetherResEntry;
import jp.co.welrirel.android.passnow.protocol.entry.ThumbReqEntry;
import jp.co.welrirel.android.passnow.protocol.entry.ThumbResEntry;
import jp.co.welrirel.android.passnow.protocol.entry.WifiInfoRequest;
import jp.co.welrirel.android.passnow.protocol.entry.WifiInfoResponse;
import jp.co.welrirel.android.passnow.util.DebugLog;

/**
 * Instances are built only by subclasses or package code through the protected constructor. Each
 * construction also fills the static class tables that parseMessage depends on.
 */
public class MessageCodec {
	Context context;
	ByteArrayOutputStream buffer;
	/**
	 * The same file name is used by openCacheStream and getCacheFilePaths, so both methods resolve
	 * to the same two files.
	 */
	static final String TMPFILE_FILENAME = "cache_contents";
	/**
	 * Created once in the constructor and used by parseMessage to decode the JSON part into the
	 * class registered for the message type.
	 */
	Gson gson;
	/**
	 * Keys are the 21-character form with a trailing colon, exactly as they appear at header
	 * offsets 105 to 125. Lookups must include that colon, which is why getTypeForKey appends one.
	 */
	static HashMap<String, MessageType> typeByKey = new HashMap<String, MessageType>();
	/**
	 * Values are the 20-character padded form without the colon, returned by getKey.
	 */
	static HashMap<MessageType, String> keyByType = new HashMap<MessageType, String>();
	
	static {
		// Each pair registers a type in both directions: the colon-tailed key for parsing and the
		// bare key for building. For example, CATALOG_REQ becomes "CATALOG_REQ_________" with nine
		// underscores, and gets a trailing colon in typeByKey.
		typeByKey.put(buildKey(MessageType.CONN_COMM_START, true), MessageType.CONN_COMM_START);
		keyByType.put(MessageType.CONN_COMM_START, buildKey(MessageType.CONN_COMM_START, false));
		
		typeByKey.put(buildKey(MessageType.CONN_REQUEST_PHONE, true), MessageType.CONN_REQUEST_PHONE);
		keyByType.put(MessageType.CONN_REQUEST_PHONE, buildKey(MessageType.CONN_REQUEST_PHONE, false));

		typeByKey.put(buildKey(MessageType.CONN_RESPONSE_PHONE, true), MessageType.CONN_RESPONSE_PHONE);
		keyByType.put(MessageType.CONN_RESPONSE_PHONE, buildKey(MessageType.CONN_RESPONSE_PHONE, false));
		
		typeByKey.put(buildKey(MessageType.CONN_REQUEST_INCOME, true), MessageType.CONN_REQUEST_INCOME);
		keyByType.put(MessageType.CONN_REQUEST_INCOME, buildKey(MessageType.CONN_REQUEST_INCOME, false));

		typeByKey.put(buildKey(MessageType.CONN_RESPONSE_INCOME, true), MessageType.CONN_RESPONSE_INCOME);
		keyByType.put(MessageType.CONN_RESPONSE_INCOME, buildKey(MessageType.CONN_RESPONSE_INCOME, false));

		typeByKey.put(buildKey(MessageType.CONN_COMM_REQUEST, true), MessageType.CONN_COMM_REQUEST);
		keyByType.put(MessageType.CONN_COMM_REQUEST, buildKey(MessageType.CONN_COMM_REQUEST, false));

		typeByKey.put(buildKey(MessageType.CONN_COMM_RESPONSE, true), MessageType.CONN_COMM_RESPONSE);
		keyByType.put(MessageType.CONN_COMM_RESPONSE, buildKey(MessageType.CONN_COMM_RESPONSE, false));
		
		typeByKey.put(buildKey(MessageType.CONN_COMM_SENDINFO, true), MessageType.CONN_COMM_SENDINFO);
		keyByType.put(MessageType.CONN_COMM_SENDINFO, buildKey(MessageType.CONN_COMM_SENDINFO, false));
		
		typeByKey.put(buildKey(MessageType.CONN_COMM_OK, true), MessageType.CONN_COMM_OK);
		keyByType.put(MessageType.CONN_COMM_OK, buildKey(MessageType.CONN_COMM_OK, false));
		
		typeByKey.put(buildKey(MessageType.CONN_COMM_NG, true), MessageType.CONN_COMM_NG);
		keyByType.put(MessageType.CONN_COMM_NG, buildKey(MessageType.CONN_COMM_NG, false));
		
		typeByKey.put(buildKey(MessageType.SYNC_PREPARE_OK, true), MessageType.SYNC_PREPARE_OK);
		keyByType.put(MessageType.SYNC_PREPARE_OK, buildKey(MessageType.SYNC_PREPARE_OK, false));
		
		typeByKey.put(buildKey(MessageType.SEND_COMM_SENDINFO, true), MessageType.SEND_COMM_SENDINFO);
		keyByType.put(MessageType.SEND_COMM_SENDINFO, buildKey(MessageType.SEND_COMM_SENDINFO, false));
		
		typeByKey.put(buildKey(MessageType.SEND_COMM_OK, true), MessageType.SEND_COMM_OK);
		keyByType.put(MessageType.SEND_COMM_OK, buildKey(MessageType.SEND_COMM_OK, false));
		
		typeByKey.put(buildKey(MessageType.CONN_REQUEST_NOTIFY, true), MessageType.CONN_REQUEST_NOTIFY);
		keyByType.put(MessageType.CONN_REQUEST_NOTIFY, buildKey(MessageType.CONN_REQUEST_NOTIFY, false));
		
		typeByKey.put(buildKey(MessageType.CONN_RESPONSE_NOTIFY, true), MessageType.CONN_RESPONSE_NOTIFY);
		keyByType.put(MessageType.CONN_RESPONSE_NOTIFY, buildKey(MessageType.CONN_RESPONSE_NOTIFY, false));
		
		typeByKey.put(buildKey(MessageType.CONN_REQUEST_ACTVIEW, true), MessageType.CONN_REQUEST_ACTVIEW);
		keyByType.put(MessageType.CONN_REQUEST_ACTVIEW, buildKey(MessageType.CONN_REQUEST_ACTVIEW, false));
		
		typeByKey.put(buildKey(MessageType.CONN_RESPONS_ACTVIEW, true), MessageType.CONN_RESPONS_ACTVIEW);
		keyByType.put(MessageType.CONN_RESPONS_ACTVIEW, buildKey(MessageType.CONN_RESPONS_ACTVIEW, false));
		
		typeByKey.put(buildKey(MessageType.CONN_COMM_WF_START, true), MessageType.CONN_COMM_WF_START);
		keyByType.put(MessageType.CONN_COMM_WF_START, buildKey(MessageType.CONN_COMM_WF_START, false));
		
		typeByKey.put(buildKey(MessageType.CONN_CONFLICT_BOTH, true), MessageType.CONN_CONFLICT_BOTH);
		keyByType.put(MessageType.CONN_CONFLICT_BOTH, buildKey(MessageType.CONN_CONFLICT_BOTH, false));
		
		typeByKey.put(buildKey(MessageType.CONN_CONFLICT_CONN, true), MessageType.CONN_CONFLICT_CONN);
		keyByType.put(MessageType.CONN_CONFLICT_CONN, buildKey(MessageType.CONN_CONFLICT_CONN, false));
		
		typeByKey.put(buildKey(MessageType.CONN_CONFLICT_RES, true), MessageType.CONN_CONFLICT_RES);
		keyByType.put(MessageType.CONN_CONFLICT_RES, buildKey(MessageType.CONN_CONFLICT_RES, false));
		
		typeByKey.put(buildKey(MessageType.CATALOG_REQ, true), MessageType.CATALOG_REQ);
		keyByType.put(MessageType.CATALOG_REQ, buildKey(MessageType.CATALOG_REQ, false));
		
		typeByKey.put(buildKey(MessageType.CATALOG_RES, true), MessageType.CATALOG_RES);
		keyByType.put(MessageType.CATALOG_RES, buildKey(MessageType.CATALOG_RES, false));
		
		typeByKey.put(buildKey(MessageType.THUMB_REQ, true), MessageType.THUMB_REQ);
		keyByType.put(MessageType.THUMB_REQ, buildKey(MessageType.THUMB_REQ, false));
		
		typeByKey.put(buildKey(MessageType.THUMB_RES, true), MessageType.THUMB_RES);
		keyByType.put(MessageType.THUMB_RES, buildKey(MessageType.THUMB_RES, false));
		
		typeByKey.put(buildKey(MessageType.CONTENT_REQ, true), MessageType.CONTENT_REQ);
		keyByType.put(MessageType.CONTENT_REQ, buildKey(MessageType.CONTENT_REQ, false));
		
		typeByKey.put(buildKey(MessageType.CONTENT_RES, true), MessageType.CONTENT_RES);
		keyByType.put(MessageType.CONTENT_RES, buildKey(MessageType.CONTENT_RES, false));
		
		typeByKey.put(buildKey(MessageType.TETHER_REQ, true), MessageType.TETHER_REQ);
		keyByType.put(MessageType.TETHER_REQ, buildKey(MessageType.TETHER_REQ, false));
		
		typeByKey.put(buildKey(MessageType.TETHER_RES, true), MessageType.TETHER_RES);
		keyByType.put(MessageType.TETHER_RES, buildKey(MessageType.TETHER_RES, false));
		
		typeByKey.put(buildKey(MessageType.WIFIINFO_REQ, true), MessageType.WIFIINFO_REQ);
		keyByType.put(MessageType.WIFIINFO_REQ, buildKey(MessageType.WIFIINFO_REQ, false));
		
		typeByKey.put(buildKey(MessageType.WIFIINFO_RES, true), MessageType.WIFIINFO_RES);
		keyByType.put(MessageType.WIFIINFO_RES, buildKey(MessageType.WIFIINFO_RES, false));
		
		typeByKey.put(buildKey(MessageType.CCONNECT_REQ, true), MessageType.CCONNECT_REQ);
		keyByType.put(MessageType.CCONNECT_REQ, buildKey(MessageType.CCONNECT_REQ, false));
		
		typeByKey.put(buildKey(MessageType.CCONNECT_RES, true), MessageType.CCONNECT_RES);
		keyByType.put(MessageType.CCONNECT_RES, buildKey(MessageType.CCONNECT_RES, false));
		
		typeByKey.put(buildKey(MessageType.DEVICEINFO_REQ, true), MessageType.DEVICEINFO_REQ);
		keyByType.put(MessageType.DEVICEINFO_REQ, buildKey(MessageType.DEVICEINFO_REQ, false));
		
		typeByKey.put(buildKey(MessageType.DEVICEINFO_RES, true), MessageType.DEVICEINFO_RES);
		keyByType.put(MessageType.DEVICEINFO_RES, buildKey(MessageType.DEVICEINFO_RES, false));
		
		typeByKey.put(buildKey(MessageType.CANCEL_REQ, true), MessageType.CANCEL_REQ);
		keyByType.put(MessageType.CANCEL_REQ, buildKey(MessageType.CANCEL_REQ, false));
		
		typeByKey.put(buildKey(MessageType.CANCEL_RES, true), MessageType.CANCEL_RES);
		keyByType.put(MessageType.CANCEL_RES, buildKey(MessageType.CANCEL_RES, false));
		
		typeByKey.put(buildKey(MessageType.DISCONNECT_REQ, true), MessageType.DISCONNECT_REQ);
		keyByType.put(MessageType.DISCONNECT_REQ, buildKey(MessageType.DISCONNECT_REQ, false));
		
		typeByKey.put(buildKey(MessageType.DISCONNECT_RES, true), MessageType.DISCONNECT_RES);
		keyByType.put(MessageType.DISCONNECT_RES, buildKey(MessageType.DISCONNECT_RES, false));
		
		typeByKey.put(buildKey(MessageType.REMOVEPAIR_REQ, true), MessageType.REMOVEPAIR_REQ);
		keyByType.put(MessageType.REMOVEPAIR_REQ, buildKey(MessageType.REMOVEPAIR_REQ, false));
		
		typeByKey.put(buildKey(MessageType.REMOVEPAIR_RES, true), MessageType.REMOVEPAIR_RES);
		keyByType.put(MessageType.REMOVEPAIR_RES, buildKey(MessageType.REMOVEPAIR_RES, false));
		
		typeByKey.put(buildKey(MessageType.WIFICCONNECT_QUIT, true), MessageType.WIFICCONNECT_QUIT);
		keyByType.put(MessageType.WIFICCONNECT_QUIT, buildKey(MessageType.WIFICCONNECT_QUIT, false));
		
		typeByKey.put(buildKey(MessageType.WIFIQUIT_REQ, true), MessageType.WIFIQUIT_REQ);
		keyByType.put(MessageType.WIFIQUIT_REQ, buildKey(MessageType.WIFIQUIT_REQ, false));
		
		typeByKey.put(buildKey(MessageType.WIFIQUIT_RES, true), MessageType.WIFIQUIT_RES);
		keyByType.put(MessageType.WIFIQUIT_RES, buildKey(MessageType.WIFIQUIT_RES, false));
		
		typeByKey.put(buildKey(MessageType.PAIRING_COMPLETE, true), MessageType.PAIRING_COMPLETE);
		keyByType.put(MessageType.PAIRING_COMPLETE, buildKey(MessageType.PAIRING_COMPLETE, false));
		
		typeByKey.put(buildKey(MessageType.SENDSMS_REQ, true), MessageType.SENDSMS_REQ);
		keyByType.put(MessageType.SENDSMS_REQ, buildKey(MessageType.SENDSMS_REQ, false));
		
		typeByKey.put(buildKey(MessageType.SENDSMS_RES, true), MessageType.SENDSMS_RES);
		keyByType.put(MessageType.SENDSMS_RES, buildKey(MessageType.SENDSMS_RES, false));
		
		typeByKey.put(buildKey(MessageType.SEARCHSTART_REQ, true), MessageType.SEARCHSTART_REQ);
		keyByType.put(MessageType.SEARCHSTART_REQ, buildKey(MessageType.SEARCHSTART_REQ, false));
		
		typeByKey.put(buildKey(MessageType.SEARCHSTART_RES, true), MessageType.SEARCHSTART_RES);
		keyByType.put(MessageType.SEARCHSTART_RES, buildKey(MessageType.SEARCHSTART_RES, false));
		
		typeByKey.put(buildKey(MessageType.SEARCHIND_REQ, true), MessageType.SEARCHIND_REQ);
		keyByType.put(MessageType.SEARCHIND_REQ, buildKey(MessageType.SEARCHIND_REQ, false));
		
		typeByKey.put(buildKey(MessageType.SEARCHIND_RES, true), MessageType.SEARCHIND_RES);
		keyByType.put(MessageType.SEARCHIND_RES, buildKey(MessageType.SEARCHIND_RES, false));
		
		typeByKey.put(buildKey(MessageType.SEARCHEND_REQ, true), MessageType.SEARCHEND_REQ);
		keyByType.put(MessageType.SEARCHEND_REQ, buildKey(MessageType.SEARCHEND_REQ, false));
		
		typeByKey.put(buildKey(MessageType.SEARCHEND_RES, true), MessageType.SEARCHEND_RES);
		keyByType.put(MessageType.SEARCHEND_RES, buildKey(MessageType.SEARCHEND_RES, false));
		
		typeByKey.put(buildKey(MessageType.CONN_REQUEST2_INCOME, true), MessageType.CONN_REQUEST2_INCOME);
		keyByType.put(MessageType.CONN_REQUEST2_INCOME, buildKey(MessageType.CONN_REQUEST2_INCOME, false));

		typeByKey.put(buildKey(MessageType.CONN_RESPONS2_INCOME, true), MessageType.CONN_RESPONS2_INCOME);
		keyByType.put(MessageType.CONN_RESPONS2_INCOME, buildKey(MessageType.CONN_RESPONS2_INCOME, false));

		typeByKey.put(buildKey(MessageType.BOOKMARK_REQ, true), MessageType.BOOKMARK_REQ);
		keyByType.put(MessageType.BOOKMARK_REQ, buildKey(MessageType.BOOKMARK_REQ, false));
		
		typeByKey.put(buildKey(MessageType.BOOKMARK_RES, true), MessageType.BOOKMARK_RES);
		keyByType.put(MessageType.BOOKMARK_RES, buildKey(MessageType.BOOKMARK_RES, false));
	}
	/**
	 * Each label is exactly 20 characters and is followed by a colon in the header. The offsets
	 * computed below depend on these lengths, so renaming a label would shift every field.
	 */
	static final String MESSAGE_HEAD_IDNTFR = "MESSAGE_HEAD_IDNTFR_";
	static final String MESSAGE_HEAD_SIZE = "MESSAGE_HEAD_SIZE___";
	static final String CONTENT_AREA_SIZE = "CONTENT_AREA_SIZE___";
	/**
	 * Width of each digit field. It must equal HEADER_BLANK's length, because parsing uses both
	 * values for the same slice.
	 */
	static final int WHOLE_KEY_LEN = 20;
	static final String HEADER_BLANK = "00000000000000000000";
	static final int MTYPE_LEN = 20;
	/**
	 * The frame ends with a colon followed by this label, 21 characters in all. The colon-prefixed
	 * constant is a plain literal compared with equals, not used as a pattern.
	 */
	static final String MESSAGE_DATA_TERM = "MESSAGE_DATA_TERM___";
	static final String MESSAGE_DATA_TERM_WITH_COLON_REGEX = ":" + MESSAGE_DATA_TERM;
	
	/**
	 * Five 20-character parts, each with a colon, give 105. The JSON length digits sit at 42 to
	 * 61, the content length digits at 84 to 103, and the type key starts at 105.
	 */
	static final int headerLength = (MESSAGE_HEAD_IDNTFR + ":" + MESSAGE_HEAD_SIZE + ":" + HEADER_BLANK + ":" + CONTENT_AREA_SIZE + ":" + HEADER_BLANK + ":").length();
	// header including the message type key and its colon
	static final int fullHeaderLength = headerLength + MTYPE_LEN + 1;
	/**
	 * These three are the 21-character label-plus-colon strings that the header checks search for.
	 */
	static final String MESSAGE_HEAD_IDNTFR_REGEX = MESSAGE_HEAD_IDNTFR + ":";
	static final String MESSAGE_HEAD_SIZE_REGEX = MESSAGE_HEAD_SIZE + ":";
	static final String MESSAGE_CONTENTS_REGEX = CONTENT_AREA_SIZE + ":";
	/**
	 * Matches exactly 20 digits followed by a colon, applied to the 21-character slices that hold
	 * a size field and its separator.
	 */
	static final String MESSAGE_ATTRS_REGEX = "^[0-9]{" + WHOLE_KEY_LEN + "}:$";

	
	/**
	 * Set to 10240 in the constructor. The class itself only exposes the value through
	 * getBufferSize.
	 */
	int bufferSize;
	
	/**
	 * Many types share EmptyEntry, and each put overwrites the last one, so this map keeps only
	 * one type per class. classByType is the direction that stays one-to-one, which is why
	 * parseMessage looks up the class by type.
	 */
	static HashMap<Class<?>, MessageType> typeByClass = new HashMap<Class<?>, MessageType>();
	static HashMap<MessageType, Class<?>> classByType = new HashMap<MessageType, Class<?>>();
	/**
	 * Holds the file size and transferred size behind the getters and setters below. It is created
	 * in the constructor.
	 */
	Range stats;
	
	/**
	 * Returns null for a type that has no registered class.
	 */
	protected Class<?> getEntryClass(MessageType type) {
		return classByType.get(type);
	}
	
	/**
	 * Gives the bare 20-character key, without a colon, or null when the type is unregistered.
	 */
	protected String getKey(MessageType type) {
		return keyByType.containsKey(type) ? keyByType.get(type) : null;
	}
	
	/**
	 * Right-pads the enum name with underscores to MTYPE_LEN. A name longer than 20 gets no
	 * padding, so its key would not fit the fixed 20-character header slot. With hasTail, the key
	 * becomes the 21-character form stored in typeByKey.
	 */
	public static String buildKey(MessageType type, boolean hasTail) {
		String tmpType = type.toString();
		int blankLen = MTYPE_LEN - tmpType.length();
		StringBuilder bld = new StringBuilder();
		bld.append(tmpType);
		for(int i = 0;i < blankLen; i++ )
			bld.append("_");
		
		return hasTail ? (bld.toString() + ":") : bld.toString();
	}
	
	/**
	 * Reads through to the Range object; the values are only as current as the last setter calls.
	 */
	public long getFileSize() {
		return stats.fileSize;
	}
	
	public void setFileSize(int fileSize) {
		stats.fileSize = fileSize;
	}
	public long getTransferredSize() {
		return stats.transferredSize;
	}
	
	public void setTransferredSize(long transferredSize) {
		stats.transferredSize = transferredSize;
	}
	
	/**
	 * Picks the Pictures/passnow directory for content bodies and the plain passnow directory
	 * otherwise. It creates the directory if needed, then opens cache_contents there. Directory
	 * creation and permission failures are only logged, so a missing directory shows up as the
	 * FileNotFoundException from the final open.
	 */
	protected FileOutputStream openCacheStream(boolean append, boolean isContentsBody) throws FileNotFoundException {
		File dir = new File(
				(new StringBuilder())
				.append(Environment.getExternalStorageDirectory())
				.append(isContentsBody ? "/Pictures/passnow" : "/passnow")
				.toString());
		try {
			if(!dir.exists()) {
				// mkdirs creates any missing parent directories as well. A false result is logged
				// and execution continues.
				boolean ret = dir.mkdirs();
				if( !ret ) {
					DebugLog.logErrorMessage("createTempFileStream() mkdirs failed.");
				}
				// Passing false as ownerOnly grants read, write and execute to all users, not only
				// the owner.
				dir.setReadable(true, false);
				ret = dir.setWritable(true, false);
				if( !ret ) {
					DebugLog.logErrorMessage("createTempFileStream() setWritable() failed.");
				}
				dir.setExecutable(true, false);
			}
		}catch( SecurityException e ) {
			e.printStackTrace();
		}

		String tmpfilePath = dir.getAbsolutePath() + "/" + TMPFILE_FILENAME;
		File tmpfile = new File(tmpfilePath);
		// When not appending, any existing file is removed before the stream is opened. Appending
		// keeps the earlier bytes and writes after them.
		if( !append && tmpfile.exists() ) {
			DebugLog.logDebug("createTempFileStream() delte file");
			boolean retFlag = tmpfile.delete();
			if( !retFlag ){
				DebugLog.logErrorMessage("createTempFileStream() delete file failed.");
			}
		}
	
		return new FileOutputStream(tmpfile, append);	
	}
	
	/**
	 * Fills the static class tables with the same types as the static key tables, so every type
	 * that isValidMessage accepts has an entry class. Then it sets the per-instance Gson, buffer
	 * size and stats.
	 */
	protected MessageCodec(Context context) {
		typeByClass.put(CommStartMessage.class, MessageType.CONN_COMM_START);
		classByType.put(MessageType.CONN_COMM_START, CommStartMessage.class);
		
		// EmptyEntry stands for every type with no JSON fields. parseMessage builds it directly
		// with the type instead of asking Gson.
		typeByClass.put(EmptyEntry.class, MessageType.CONN_RESPONSE_PHONE);
		classByType.put(MessageType.CONN_RESPONSE_PHONE, EmptyEntry.class);

		typeByClass.put(PhoneRequestMessage.class, MessageType.CONN_REQUEST_PHONE);
		classByType.put(MessageType.CONN_REQUEST_PHONE, PhoneRequestMessage.class);
		
		typeByClass.put(EmptyEntry.class, MessageType.CONN_RESPONSE_INCOME);
		classByType.put(MessageType.CONN_RESPONSE_INCOME, EmptyEntry.class);
		
		typeByClass.put(IncomeRequestMessage.class, MessageType.CONN_REQUEST_INCOME);
		classByType.put(MessageType.CONN_REQUEST_INCOME, IncomeRequestMessage.class);
		
		typeByClass.put(CommRequestMessage.class, MessageType.CONN_COMM_REQUEST);
		classByType.put(MessageType.CONN_COMM_REQUEST, CommRequestMessage.class);
		
		typeByClass.put(CommResponseMessage.class, MessageType.CONN_COMM_RESPONSE);
		classByType.put(MessageType.CONN_COMM_RESPONSE, CommResponseMessage.class);
		
		typeByClass.put(CommSendInfoMessage.class, MessageType.CONN_COMM_SENDINFO);
		classByType.put(MessageType.CONN_COMM_SENDINFO, CommSendInfoMessage.class);
		
		typeByClass.put(CommOkMessage.class, MessageType.CONN_COMM_OK);
		classByType.put(MessageType.CONN_COMM_OK, CommOkMessage.class);
		
		typeByClass.put(CommNgMessage.class, MessageType.CONN_COMM_NG);
		classByType.put(MessageType.CONN_COMM_NG, CommNgMessage.class);
		
		typeByClass.put(SendCommSendInfoEntry.class, MessageType.SEND_COMM_SENDINFO);
		classByType.put(MessageType.SEND_COMM_SENDINFO, SendCommSendInfoEntry.class);
		
		typeByClass.put(SendCommOkEntry.class, MessageType.SEND_COMM_OK);
		classByType.put(MessageType.SEND_COMM_OK, SendCommOkEntry.class);
		
		typeByClass.put(NotifyRequestMessage.class, MessageType.CONN_REQUEST_NOTIFY);
		classByType.put(MessageType.CONN_REQUEST_NOTIFY, NotifyRequestMessage.class);
		
		typeByClass.put(NotifyResponseMessage.class, MessageType.CONN_RESPONSE_NOTIFY);
		classByType.put(MessageType.CONN_RESPONSE_NOTIFY, NotifyResponseMessage.class);
		
		typeByClass.put(ActivityRequestMessage.class, MessageType.CONN_REQUEST_ACTVIEW);
		classByType.put(MessageType.CONN_REQUEST_ACTVIEW, ActivityRequestMessage.class);
		
		typeByClass.put(ActivityResponseMessage.class, MessageType.CONN_RESPONS_ACTVIEW);
		classByType.put(MessageType.CONN_RESPONS_ACTVIEW, ActivityResponseMessage.class);
		
		typeByClass.put(CommWfStartMessage.class, MessageType.CONN_COMM_WF_START);
		classByType.put(MessageType.CONN_COMM_WF_START, CommWfStartMessage.class);
		
		typeByClass.put(CommConflictBothMessage.class, MessageType.CONN_CONFLICT_BOTH);
		classByType.put(MessageType.CONN_CONFLICT_BOTH, CommConflictBothMessage.class);
		
		typeByClass.put(CommConflictConnMessage.class, MessageType.CONN_CONFLICT_CONN);
		classByType.put(MessageType.CONN_CONFLICT_CONN, CommConflictConnMessage.class);
		
		typeByClass.put(CommConflictResMessage.class, MessageType.CONN_CONFLICT_RES);
		classByType.put(MessageType.CONN_CONFLICT_RES, CommConflictResMessage.class);
		
		typeByClass.put(SyncPrepareOkEntry.class, MessageType.SYNC_PREPARE_OK);
		classByType.put(MessageType.SYNC_PREPARE_OK, SyncPrepareOkEntry.class);
		
		typeByClass.put(CatalogRequestEntry.class, MessageType.CATALOG_REQ);
		classByType.put(MessageType.CATALOG_REQ, CatalogRequestEntry.class);
		
		typeByClass.put(CATALOG_RESEntry.class, MessageType.CATALOG_RES);
		classByType.put(MessageType.CATALOG_RES, CATALOG_RESEntry.class);
		
		typeByClass.put(ThumbReqEntry.class, MessageType.THUMB_REQ);
		classByType.put(MessageType.THUMB_REQ, ThumbReqEntry.class);
		
		typeByClass.put(ThumbResEntry.class, MessageType.THUMB_RES);
		classByType.put(MessageType.THUMB_RES, ThumbResEntry.class);
		
		typeByClass.put(ContentMessage.class, MessageType.CONTENT_REQ);
		classByType.put(MessageType.CONTENT_REQ, ContentMessage.class);
		
		typeByClass.put(ContentResponse.class, MessageType.CONTENT_RES);
		classByType.put(MessageType.CONTENT_RES, ContentResponse.class);
		
		typeByClass.put(TetherReqEntry.class, MessageType.TETHER_REQ);
		classByType.put(MessageType.TETHER_REQ, TetherReqEntry.class);
		
		typeByClass.put(TetherResEntry.class, MessageType.TETHER_RES);
		classByType.put(MessageType.TETHER_RES, TetherResEntry.class);
		
		typeByClass.put(WifiInfoRequest.class, MessageType.WIFIINFO_REQ);
		classByType.put(MessageType.WIFIINFO_REQ, WifiInfoRequest.class);
		
		typeByClass.put(WifiInfoResponse.class, MessageType.WIFIINFO_RES);
		classByType.put(MessageType.WIFIINFO_RES, WifiInfoResponse.class);
		
		typeByClass.put(ConnectRequest.class, MessageType.CCONNECT_REQ);
		classByType.put(MessageType.CCONNECT_REQ, ConnectRequest.class);
		
		typeByClass.put(ConnectResponse.class, MessageType.CCONNECT_RES);
		classByType.put(MessageType.CCONNECT_RES, ConnectResponse.class);
		
		typeByClass.put(DeviceInfoReqEntry.class, MessageType.DEVICEINFO_REQ);
		classByType.put(MessageType.DEVICEINFO_REQ, DeviceInfoReqEntry.class);
		
		typeByClass.put(DeviceInfoResEntry.class, MessageType.DEVICEINFO_RES);
		classByType.put(MessageType.DEVICEINFO_RES, DeviceInfoResEntry.class);
		
		typeByClass.put(EmptyEntry.class, MessageType.CANCEL_REQ);
		classByType.put(MessageType.CANCEL_REQ, EmptyEntry.class);
		
		typeByClass.put(EmptyEntry.class, MessageType.CANCEL_RES);
		classByType.put(MessageType.CANCEL_RES, EmptyEntry.class);
		
		typeByClass.put(EmptyEntry.class, MessageType.DISCONNECT_REQ);
		classByType.put(MessageType.DISCONNECT_REQ, EmptyEntry.class);
		
		typeByClass.put(EmptyEntry.class, MessageType.DISCONNECT_RES);
		classByType.put(MessageType.DISCONNECT_RES, EmptyEntry.class);
		
		typeByClass.put(EmptyEntry.class, MessageType.REMOVEPAIR_REQ);
		classByType.put(MessageType.REMOVEPAIR_REQ, EmptyEntry.class);
		
		typeByClass.put(EmptyEntry.class, MessageType.REMOVEPAIR_RES);
		classByType.put(MessageType.REMOVEPAIR_RES, EmptyEntry.class);
		
		typeByClass.put(EmptyEntry.class, MessageType.WIFICCONNECT_QUIT);
		classByType.put(MessageType.WIFICCONNECT_QUIT, EmptyEntry.class);
		
		typeByClass.put(EmptyEntry.class, MessageType.WIFIQUIT_REQ);
		classByType.put(MessageType.WIFIQUIT_REQ, EmptyEntry.class);
		
		typeByClass.put(EmptyEntry.class, MessageType.WIFIQUIT_RES);
		classByType.put(MessageType.WIFIQUIT_RES, EmptyEntry.class);
		
		typeByClass.put(EmptyEntry.class, MessageType.PAIRING_COMPLETE);
		classByType.put(MessageType.PAIRING_COMPLETE, EmptyEntry.class);
		
		typeByClass.put(SendSmsReqEntry.class, MessageType.SENDSMS_REQ);
		classByType.put(MessageType.SENDSMS_REQ, SendSmsReqEntry.class);
		
		typeByClass.put(SendSmsResEntry.class, MessageType.SENDSMS_RES);
		classByType.put(MessageType.SENDSMS_RES, SendSmsResEntry.class);
		
		typeByClass.put(SearchStartReqEntry.class, MessageType.SEARCHSTART_REQ);
		classByType.put(MessageType.SEARCHSTART_REQ, SearchStartReqEntry.class);
		
		typeByClass.put(SearchStartResEntry.class, MessageType.SEARCHSTART_RES);
		classByType.put(MessageType.SEARCHSTART_RES, SearchStartResEntry.class);
		
		typeByClass.put(EmptyEntry.class, MessageType.SEARCHIND_REQ);
		classByType.put(MessageType.SEARCHIND_REQ, EmptyEntry.class);
		
		typeByClass.put(EmptyEntry.class, MessageType.SEARCHIND_RES);
		classByType.put(MessageType.SEARCHIND_RES, EmptyEntry.class);
		
		typeByClass.put(EmptyEntry.class, MessageType.SEARCHEND_REQ);
		classByType.put(MessageType.SEARCHEND_REQ, EmptyEntry.class);
		
		typeByClass.put(EmptyEntry.class, MessageType.SEARCHEND_RES);
		classByType.put(MessageType.SEARCHEND_RES, EmptyEntry.class);
		
		typeByClass.put(EmptyEntry.class, MessageType.CONN_RESPONS2_INCOME);
		classByType.put(MessageType.CONN_RESPONS2_INCOME, EmptyEntry.class);
		
		typeByClass.put(CONN_REQUEST2_INCOMEEntry.class, MessageType.CONN_REQUEST2_INCOME);
		classByType.put(MessageType.CONN_REQUEST2_INCOME, CONN_REQUEST2_INCOMEEntry.class);
		
		typeByClass.put(BOOKMARK_REQEntry.class, MessageType.BOOKMARK_REQ);
		classByType.put(MessageType.BOOKMARK_REQ, BOOKMARK_REQEntry.class);
		
		typeByClass.put(BOOKMARK_RESEntry.class, MessageType.BOOKMARK_RES);
		classByType.put(MessageType.BOOKMARK_RES, BOOKMARK_RESEntry.class);

		// The context is stored; no method shown here reads it.
		this.context = context;
		gson = new Gson();
		bufferSize = 10240;
		stats = new Range();
	}
	
	/**
	 * Returns true only when the whole block is one complete frame. The header prefix and labels,
	 * both 20-digit size fields, the registered type key, the terminator and the exact body size
	 * must all agree. Every failure is logged and gives false rather than an exception.
	 */
	public boolean isValidMessage(byte[] data) {
		boolean result = false;
		// Null and zero-length input are rejected before any slicing.
		if (data == null || data.length == 0 ) {
			DebugLog.logDebug("isValid() failed. input is null");
			return result;
		}
		// The smallest frame is the 126-byte full header plus the 21-byte footer, 147 bytes.
		// Anything shorter cannot hold a footer, so it is rejected here.
		if (data.length < fullHeaderLength + MESSAGE_DATA_TERM_WITH_COLON_REGEX.length()) {
			DebugLog.logDebug("isValid() failed. input is too short");
			return result;
		}
		try {
			// Only the first 126 bytes are decoded. If non-ASCII bytes shorten the decoded string,
			// the later substrings throw StringIndexOutOfBoundsException, which is caught below.
			String headMsg = new String(Arrays.copyOfRange(data, 0,
					fullHeaderLength), "UTF-8");

			// The identifier and size labels must open the block. The content label is only
			// checked for presence, but the digit check at offset 84 below still pins its
			// position.
			if (!headMsg.startsWith(MESSAGE_HEAD_IDNTFR_REGEX
					+ MESSAGE_HEAD_SIZE_REGEX)
					|| !headMsg.contains(MESSAGE_CONTENTS_REGEX)) {
				DebugLog.logDebug("isValid() failed. not header");
			} else {		
				// Takes characters 42 to 62: twenty digits plus the colon that must follow them.
				String jsonLenStr = headMsg.substring(MESSAGE_HEAD_IDNTFR_REGEX
						.length() + MESSAGE_HEAD_SIZE_REGEX.length(),
						MESSAGE_HEAD_IDNTFR_REGEX.length()
								+ MESSAGE_HEAD_SIZE_REGEX.length()
								+ HEADER_BLANK.length() + 1);
		
				if (!Pattern.compile(MESSAGE_ATTRS_REGEX).matcher(jsonLenStr).find()) {
					DebugLog.logDebug("isValid() failed. MessageHeader-Area is invalid");
				} else {
					// Takes characters 84 to 104, the content-length digits and their colon. The
					// start offset works out as 21 + 21 + 20 + 21 + 1 = 84.
					String contentLenStr = headMsg
							.substring(MESSAGE_HEAD_IDNTFR_REGEX.length()
									+ MESSAGE_HEAD_SIZE_REGEX.length()
									+ HEADER_BLANK.length()
									+ MESSAGE_CONTENTS_REGEX.length() + 1,
									MESSAGE_HEAD_IDNTFR_REGEX.length()
											+ MESSAGE_HEAD_SIZE_REGEX.length()
											+ HEADER_BLANK.length()
											+ 1
											+ MESSAGE_CONTENTS_REGEX.length()
											+ HEADER_BLANK.length() + 1);
					if (!Pattern.compile(MESSAGE_ATTRS_REGEX).matcher(contentLenStr)
							.find()) {
						DebugLog.logDebug("isValid() failed. Content-Area is invalid");
					} else {
						// Characters 105 to 125 are the padded type and its colon, matched against
						// the colon-tailed keys in typeByKey.
						String typeKey = headMsg.substring(headerLength, headerLength + MTYPE_LEN + 1);

						if (!isSupportedKey(typeKey)) {
							DebugLog.logDebug("isValid() failed. MessageType["
								+ typeKey + "] is not supported");
						} else {

							// Leading zeros parse normally, so "00000000000000000123" gives 123. A
							// value above Integer.MAX_VALUE throws NumberFormatException, which is
							// reported as out of range.
							int jsonLen = Integer.parseInt(jsonLenStr.substring(0,
								WHOLE_KEY_LEN));
							int contentLen = Integer.parseInt(contentLenStr.substring(
									0, WHOLE_KEY_LEN));
							// The last 21 bytes must be the colon and terminator label, so
							// trailing bytes after the terminator make the block invalid.
							String footer = new String(data, data.length
									- MESSAGE_DATA_TERM_WITH_COLON_REGEX.length(),
									MESSAGE_DATA_TERM_WITH_COLON_REGEX
											.length(), "UTF-8");
		
							if (!footer.equals(MESSAGE_DATA_TERM_WITH_COLON_REGEX)) {
								DebugLog.logDebug("isValid() failed. footer is not found");
							} else {		
								// The body between header and footer must be the JSON, one
								// separator byte and the content. For example, with a JSON length
								// of 10 and a content length of 5, the block must be 126 + 16 + 21
								// = 163 bytes.
								int data_size = data.length - fullHeaderLength - MESSAGE_DATA_TERM_WITH_COLON_REGEX.length();
								if( data_size != jsonLen + 1 + contentLen ){
									DebugLog.logDebug("isValid() realentryblocksize="
												+ data_size + " but jsonentrysize="
												+ jsonLen + " contententrysize="
												+ contentLen);
								}else {
									result = true;
								}
							}
						}
					}
				}
			}
		}catch( UnsupportedEncodingException e) {
			e.printStackTrace();
		}catch( NumberFormatException e ) {
			DebugLog.logDebug("isValid() failed. size field is out of range");
		}catch( StringIndexOutOfBoundsException e ) {
			DebugLog.logDebug("isValid() failed. header is malformed");
		}
		return result;
	}
	
	public int getBufferSize() {
		return bufferSize;
	}
	/**
	 * Returns the index where the identifier and size labels start in the text, or -1. It checks
	 * only that both size fields are well formed, not the type key or the footer, so it suits
	 * locating a header in text received so far.
	 */
	public int findHeaderIndex(String body) {
		int headerStartIndex = -1;
		if (body == null || body.isEmpty()) {
			return headerStartIndex;		
		}
		// All three labels must appear somewhere before the position check runs. Otherwise the
		// text cannot contain a header yet.
		if (!body.contains(MESSAGE_HEAD_IDNTFR_REGEX) || !body.contains(MESSAGE_HEAD_SIZE_REGEX) || !body.contains(MESSAGE_CONTENTS_REGEX)) {
			if( DebugLog.debugEnabled )
				DebugLog.logDebug("isMessageHeaderExists() not header ctpmessage=" + body);
			return headerStartIndex;
		}
		
		// The first occurrence wins. Earlier bytes before this index are treated as not belonging
		// to the frame.
		headerStartIndex = body.indexOf(MESSAGE_HEAD_IDNTFR_REGEX + MESSAGE_HEAD_SIZE_REGEX);
				
		// The header up to the type key is 105 characters. Requiring them all keeps the substrings
		// below in range.
		if (headerStartIndex + headerLength > body.length()) {
			if( DebugLog.debugEnabled )
				DebugLog.logDebug("isMessageHeaderExists() short size");
			headerStartIndex = -1;
			return headerStartIndex;
		}
		
		// The same 21-character slice as in isValidMessage (20 digits and a colon), offset by
		// headerStartIndex.
		String jsonLenStr = body.substring(headerStartIndex + MESSAGE_HEAD_IDNTFR_REGEX.length() + MESSAGE_HEAD_SIZE_REGEX.length(), 
				headerStartIndex + MESSAGE_HEAD_IDNTFR_REGEX.length() + MESSAGE_HEAD_SIZE_REGEX.length() + HEADER_BLANK.length() + 1);
		if (!Pattern.compile(MESSAGE_ATTRS_REGEX).matcher(jsonLenStr).find()) {
			DebugLog.logDebug("isMessageHeaderExists() failed. MessageHeader-Area is invalid");
			headerStartIndex = -1;
			return headerStartIndex;
		} else {
			// Content-length digits and their colon, 84 to 105 characters past the header start.
			String contentLenStr = body.substring(headerStartIndex + MESSAGE_HEAD_IDNTFR_REGEX.length() + MESSAGE_HEAD_SIZE_REGEX.length() + HEADER_BLANK.length() + MESSAGE_CONTENTS_REGEX.length() + 1, 
					headerStartIndex + MESSAGE_HEAD_IDNTFR_REGEX.length() + MESSAGE_HEAD_SIZE_REGEX.length() + HEADER_BLANK.length() + 1 + MESSAGE_CONTENTS_REGEX.length() + HEADER_BLANK.length() + 1);
			if (!Pattern.compile(MESSAGE_ATTRS_REGEX).matcher(contentLenStr).find()) {
				DebugLog.logDebug("isMessageHeaderExists() failed. Content-Area is invalid");
				headerStartIndex = -1;
				return headerStartIndex;
			}		
		}
		return headerStartIndex;
	}
	
	/**
	 * Expects a non-null string whose header starts at index 0. It returns the declared JSON
	 * length plus the declared content length, excluding the header, separator and footer. For
	 * example, sizes 10 and 5 give 15, and a too-short or non-numeric header gives -1.
	 */
	public int getTotalSize(String msgString) {
		int len = msgString.length();
		if( len >= fullHeaderLength ) {
			try {
				// The literal offsets 42 to 62 and 84 to 104 are the two digit fields from the
				// header layout. They must change together with the label constants.
				return Integer.parseInt(msgString.substring(42, 62)) + 
						Integer.parseInt(msgString.substring(84, 104));
			} catch (NumberFormatException e) {
				DebugLog.logDebug("getTotalSize() failed. size field is invalid");
			}
		}
		return -1;
	}
	
	/**
	 * Reads the bare 20-character key at offset 105 and falls back to UNKNOWN when the text is
	 * shorter than the full header or the key is unregistered.
	 */
	public MessageType getTypeOf(String msgString) {
		MessageType type = MessageType.UNKNOWN;
		int len = msgString.length();
		if( len >= fullHeaderLength ) {
			type = getTypeForKey(msgString.substring(headerLength, headerLength + MTYPE_LEN));
		}
		return type != null ? type : MessageType.UNKNOWN;
	}

	/**
	 * Takes the bare key and adds the colon that typeByKey entries carry. Unregistered keys give
	 * null.
	 */
	protected MessageType getTypeForKey(String key) {
		return typeByKey.get(key + ":");
	}

	/**
	 * Expects the colon-tailed 21-character form. A bare key is never found.
	 */
	protected boolean isSupportedKey(String key) {
		return typeByKey.containsKey(key);
	}
	
	/**
	 * Returns null unless isValidMessage accepts the block, so the offsets used below are already
	 * known to be in range. Gson parse exceptions are not caught here and reach the caller.
	 */
	public BaseProtocolMessage parseMessage(ByteArrayOutputStream outStream, byte[] blockBuffer) {
		BaseProtocolMessage block = null;
		try {
			if( isValidMessage(blockBuffer) ) {
				int jsonLen = parseJsonSize(blockBuffer);
				int contentLen = parseContentSize(blockBuffer);
				MessageType type = parseMessageType(blockBuffer);

				// The JSON starts right after the 126-byte full header and is decoded from exactly
				// the declared number of bytes.
				String jsonEntry = new String(blockBuffer, 
						fullHeaderLength, 
						jsonLen, "UTF-8");

				// Types mapped to EmptyEntry skip Gson entirely, so their JSON area may hold
				// anything of the declared length.
				if( getEntryClass(type) == EmptyEntry.class )
					block = new EmptyEntry(type);
				else
					block = (BaseProtocolMessage)gson.fromJson(jsonEntry, getEntryClass(type));

				// Only entries that report real-content support are cast to BinaryContent. Their
				// class must implement that interface, or the cast fails.
				if( block != null && block.isRealContentTransferdSupported() ) {
					BinaryContent binary = (BinaryContent)block;
					
					// The content begins one byte after the JSON, skipping the separator. With a
					// JSON length of 10 and a content length of 5, the content is bytes 137 to
					// 141. A zero content length leaves the entry's content unset.
					if( contentLen > 0) {
						byte[] contentEntry = Arrays.copyOfRange(blockBuffer, 
								fullHeaderLength + jsonLen + 1, 
								fullHeaderLength + jsonLen + 1 + contentLen);
						
						binary.setContent(contentEntry);
					}
				}
			}
		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return block;
	}
	
	
	/**
	 * Lists the cache file in the Pictures/passnow directory first and the one in plain passnow
	 * second. These mirror the two paths openCacheStream can open.
	 */
	public List<String> getCacheFilePaths() {
		List<String> list = new ArrayList<String>();
		File dir = new File(Environment.getExternalStorageDirectory()
				+ "/Pictures/passnow");
		list.add(dir.getAbsolutePath() + "/" + TMPFILE_FILENAME);

		dir = new File(Environment.getExternalStorageDirectory() + "/passnow");
		list.add(dir.getAbsolutePath() + "/" + TMPFILE_FILENAME);
		return list;
	}
	
	/**
	 * Deletes whichever of the two cache files exist. A failed delete is logged and the loop
	 * continues with the next path.
	 */
	protected void deleteCacheFiles() {
		for (String fnm : getCacheFilePaths()) {
			File f = new File(fnm);
			if (f.exists()) {
				boolean retFlag = f.delete();
				if (!retFlag) {
					DebugLog.logErrorMessage("createTempFileStream() delete file failed.");
				}
			}
		}
	}
	
	/**
	 * Decodes the 21 bytes at offset 105, the type key plus its colon. An unregistered key returns
	 * null from the map, not UNKNOWN. UNKNOWN is returned only for null data or a block too short
	 * to slice.
	 */
	protected MessageType parseMessageType(byte[] data) {

		if (data != null) {
			try {
				String mtypeStr = new String(data,
						headerLength,
						MTYPE_LEN + 1, "UTF-8");

				return typeByKey.get(mtypeStr);
			} catch (StringIndexOutOfBoundsException e) {
				// do-nothing
			} catch (ArrayIndexOutOfBoundsException e) {
				// do-nothing
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return MessageType.UNKNOWN;
	}

	/**
	 * Reads bytes 42 to 61 as the JSON length. It returns 0 on null input, a short array or
	 * non-digit text, so callers cannot tell a failure from an empty JSON area.
	 */
	int parseJsonSize(byte[] data) {
		int jsonLen = 0;
		if (data != null) {
			try {
				String lenStr = new String(
						Arrays.copyOfRange(
								data,
								// first half 
								MESSAGE_HEAD_IDNTFR_REGEX.length()
										+ MESSAGE_HEAD_SIZE_REGEX.length(),
								// last half
								MESSAGE_HEAD_IDNTFR_REGEX.length()
										+ MESSAGE_HEAD_SIZE_REGEX.length()
										+ HEADER_BLANK.length()), "UTF-8");

				jsonLen = Integer.parseInt(lenStr);
			} catch (StringIndexOutOfBoundsException e) {
				// do-nothing
			} catch (ArrayIndexOutOfBoundsException e) {
				// do-nothing
			} catch (NumberFormatException e) {
				// do-nothing
			} catch( UnsupportedEncodingException e ) {
				// do-nothing
			}
		}
		
		return jsonLen;
	}
	
	/**
	 * Reads bytes 84 to 103 as the content length. Like parseJsonSize, it gives 0 on any failure,
	 * which parseMessage treats as no content.
	 */
	int parseContentSize(byte[] data) {
		int contentLen = 0;
		if (data != null) {
			try {

				// The start offset is 21 + 21 + 20 + 1 + 21 = 84, and the end is 20 bytes later,
				// without the trailing colon.
				String lenStr = new String(
						Arrays.copyOfRange(
								data,
								MESSAGE_HEAD_IDNTFR_REGEX.length()
										+ MESSAGE_HEAD_SIZE_REGEX.length()
										+ HEADER_BLANK.length() + 1
										+ MESSAGE_CONTENTS_REGEX.length(),
								MESSAGE_HEAD_IDNTFR_REGEX.length()
										+ MESSAGE_HEAD_SIZE_REGEX.length()
										+ HEADER_BLANK.length() + 1
										+ MESSAGE_CONTENTS_REGEX.length()
										+ HEADER_BLANK.length() ), "UTF-8");

				contentLen = Integer.parseInt(lenStr);
			} catch (StringIndexOutOfBoundsException e) {
				// do-nothing
			} catch (ArrayIndexOutOfBoundsException e) {
				// do-nothing
			} catch (NumberFormatException e) {
				// do-nothing
			} catch( UnsupportedEncodingException e ) {
				// do-nothing
			}
		}
		
		return contentLen;
	}
	
	/**
	 * Decodes everything written so far as UTF-8 and optionally strips leading and trailing
	 * whitespace. UTF-8 is a charset every Java platform must support, so the null result from the
	 * catch does not occur in practice.
	 */
	String getCompletedString(ByteArrayOutputStream stm, boolean trim) {
		String ret = null;
		try	{
			ret = new String(stm.toByteArray(), "UTF-8");
			if( trim ) {
				ret = ret.trim();
			}
		}catch(UnsupportedEncodingException e) {
			DebugLog.logErrorMessage("getCompletedStringToStream() failed. String encode");
		}
		return ret;
	}
}
