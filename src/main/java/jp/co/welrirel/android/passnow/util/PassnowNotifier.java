/*
 * Builds the text and sub-text for the app's numbered notifications from string resources, and
 * cancels notification id 1000. Each instance passes its Context to BaseTask. When that Context is
 * not null, the instance also gets the system NotificationManager and a NotificationCompat
 * builder. Text and sub-text follow one pattern: a label resource for each id is inserted into a
 * shared format resource, and ids with no label get a default resource. The static cancel method
 * needs no instance and looks up the manager itself.
 */
package jp.co.welrirel.android.passnow.util;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import jp.co.welrirel.android.passnow.conn.broadcast.BaseTask;
import jp.co.welrirel.android.passnow.resources.ResourceIds;

public class PassnowNotifier extends BaseTask {

  public PassnowNotifier(Context aContext) {
    super(aContext);
    // With a null context the base class still receives it, but both fields stay null.
    if (aContext != null) {
      notificationManager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
      compatBuilder = new NotificationCompat.Builder(aContext);

    }

  }
  /**
   * Although declared after the constructor, these fields have no initializer, so the values
   * assigned in the constructor are kept.
   */
  private NotificationManager notificationManager;
  private NotificationCompat.Builder compatBuilder;


  public void onNotificationEvent(int notificationId, int result) {
    if (DebugLog.debugEnabled) {
      // The outer debugEnabled test skips building the message string on non-"eng" builds. Only
      // the id is logged.
      DebugLog.logDebug("execute() " + "notificationId=" + notificationId);
    }
  }

  String getNotificationText(int notificationId) {
    String text;
    String messageString;
    // Ids 1 to 7, 10 and 12 to 18 each have their own label. 8, 9, 11 and every other value fall
    // to the default text. For id 3, the label resource for id 3 is fetched and passed as the
    // single argument to the shared text format.
    switch (notificationId) {
      case 1:
        messageString = getString(ResourceIds.notificationLabelForId1);
        text = formatString(ResourceIds.notificationTextFormat, new Object[]{messageString});
        break;
      case 2:
        messageString = getString(ResourceIds.notificationLabelForId2);
        text = formatString(ResourceIds.notificationTextFormat, new Object[]{messageString});
        break;
      case 3:
        messageString = getString(ResourceIds.notificationLabelForId3);
        text = formatString(ResourceIds.notificationTextFormat, new Object[]{messageString});
        break;
      case 4:
        messageString = getString(ResourceIds.notificationLabelForId4);
        text = formatString(ResourceIds.notificationTextFormat, new Object[]{messageString});
        break;
      case 5:
        messageString = getString(ResourceIds.notificationLabelForId5);
        text = formatString(ResourceIds.notificationTextFormat, new Object[]{messageString});
        break;

      case 6:
        messageString = getString(ResourceIds.notificationLabelForId6);
        text = formatString(ResourceIds.notificationTextFormat, new Object[]{messageString});
        break;
      case 7:
        messageString = getString(ResourceIds.notificationLabelForId7);
        text = formatString(ResourceIds.notificationTextFormat, new Object[]{messageString});
        break;
      case 10:
        messageString = getString(ResourceIds.notificationLabelForId10);
        text = formatString(ResourceIds.notificationTextFormat, new Object[]{messageString});
        break;
      case 12:
        messageString = getString(ResourceIds.notificationLabelForId12);
        text = formatString(ResourceIds.notificationTextFormat, new Object[]{messageString});
        break;
      case 13:
        messageString = getString(ResourceIds.notificationLabelForId13);
        text = formatString(ResourceIds.notificationTextFormat, new Object[]{messageString});
        break;
      case 14:
        messageString = getString(ResourceIds.notificationLabelForId14);
        text = formatString(ResourceIds.notificationTextFormat, new Object[]{messageString});
        break;
      case 15:
        messageString = getString(ResourceIds.notificationLabelForId15);
        text = formatString(ResourceIds.notificationTextFormat, new Object[]{messageString});
        break;

      case 16:
        messageString = getString(ResourceIds.notificationLabelForId16);
        text = formatString(ResourceIds.notificationTextFormat, new Object[]{messageString});
        break;
      case 17:
        messageString = getString(ResourceIds.notificationLabelForId17);
        text = formatString(ResourceIds.notificationTextFormat, new Object[]{messageString});
        break;
      case 18:
        messageString = getString(ResourceIds.notificationLabelForId18);
        text = formatString(ResourceIds.notificationTextFormat, new Object[]{messageString});
        break;
      default:
        // The default text is used as it is, with no format applied.
        text = getString(ResourceIds.defaultNotificationText);
        break;
    }
    return text;
  }

