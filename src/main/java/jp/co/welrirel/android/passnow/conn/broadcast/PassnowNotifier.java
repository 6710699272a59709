/*
 * Posts one grouped status-bar notification built from recent notify items and forwards connection
 * events to a helper notifier. updateNotifications reads up to nine items into lines, cancels the
 * current notification and calls showNotification. On API 26 and later showNotification uses a
 * Notification.Builder on the channels created here, and on older versions a
 * NotificationCompat.Builder. Both paths post under id 400, the same id cancelNotification
 * removes, so each update replaces the previous notification. Each send method passes an event
 * code to commander.onNotificationEvent.
 */
package jp.co.welrirel.android.passnow.conn.broadcast;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import java.util.ArrayList;

import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.conn.AbstractConnectionService;
import jp.co.welrirel.android.passnow.conn.ConnectionInfo;
import jp.co.welrirel.android.passnow.provider.NotifyItemDao;
import jp.co.welrirel.android.passnow.resources.ImageIds;
import jp.co.welrirel.android.passnow.resources.ResourceIds;
import jp.co.welrirel.android.passnow.util.AppContextHolder;
import jp.co.welrirel.android.passnow.util.DebugLog;

public class PassnowNotifier extends BaseTask {

    /**
     * Set only when the context is an AbstractConnectionService; showNotification reads it for the
     * call, earpiece and activity checks.
     */
    private PassnowApplication app = null;

    private NotificationManager manager;
    private Notification.Builder builder;
    private NotificationCompat.Builder compatBuilder;

    private NotificationChannel channel;
    private NotificationChannel silentChannel;

    /**
     * Pairs of app name and ticker text, in cursor order; the first pair supplies the ticker and
     * the single-line text.
     */
    private ArrayList<Pair<String, String>> lines;

    /**
     * Android vibration pattern: start at once, vibrate 200 ms, pause 100 ms, vibrate 200 ms.
     */
    private long[] vibratePattern = new long[] {
            0L, 200L, 100L, 200L
    };

    private jp.co.welrirel.android.passnow.util.PassnowNotifier commander;

    public PassnowNotifier(Context context) {
        super(context);
        lines = new ArrayList<Pair<String, String>>();

        if (context != null && context instanceof AbstractConnectionService) {
            app = (PassnowApplication) ((AbstractConnectionService) context).getApplication();
        }
        if (context != null) {
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // From API 26 the channels must exist before Notification.Builder posts on them; older
            // versions use the compat builder instead.
            if (Build.VERSION.SDK_INT >= 26) {
                createChannels();
            } else {
                compatBuilder = new NotificationCompat.Builder(context);
            }
        }

        commander = new jp.co.welrirel.android.passnow.util.PassnowNotifier(this.context);
    }

    /**
     * count is the full cursor count shown in the summary text, so it can exceed the nine lines
     * listed. lines must hold at least one entry because the first one is read unconditionally,
     * and updateNotifications calls this method only after adding one.
     */
    private void showNotification(int count) {
        if (lines == null) {
            return;
        }

        // No notification is posted when the context is an AppContextHolder.
        if (context instanceof AppContextHolder) {
            return;
        }

        String base = context.getString(ResourceIds.notificationTitle);
        String contentText = context.getString(ResourceIds.notificationCountText, count);

        String tickerText = context.getString(ResourceIds.notificationTicker, lines.get(0).first) + "\n"
                + lines.get(0).second;
        String line = lines.get(0).first + ":" + lines.get(0).second;
        // With one item, the count text is replaced by that item, so ("Mail", "Hi") gives
        // "Mail:Hi".
        if (lines.size() == 1) {
            contentText = line;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = "passnow_notification";
            // The silent channel is used when the earpiece is on and not in a call. Otherwise
            // the default channel with sound is used.
            if (app != null && !app.isInCall() && app.isEarpieceOn()) {
                channelId = "passnow_notification_nosound";
            }
            builder = new Notification.Builder(context, channelId);
            builder.setTicker(tickerText)
                    .setSmallIcon(ImageIds.notificationIcon)
                    .setAutoCancel(true)
                    .setContentTitle(base)
                    .setWhen(System.currentTimeMillis())
                    .setContentText(contentText);
            // Several items are shown as an inbox list with one "app:ticker" line each; a single
            // item clears any style.
            if (lines.size() > 1) {
                Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
                inboxStyle.setBigContentTitle(base);
                for (int i = 0; i < lines.size(); i++) {
                    String infoMessage = lines.get(i).first + ":" + lines.get(i).second;
                    inboxStyle.addLine(infoMessage);
                }
                builder.setStyle(inboxStyle);
            } else {
                builder.setStyle(null);
            }

            // The intent starts PassnowConnectionService with connectAction 1002. It is always the
            // delete intent and becomes the tap action only when the activity class is present.
            Intent intent = new Intent();
            intent.setClassName("jp.co.welrirel.android.passnow",
                    "jp.co.welrirel.android.passnow.conn.PassnowConnectionService");
            intent.putExtra("connectAction", 1002);
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);

            builder.setDeleteIntent(pendingIntent);
            if (!app.isActivityClassMissing()) {
                builder.setContentIntent(pendingIntent);
            }
            // Id 400 matches cancelNotification, so this replaces any notification already shown.
            manager.notify(400, builder.build());
        } else {
            compatBuilder = new NotificationCompat.Builder(context);
            // Without channels, sound or vibration is chosen per notification: vibration when the
            // earpiece is on and sound otherwise, with no call check on this path.
            if (app.isEarpieceOn()) {
                compatBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            } else {
                compatBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
            }
            compatBuilder.setTicker(tickerText)
                    .setSmallIcon(ImageIds.notificationIcon)
                    .setAutoCancel(true)
                    .setContentTitle(base)
                    .setWhen(System.currentTimeMillis())
                    .setVibrate(vibratePattern)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setContentText(contentText);
            if (lines.size() > 1) {
                NotificationCompat.InboxStyle inboxStyleForCompat = new NotificationCompat.InboxStyle();
                inboxStyleForCompat.setBigContentTitle(base);
                for (int i = 0; i < lines.size(); i++) {
                    String infoMessage = lines.get(i).first + ":" + lines.get(i).second;
                    inboxStyleForCompat.addLine(infoMessage);
                }
                compatBuilder.setStyle(inboxStyleForCompat);
            } else {
                compatBuilder.setStyle((NotificationCompat.Style) null);
            }

            Intent intent = new Intent();
            intent.setClassName("jp.co.welrirel.android.passnow",
                    "jp.co.welrirel.android.passnow.conn.PassnowConnectionService");
            intent.putExtra("connectAction", 1002);
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);

