/*
 * Process-wide singleton that drives runtime permission requests for one of three fixed permission
 * sets. A caller sets the activity (which clears the fragment), optionally a fragment, and the
 * requested set, then calls ensurePermissions. That call returns true when nothing is missing;
 * otherwise it shows a PermissionDialog whose actions return through PermissionActionHandler to
 * requestPermissions, startSettingsActivity or the fragment. SharedPreferences records whether
 * each set was requested before. That flag and the rationale answers decide between a request
 * dialog and a settings dialog. Sets are told apart by reference, not by contents.
 */
package jp.co.welrirel.android.passnow.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;

import jp.co.welrirel.android.passnow.resources.ResourceIds;

public class PermissionManager {
    /**
     * Each action id is a string resource id, so one number both labels the button and identifies
     * the action in PermissionActionHandler.
     */
    public static final int ACTION_REQUEST = ResourceIds.permission_button_request;
    public static final int ACTION_EXIT = ResourceIds.permission_button_exit;
    public static final int ACTION_SETTINGS = ResourceIds.permission_button_settings;
    public static final int ACTION_FRAGMENT_RESULT = ResourceIds.permission_button_cancel;
    public static final String[] STORAGE_PERMISSIONS = {"android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE"};
    public static final String[] STORAGE_PHONE_PERMISSIONS = {"android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_CONTACTS",
        "android.permission.READ_PHONE_STATE"};
    public static final String[] CONTACTS_PHONE_PERMISSIONS = {"android.permission.READ_CONTACTS",
        "android.permission.READ_PHONE_STATE"};

    private static PermissionManager instance = new PermissionManager();
    /**
     * The last dialog shown; dismissDialog and isDialogShowing look only at this one.
     */
    PermissionDialog dialog;
    Fragment fragment;
    Activity activity;
    int cancelAction;
    /**
     * Must be one of the three arrays above, by identity. A copy with the same contents matches no
     * == test, so it uses the TARGET2 key and gets no dialog from ensurePermissions.
     */
    public String[] requestedPermissions = null;

    private PermissionManager() {
    }

    public static PermissionManager getInstance() {
        return instance;
    }

    private void showDefaultDialog(final int dialogId) {
        showDialog(dialogId, new PermissionActionHandler(this));
    }

