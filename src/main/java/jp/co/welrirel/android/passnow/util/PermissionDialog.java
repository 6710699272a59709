/*
 * Alert dialog for the permission flow, built from a numeric type that picks a title, a message
 * and two action ids. Each action id is a string resource id, used both as the button label and as
 * the code passed to the callback. Construction also writes the negative action into the owning
 * manager's cancelAction, which DialogCancelListener reads, so a cancel behaves like the negative
 * button.
 */
package jp.co.welrirel.android.passnow.util;

import android.app.AlertDialog;
import android.content.Context;

import jp.co.welrirel.android.passnow.resources.ResourceIds;

public class PermissionDialog extends AlertDialog {
    final PermissionManager owner;
    /**
     * Read by PermissionManager.dismissDialog to decide whether granted permissions should close
     * this dialog.
     */
    int dialogType = -1;
    /**
     * Set after construction through setCallback. The listeners read it at click or cancel time,
     * so while it is null, presses and cancels do nothing.
     */
    PermissionCallback callback;

    public PermissionDialog(PermissionManager owner, Context ctx, int dialogType) {
        super(ctx);
        this.owner = owner;
        this.dialogType = dialogType;
        // Outside touches are ignored, but the back key still cancels and reaches
        // DialogCancelListener.
        setCanceledOnTouchOutside(false);

        setOnCancelListener(new DialogCancelListener(this));

        // 奇数: 権限要求の確認、偶数: 設定画面への誘導
        switch (this.dialogType) {
        // Types 1 to 4 offer exit as the negative button; types 5 and 6 use ACTION_FRAGMENT_RESULT
        // instead, so the activity is not finished.
        case 1:
            setupMessages(ctx, ResourceIds.permission_title_request, ResourceIds.permission_message_storage,
                    PermissionManager.ACTION_EXIT, PermissionManager.ACTION_REQUEST);
            break;
        case 2:
            setupMessages(ctx, ResourceIds.permission_title_settings, ResourceIds.permission_message_storage_settings,
                    PermissionManager.ACTION_EXIT, PermissionManager.ACTION_SETTINGS);
            break;
        case 3:
            setupMessages(ctx, ResourceIds.permission_title_request, ResourceIds.permission_message_storage_phone,
                    PermissionManager.ACTION_EXIT, PermissionManager.ACTION_REQUEST);
            break;
        case 4:
            setupMessages(ctx, ResourceIds.permission_title_settings, ResourceIds.permission_message_settings,
                    PermissionManager.ACTION_EXIT, PermissionManager.ACTION_SETTINGS);
            break;
        case 5:
            setupMessages(ctx, ResourceIds.permission_title_contacts_phone, ResourceIds.permission_message_contacts_phone,
                    PermissionManager.ACTION_FRAGMENT_RESULT, PermissionManager.ACTION_REQUEST);
            break;
        case 6:
            setupMessages(ctx, ResourceIds.permission_title_settings, ResourceIds.permission_message_settings,
                    PermissionManager.ACTION_FRAGMENT_RESULT, PermissionManager.ACTION_SETTINGS);
            break;
        // An unknown type leaves the dialog without text or buttons and leaves owner.cancelAction
        // unchanged.
        default:
            break;
        }
    }

    private void setupMessages(Context ctx, int titleR, int msgR, int negative, int positive) {
        String title = ctx.getString(titleR);
        String msg = ctx.getString(msgR);
        setupDialog(ctx, title, msg, negative, positive);
    }

    private void setupDialog(Context ctx, String title, String msg, int negative, int positive) {
        owner.cancelAction = negative;

        setTitle(title);
        setMessage(msg);

        // A negative id of -1 leaves out the negative button; the positive one is always added.
        if (negative != -1) {
            setButton(BUTTON_NEGATIVE, ctx.getString(negative),
                    new NegativeButtonListener(this, negative));
        }
        setButton(BUTTON_POSITIVE, ctx.getString(positive),
                new PositiveButtonListener(this, positive));
    }

    public void setCallback(PermissionCallback callback) {
        this.callback = callback;
    }

}