            compatBuilder.setDeleteIntent(pendingIntent);
            if (!app.isActivityClassMissing()) {
                compatBuilder.setContentIntent(pendingIntent);
            }
            manager.notify(400, compatBuilder.build());
        }
    }

    @TargetApi(26)
    public void createChannels() {
        // These ids must match the ones chosen in showNotification. The silent channel has low
        // importance, so it posts without sound, and it carries the vibration pattern.
        channel = new NotificationChannel("passnow_notification",
                getString(ResourceIds.channelName),
                NotificationManager.IMPORTANCE_DEFAULT);

        silentChannel = new NotificationChannel("passnow_notification_nosound",
                getString(ResourceIds.channelNameNoSound),
                NotificationManager.IMPORTANCE_LOW);

        silentChannel.setVibrationPattern(vibratePattern);

        manager.createNotificationChannel(channel);
        manager.createNotificationChannel(silentChannel);
    }

    public void updateNotifications() {
        lines.clear();
        NotifyItemDao dao = new NotifyItemDao(context);
        Cursor cursor = dao.queryRecentNotifyItems();
        if (cursor != null && cursor.moveToFirst()) {
            try {
                if (DebugLog.debugEnabled) {
                    DebugLog.logDebug("updateNotificationNotify()  notifyCnt=" + cursor.getCount());
                }
                int count = 0;
                do {
                    String appName = cursor.getString(cursor.getColumnIndex("app_name"));
                    String tickerText = cursor.getString(cursor.getColumnIndex("ticker_text"));
                    lines.add(new Pair<String, String>(appName, tickerText));
                    count += 1;
                    // count is checked after each add, so the loop stops once the ninth item is
                    // added (9 > 8), or earlier when the cursor runs out.
                    if (!cursor.moveToNext() || count > 8) {
                        break;
                    }
                } while (true);
                // The old notification is cancelled before the new one is posted. A null or empty
                // cursor leaves lines cleared but neither cancels nor posts.
                cancelNotification();
                showNotification(cursor.getCount());
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Each send method passes a fixed event code: 1000 here, 1001 for notices, 1003 for warnings
     * and 1004 for alerts, while sendAction and sendReset choose among 1002 to 1004.
     */
    public void sendConnectionState(int function) {
        commander.onNotificationEvent(1000, function);
    }

    public void sendAction(int uiStatus, int function) {
        // UI status 0 maps to 1002, status 2 to 1004, and any other status to 1003.
        switch (uiStatus) {
            case 0:
                commander.onNotificationEvent(1002, function);
                break;
            case 2:
                commander.onNotificationEvent(1004, function);
                break;
            default:
                commander.onNotificationEvent(1003, function);
                break;
        }
    }

    public void sendWarning(ConnectionInfo info, int function) {
        commander.onNotificationEvent(1003, function);
    }

    public void clearNotifications() {
        lines.clear();
        cancelNotification();
    }

    public void sendAlert(int function) {
        commander.onNotificationEvent(1004, function);
    }

    public void sendNotice(ConnectionInfo info, int function) {
        commander.onNotificationEvent(1001, function);
    }

    public void cancelNotification() {
        manager.cancel(400);
    }

    /**
     * Sends code 1002 with a fixed function value of 2; 1002 is the same code sendAction uses for
     * UI status 0.
     */
    public void sendReset() {
        commander.onNotificationEvent(1002, 2);
    }
}
