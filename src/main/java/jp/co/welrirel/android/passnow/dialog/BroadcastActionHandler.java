/*
 * Reacts to session broadcasts for a contents-list fragment, choosing a branch by intent action
 * and reading or changing that fragment's fields directly. A disconnect closes open dialogs and
 * then either returns to the top screen or shows a disconnect dialog. A removed pairing returns to
 * the summary screen. Thumbnail results update one grid item. File-transfer and content results
 * drive a multi-item save: bytes are added up in the owner's mSavingAddSize, and each finished
 * item leads to a request for the next checked grid position. A resolved cancel replays one stored
 * content request.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.content.Intent;
import android.util.SparseBooleanArray;

import jp.co.welrirel.android.passnow.model.ContentItem;
import jp.co.welrirel.android.passnow.receiver.IntentListener;
import jp.co.welrirel.android.passnow.util.AppLog;
import jp.co.welrirel.android.passnow.util.ThumbnailGrid;

class BroadcastActionHandler implements IntentListener {
    /**
     * Every branch reads and writes the fragment's package-visible fields and views directly, so
     * the handler relies on the fragment's adapter, grid and connection worker being set up.
     */
    final ContentsListFragment owner;

    BroadcastActionHandler(ContentsListFragment owner) {
        this.owner = owner;
    }

    @Override
    public void handleIntent(Intent intent) {
        String action = intent.getAction();
        AppLog.warn(ContentsListFragment.CURRENT_CLASS_TAG + "onReceive() action=" + action);

        // The alert and progress dialogs are closed and the click flag is cleared before choosing
        // where to go. When mIsRequestDisconnect is set, the loading dialog is closed too and the
        // fragment goes back to the top screen; otherwise a disconnect dialog is shown.
        if (action.equals("jp.co.welrirel.android.passnow.ACTION_DISCONNECT_SESSION")) {
            owner.stopCommonDialogFragment(CommonAlertDialogFragment.class.getSimpleName());
            owner.setClickFlg(false);
            owner.stopCommonDialogFragment(CommonProgressDialogFragment.class.getSimpleName());

            if (owner.mIsRequestDisconnect) {
                owner.stopCommonDialogFragment(CommonLoadingDialogFragment.class.getSimpleName());
                owner.backTopFragment();
            } else {
                owner.startDisconnectCommonDialogFragment();
            }
        } else if (action.equals("jp.co.welrirel.android.passnow.ACTION_REMOVE_PAIR_SETTING")) {
            owner.stopCommonDialogFragment(CommonAlertDialogFragment.class.getSimpleName());
            owner.backSummaryFragment();
        } else if (action.equals("jp.co.welrirel.android.passnow.ACTION_THUMBNAIL")) {
            // Only a result extra of 0 is handled; a missing extra defaults to -1 and is ignored.
            // The command id arrives as a long and is narrowed to int to serve as the adapter
            // position of the item.
            if (intent.getIntExtra("jp.co.welrirel.android.passnow.ACTION_THUMBNAIL.result", -1) == 0) {
                int commandId = (int)intent.getLongExtra("jp.co.welrirel.android.passnow.ACTION_THUMBNAIL.command_id", -1);
                long thumbnailId = intent.getLongExtra("jp.co.welrirel.android.passnow.ACTION_THUMBNAIL.thumbnail_id", -1);
                ContentItem item = (ContentItem)owner.mAdapter.getItem(commandId);

                // The id is set only while the item's current id is 0, so once an item holds a
                // nonzero id, later results leave it unchanged. invalidateViews redraws the
                // visible cells so they show the new value.
                if (item.getThumbnailId() == 0) {
                    item.setThumbnailId(thumbnailId);
                    owner.mGridView.invalidateViews();
                }
            }
        } else if (action.equals("android.intent.action.passnow.transfer.file")) {
            // Progress updates are dropped unless the progress dialog is present.
            boolean isProgress = owner.hasFragment(CommonProgressDialogFragment.class.getSimpleName());

            AppLog.warn(ContentsListFragment.CURRENT_CLASS_TAG + "find fragment =" + isProgress);

            if (isProgress) {
                if (intent.getIntExtra(
                        "android.intent.action.passnow.transfer.file.ACTION_PROGRESS_RESULT", -1)
                        == 0) {
                    long fileSize = intent.getLongExtra("BUNDLE_KEY_SELECT_FILE_SIZE", -1);
                    long receivedSize = intent.getLongExtra("BUNDLE_KEY_SELECT_GET_FILE_SIZE", -1);
                    // The shown value is the bytes of items already finished plus the bytes
                    // received so far of the current one. Example: with 300 bytes done and 40 of a
                    // 100-byte file received, the dialog shows 340; a report of 100 of 100 raises
                    // mSavingAddSize to 400, and the next file counts on from there.
                    owner.setProgressDialogFragment(owner.mSavingAddSize + receivedSize);

                    //最終転送したら
                    if (fileSize == receivedSize) {
                        owner.mSavingAddSize += fileSize;
                    }
                }
            }
        } else if (action.equals("jp.co.welrirel.android.passnow.ACTION_CONTENT")) {
            boolean isProgress = owner.hasFragment(CommonProgressDialogFragment.class.getSimpleName());

            AppLog.warn(ContentsListFragment.CURRENT_CLASS_TAG + "find fragment =" + isProgress);

            if (isProgress) {
                // Each successful result stands for one finished item. A nonzero or missing result
                // goes to the else branch and ends the whole save.
                if (intent.getIntExtra("jp.co.welrirel.android.passnow.ACTION_CONTENT.result", -1)
                        == 0) {
                    int commandId = (int) intent.getLongExtra("jp.co.welrirel.android.passnow.ACTION_CONTENT.command_id", -1);
                    String filePath = intent.getStringExtra("jp.co.welrirel.android.passnow.ACTION_CONTENT.outputpath");

                    // The save directory is derived once, from the first reported output path,
                    // through ThumbnailGrid.cutAtChar, and is kept for the rest of the save.
                    if (owner.mSavedDir == null) {
                        owner.mSavedDir = ThumbnailGrid.cutAtChar(1, filePath, '/');
                    }

                    ContentItem contentItem = (ContentItem)owner.mAdapter.getItem(commandId);
                    contentItem.setPath(filePath);

                    owner.setSaveDataState(contentItem);

                    // Positions at or after mOtherHeaderNum count against mOtherState, unless
                    // mOtherHeaderNum is -1; all other positions count against mNewState. Entries
                    // 1 and 2 of the chosen array drop by one. Example: with mOtherHeaderNum 5,
                    // commandId 7 updates mOtherState and commandId 3 updates mNewState.
                    if ((owner.mOtherHeaderNum <= commandId) && (owner.mOtherHeaderNum != -1)) {
                        owner.mOtherState[1] -= 1;
                        owner.mOtherState[2] -= 1;
                    } else {
                        owner.mNewState[1] -= 1;
                        owner.mNewState[2] -= 1;
                    }

                    // Entry 3 of the two state arrays is summed as the byte target. The save ends
                    // only when mSavingAddSize equals it exactly.
                    long totalSize = owner.mNewState[3] + owner.mOtherState[3];

                    //MAX到達か
                    if (owner.mSavingAddSize == totalSize) {
                        owner.stopCommonDialogFragment(CommonProgressDialogFragment.class.getSimpleName());
                        owner.savedToast(true);
                        owner.setSaveEnd();

                        //一つだけならそのままActionViewする
                        if (owner.getArguments().getInt("BUNDLE_KEY_SELECT_COUNT") == 1) {
                            owner.startActivityActionView(owner.mGridView, null, commandId);
                        }

                    } else {
                        // The first checked key is treated as the item just finished and is
                        // removed. The next key becomes the candidate; if the adapter item there
                        // is not a ContentItem, that key is removed as well, so at most one
                        // non-content entry is skipped on each pass.
                        SparseBooleanArray checkedList = owner.mGridView.getCheckedItemPositions();
                        checkedList.delete(checkedList.keyAt(0));

                        int nextPosition = checkedList.keyAt(0);
                        String simpleName = owner.mAdapter.getItem(nextPosition).getClass().getSimpleName();

                        if (!simpleName.equals(ContentItem.class.getSimpleName())) {
                            checkedList.delete(nextPosition);
                        }

                        if (checkedList.size() > 0) {
                            nextPosition = checkedList.keyAt(0);
                            contentItem = (ContentItem)owner.mAdapter.getItem(nextPosition);
                            // The next item is requested by position and hash. The count shown is
                            // the sum of entry 2 of both state arrays, which was just reduced for
                            // the finished item.
                            owner.mConnectionWorker.startContentRequest(nextPosition, contentItem.getHashCode());
                            int amount = (int)(owner.mNewState[2] + owner.mOtherState[2]);
                            owner.setMessageCount(amount);
                        }

                    }
                } else {
                    // A failed result closes the progress dialog, reports the failure and ends the
                    // save without requesting further items.
                    owner.stopCommonDialogFragment(CommonProgressDialogFragment.class.getSimpleName());
                    owner.savedToast(false);
                    owner.setSaveEnd();
                }
            }
        } else if (action.equals("jp.co.welrirel.android.passnow.ACTION_CANCEL_RESOLVED")) {
            // The stored request is replayed once and then cleared, so a repeated broadcast of
            // this action does nothing.
            if (owner.mRequestContentInfo != null) {
                owner.mConnectionWorker.startContentRequest(owner.mRequestContentInfo.index,
                        owner.mRequestContentInfo.hash);
                owner.mRequestContentInfo = null;
            }
        }
    }
}
