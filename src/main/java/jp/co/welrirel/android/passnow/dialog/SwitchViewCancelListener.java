/*
 * Cancel handler for a NotificationFilterFragment dialog that refreshes the owner's switch display
 * when the dialog is cancelled rather than answered.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.content.DialogInterface;

class SwitchViewCancelListener implements DialogInterface.OnCancelListener {
    final NotificationFilterFragment owner;

    SwitchViewCancelListener(NotificationFilterFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // ダイアログがキャンセルされた場合、スイッチ表示を更新する
        owner.updateSwichView();
    }

}
