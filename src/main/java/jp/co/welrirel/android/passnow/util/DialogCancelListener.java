/*
 * Turns a cancel of a PermissionDialog into the same callback that a press of its negative button
 * gives.
 */
package jp.co.welrirel.android.passnow.util;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {
    final PermissionDialog dialog;

    DialogCancelListener(PermissionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (this.dialog.callback != null) {
            // cancelAction is stored on the shared manager, so it holds the negative action of
            // whichever dialog was set up most recently.
            this.dialog.callback.onAction(this.dialog.owner.getCancelAction());
        }
    }
}
