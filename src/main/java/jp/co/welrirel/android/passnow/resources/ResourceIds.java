/*
 * Gives string resource ids fixed names in one holder class, with no methods and no other state.
 * Each field takes its int value from the R.string field of the same name when this class is
 * initialized. The fields follow the name groups of those resources: error texts, notification
 * texts, missed call texts, numbered notification labels, permission texts, then upper-case status
 * texts.
 */
package jp.co.welrirel.android.passnow.resources;

import jp.co.welrirel.android.passnow.R;

/**
 * String resource identifiers used outside the layouts.
 */
final public class ResourceIds {
    /**
     * Because each value is read from R.string, removing or renaming a string resource makes this
     * class fail to compile, rather than failing later where the id is used.
     */
    final public static int errorGeneric = R.string.errorGeneric;
    final public static int errorWithNumber = R.string.errorWithNumber;
    final public static int radiosOffInAirplaneMode = R.string.radiosOffInAirplaneMode;
    final public static int bluetoothOffInAirplaneMode = R.string.bluetoothOffInAirplaneMode;
    /**
     * The fields from here to missedCallTicker carry the notification, channel, default and missed
     * call prefixes of their resources. Each one is a separate id, even where two names differ
     * only by a suffix such as NoSound, Single or Multiple.
     */
    final public static int notificationListenerTitle = R.string.notificationListenerTitle;
    final public static int notificationListenerText = R.string.notificationListenerText;
    final public static int channelName = R.string.channelName;
    final public static int channelNameNoSound = R.string.channelNameNoSound;
    final public static int notificationTitle = R.string.notificationTitle;
    final public static int notificationTicker = R.string.notificationTicker;
    final public static int notificationCountText = R.string.notificationCountText;
    final public static int notificationTextFormat = R.string.notificationTextFormat;
    final public static int notificationSubTextFormat = R.string.notificationSubTextFormat;
    final public static int defaultNotificationText = R.string.defaultNotificationText;
    final public static int defaultNotificationSubText = R.string.defaultNotificationSubText;
    final public static int defaultAppName = R.string.defaultAppName;
    final public static int undisclosedNumber = R.string.undisclosedNumber;
    final public static int missedCallSingle = R.string.missedCallSingle;
    final public static int missedCallMultiple = R.string.missedCallMultiple;
    final public static int missedCallTicker = R.string.missedCallTicker;
    /**
     * The numbered label suffixes run 1 to 7, then 10, then 12 to 18. A caller that derives one of
     * these fields from a number cannot assume every value in that range has a field.
     */
    final public static int notificationLabelForId1 = R.string.notificationLabelForId1;
    final public static int notificationLabelForId2 = R.string.notificationLabelForId2;
    final public static int notificationLabelForId3 = R.string.notificationLabelForId3;
    final public static int notificationLabelForId4 = R.string.notificationLabelForId4;
    final public static int notificationLabelForId5 = R.string.notificationLabelForId5;
    final public static int notificationLabelForId6 = R.string.notificationLabelForId6;
    final public static int notificationLabelForId7 = R.string.notificationLabelForId7;
    final public static int notificationLabelForId10 = R.string.notificationLabelForId10;
    final public static int notificationLabelForId12 = R.string.notificationLabelForId12;
    final public static int notificationLabelForId13 = R.string.notificationLabelForId13;
    final public static int notificationLabelForId14 = R.string.notificationLabelForId14;
    final public static int notificationLabelForId15 = R.string.notificationLabelForId15;
    final public static int notificationLabelForId16 = R.string.notificationLabelForId16;
    final public static int notificationLabelForId17 = R.string.notificationLabelForId17;
    final public static int notificationLabelForId18 = R.string.notificationLabelForId18;
    /**
     * The permission fields split by name into three titles, five messages and four buttons. A
     * dialog built from them picks one field from each group it needs.
     */
    final public static int permission_title_request = R.string.permission_title_request;
    final public static int permission_title_settings = R.string.permission_title_settings;
    final public static int permission_title_contacts_phone = R.string.permission_title_contacts_phone;
    final public static int permission_message_storage = R.string.permission_message_storage;
    final public static int permission_message_storage_settings = R.string.permission_message_storage_settings;
    final public static int permission_message_storage_phone = R.string.permission_message_storage_phone;
    final public static int permission_message_settings = R.string.permission_message_settings;
    final public static int permission_message_contacts_phone = R.string.permission_message_contacts_phone;
    final public static int permission_button_request = R.string.permission_button_request;
    final public static int permission_button_exit = R.string.permission_button_exit;
    final public static int permission_button_settings = R.string.permission_button_settings;
    final public static int permission_button_cancel = R.string.permission_button_cancel;
    /**
     * The names from here on are upper case because each field keeps the exact name of the
     * R.string resource it copies. Renaming a field here does not rename the resource.
     */
    final public static int ACTIVITY_NOT_FOUND = R.string.ACTIVITY_NOT_FOUND;
    final public static int CONFLICT = R.string.CONFLICT;
    final public static int ERROR_DEFAULT = R.string.ERROR_DEFAULT;
    final public static int MEMORY_FULL = R.string.MEMORY_FULL;
    final public static int PAIRING_COMPLETE = R.string.PAIRING_COMPLETE;
    final public static int FILE_RECEIVED = R.string.FILE_RECEIVED;
    final public static int NOTIFY_RECEIVED = R.string.NOTIFY_RECEIVED;
    final public static int SMS_SEND_FAILED = R.string.SMS_SEND_FAILED;
    /**
     * Like the others, this field holds only an id. The text behind it is looked up from the app's
     * resources wherever the id is used.
     */
    final public static int SMS_SENT = R.string.SMS_SENT;
}