  String getNotificationSubText(int notificationId) {
    String text;
    String messageString;
    // Covers exactly the same ids and labels as getNotificationText but fills the sub-text format
    // resource. Keeping the two switches in step keeps text and sub-text consistent for every id.
    switch (notificationId) {
      case 1:
        messageString = getString(ResourceIds.notificationLabelForId1);
        text = formatString(ResourceIds.notificationSubTextFormat, new Object[]{messageString});
        break;
      case 2:
        messageString = getString(ResourceIds.notificationLabelForId2);
        text = formatString(ResourceIds.notificationSubTextFormat, new Object[]{messageString});
        break;
      case 3:
        messageString = getString(ResourceIds.notificationLabelForId3);
        text = formatString(ResourceIds.notificationSubTextFormat, new Object[]{messageString});
        break;
      case 4:
        messageString = getString(ResourceIds.notificationLabelForId4);
        text = formatString(ResourceIds.notificationSubTextFormat, new Object[]{messageString});
        break;
      case 5:
        messageString = getString(ResourceIds.notificationLabelForId5);
        text = formatString(ResourceIds.notificationSubTextFormat, new Object[]{messageString});
        break;

      case 6:
        messageString = getString(ResourceIds.notificationLabelForId6);
        text = formatString(ResourceIds.notificationSubTextFormat, new Object[]{messageString});
        break;
      case 7:
        messageString = getString(ResourceIds.notificationLabelForId7);
        text = formatString(ResourceIds.notificationSubTextFormat, new Object[]{messageString});
        break;
      case 10:
        messageString = getString(ResourceIds.notificationLabelForId10);
        text = formatString(ResourceIds.notificationSubTextFormat, new Object[]{messageString});
        break;
      case 12:
        messageString = getString(ResourceIds.notificationLabelForId12);
        text = formatString(ResourceIds.notificationSubTextFormat, new Object[]{messageString});
        break;
      case 13:
        messageString = getString(ResourceIds.notificationLabelForId13);
        text = formatString(ResourceIds.notificationSubTextFormat, new Object[]{messageString});
        break;
      case 14:
        messageString = getString(ResourceIds.notificationLabelForId14);
        text = formatString(ResourceIds.notificationSubTextFormat, new Object[]{messageString});
        break;
      case 15:
        messageString = getString(ResourceIds.notificationLabelForId15);
        text = formatString(ResourceIds.notificationSubTextFormat, new Object[]{messageString});
        break;

      case 16:
        messageString = getString(ResourceIds.notificationLabelForId16);
        text = formatString(ResourceIds.notificationSubTextFormat, new Object[]{messageString});
        break;
      case 17:
        messageString = getString(ResourceIds.notificationLabelForId17);
        text = formatString(ResourceIds.notificationSubTextFormat, new Object[]{messageString});
        break;
      case 18:
        messageString = getString(ResourceIds.notificationLabelForId18);
        text = formatString(ResourceIds.notificationSubTextFormat, new Object[]{messageString});
        break;
      default:
        text = getString(ResourceIds.defaultNotificationSubText);
        break;
    }
    return text;
  }

  public static void cancelNotification(Context aContext) {
    // aContext must not be null, because getSystemService is called on it directly.
    NotificationManager notificationManager = (NotificationManager) aContext
            .getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager != null) {
      // Only notification id 1000 is cancelled. Other ids are left in place.
      notificationManager.cancel(1000);
    }
  }

}