    public static boolean hasPermission(Context ctx, String permission) {
        return (android.support.v4.content.ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * True when nothing is missing or this set was never requested. Otherwise it is false as soon
     * as one missing permission gets no rationale from the activity. For example, missing
     * READ_CONTACTS (rationale true) and READ_PHONE_STATE (rationale false) gives false, which
     * steers ensurePermissions to a settings dialog.
     */
    private boolean shouldShowRationale(boolean seen) {
        boolean show = true;
        String[] permissions = getMissingPermissions();
        if ((permissions != null) && !isFirstRequest()) {
            boolean noRationale = true;
            for (String permission : permissions) {
                noRationale = !activity.shouldShowRequestPermissionRationale(permission);
                if (noRationale) {
                    show = false;
                    break;
                }
            }
        }
        return show;
    }

    /**
     * Returns the negative button's action id set by PermissionDialog.setupDialog; a cancel
     * triggers the same action.
     */
    final int getCancelAction() {
        return cancelAction;
    }

    final void requestPermissions() {
        String[] perms = getMissingPermissions();
        // With nothing missing there is nothing to request.
        if (perms == null) return;

        // The storage-only set is requested directly even without a rationale; other sets fall
        // back to dialog type 4 when no rationale is given.
        boolean isStorageSet = requestedPermissions == PermissionManager.STORAGE_PERMISSIONS;
        if (fragment != null) {
            // The flag is stored before the request, so the next isFirstRequest reads false;
            // request code 0 is used in both branches.
            markRequested();
            fragment.requestPermissions(perms, 0);
        } else if (isStorageSet || shouldShowRationale(false)) {
            markRequested();
            activity.requestPermissions(perms, 0);
        } else {
            showDefaultDialog(4);
        }
    }

    public void showDialog(int dialogType, PermissionCallback callback) {
        // The activity is the dialog's context, so setActivity must run first. The new dialog
        // replaces the field without dismissing the previous one.
        dialog = new PermissionDialog(this, activity, dialogType);
        dialog.setCallback(callback);
        dialog.show();
    }

    public void setActivity(Activity activity) {
        // Clears any fragment, so setFragment must follow setActivity, not precede it.
        this.activity = activity;
        this.fragment = null;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void startSettingsActivity(String action) {
        Intent intent = new Intent(action);
        try {
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The package: URI points the settings screen at this app. The result returns with
            // code 999 to the fragment when one is set, otherwise to the activity.
            Uri uri = Uri.parse("package:" + activity.getPackageName());
            intent.setData(uri);

            if (fragment != null) {
                fragment.startActivityForResult(intent, 999);
            } else {
                activity.startActivityForResult(intent,
                        999);
            }
        } catch (ActivityNotFoundException ex) {
            // A missing settings screen is only printed.
            ex.printStackTrace();
        }
    }

    public void setRequestedPermissions(String[] perms) {
        requestedPermissions = perms;
    }

    public boolean hasMissingRequestedPermissions(Context ctx) {
        return hasMissingPermissions(ctx, requestedPermissions);
    }

    /**
     * True as soon as one permission is not granted, false when all are; a null context counts as
     * missing, and an empty array as nothing missing.
     */
    public boolean hasMissingPermissions(Context ctx, String[] permissions) {
        boolean result = true;
        if (ctx != null) {
            result = false;
            for (int i = 0; i < permissions.length; ++i) {
                result = !hasPermission(ctx, permissions[i]);
                if (result) {
                    break;
                }
            }
        }
        return result;
    }

    public boolean isCurrentPermissionSet(String[] permSet) {
        return (requestedPermissions == permSet);
    }

    /**
     * Returns the not-granted entries of requestedPermissions in order, or null rather than an
     * empty array when all are granted. For example, STORAGE_PERMISSIONS with READ granted and
     * WRITE denied gives [WRITE_EXTERNAL_STORAGE].
     */
    public String[] getMissingPermissions() {
        String[] result = null;
        ArrayList<String> missing = new ArrayList<String>();

        for (int i = 0; i < requestedPermissions.length; ++i) {
            if (!hasPermission(activity, requestedPermissions[i])) {
                missing.add(requestedPermissions[i]);
            }
        }
        if (!missing.isEmpty()) {
            result = missing.toArray(new String[0]);
        }
        return result;
    }

    public boolean isFirstRequest() {
        // TARGET1 for storage, TARGET3 for contacts and phone, and TARGET2 for storage and phone
        // or any other array; markRequested uses the same mapping, so the two must stay in step.
        final String key = (requestedPermissions == PermissionManager.STORAGE_PERMISSIONS) ?
                "TARGET1" : (requestedPermissions == PermissionManager.CONTACTS_PHONE_PERMISSIONS) ?
                "TARGET3" : "TARGET2";
        SharedPreferences pref = activity.getSharedPreferences(
                "permission_contorller", Context.MODE_PRIVATE);
        boolean requested = pref.getBoolean(key, false);
        return !requested;
    }

    public void markRequested() {
        final String key = (requestedPermissions == PermissionManager.STORAGE_PERMISSIONS) ?
                "TARGET1" : (requestedPermissions == PermissionManager.CONTACTS_PHONE_PERMISSIONS) ?
                "TARGET3" : "TARGET2";
        SharedPreferences pref = activity.getSharedPreferences(
                "permission_contorller", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, true);
        editor.apply();
    }

    /**
     * Returns true only when no requested permission is missing; otherwise it shows a dialog and
     * returns false, and the outcome arrives later through the permission or settings result. A
     * rationale or a first request picks type 1, 3 or 5; otherwise type 2, 4 or 6 follows.
     */
    public boolean ensurePermissions() {
        boolean result = false;
        if (hasMissingRequestedPermissions(activity)) {
            if (shouldShowRationale(false)) {
                if (requestedPermissions == PermissionManager.STORAGE_PERMISSIONS) {
                    showDefaultDialog(1);
                } else if (requestedPermissions == PermissionManager.STORAGE_PHONE_PERMISSIONS) {
                    showDefaultDialog(3);
                } else if (requestedPermissions == PermissionManager.CONTACTS_PHONE_PERMISSIONS) {
                    showDefaultDialog(5);
                }
            } else if (requestedPermissions == PermissionManager.STORAGE_PERMISSIONS) {
                showDefaultDialog(2);
            } else if (requestedPermissions == PermissionManager.STORAGE_PHONE_PERMISSIONS) {
                showDefaultDialog(4);
            } else if (requestedPermissions == PermissionManager.CONTACTS_PHONE_PERMISSIONS) {
                showDefaultDialog(6);
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Closes the dialog only if it is showing, is type 1 to 4, and the set for that type is now
     * fully granted; types 5 and 6 are left alone. Returns whether it dismissed.
     */
    public boolean dismissDialog() {
        boolean result = false;

        if (dialog != null) {
            boolean dismiss = false;
            if (dialog.isShowing()) {
                switch (dialog.dialogType) {
                case 1:
                case 2:
                    dismiss = !hasMissingPermissions(activity, PermissionManager.STORAGE_PERMISSIONS);
                    break;
                case 3:
                case 4:
                    dismiss = !hasMissingPermissions(activity, PermissionManager.STORAGE_PHONE_PERMISSIONS);
                    break;
                default:
                    break;
                }
            }
            if (dismiss) {
                dialog.dismiss();
                result = true;
            }
        }
        return result;
    }

    public boolean isDialogShowing() {
        return (dialog != null) ? dialog.isShowing() : false;
    }

}
