/*
 * Forwards a press of a PermissionDialog's negative button to its callback with the action id
 * fixed at construction; without a callback nothing happens.
 */
package jp.co.welrirel.android.passnow.util;

import android.content.DialogInterface;

class NegativeButtonListener implements DialogInterface.OnClickListener {
    final PermissionDialog dialog;
    private final int buttonAction;

    NegativeButtonListener(PermissionDialog dialog, int buttonAction) {
        this.dialog = dialog;
        this.buttonAction = buttonAction;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.dialog.callback != null) {
            this.dialog.callback.onAction(buttonAction);
        }
    }
}
