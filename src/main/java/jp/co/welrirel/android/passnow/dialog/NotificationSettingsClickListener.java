/*
 * Dialog button handler for NotificationFilterFragment that opens the system screen for granting
 * notification listener access, whichever button was pressed.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

class NotificationSettingsClickListener implements DialogInterface.OnClickListener {
    final NotificationFilterFragment owner;

    NotificationSettingsClickListener(NotificationFilterFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            //通知へのアクセスを許可を求める画面を開く
            owner.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
        }
        catch (ActivityNotFoundException e) {
            // When no activity handles the action, the exception is only printed, so the press has
            // no further effect here.
            e.printStackTrace();
        }
    }

}
