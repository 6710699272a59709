/*
 * Processes one posted status-bar notification for the listener service, using that service's
 * fields as shared scratch state. It stops unless the device is paired and both the stored filter
 * row and the filter rule let the notification through. It then gathers title, text, sub text and
 * ticker, either from the content view or from extras. A seven-slot history of time, package and
 * ticker drops repeated posts, and a new item is then stored, announced by broadcast and sent with
 * its icon unless a blocking condition holds.
 */
package jp.co.welrirel.android.passnow.notify;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.util.DebugLog;

class NotifyPostTask implements Runnable {
    /** メソッドを呼び出された元のクラス */
    final PassnowNotifyService owner;
    /** 登録処理等に使われるステータスバー情報が渡される */
    private final StatusBarNotification statusBarNotification;

    /**
     * コンストラクタ
     * @param passnowNotifyService 呼び出し元クラス
     * @param sbn ステータスバー情報
     */
    NotifyPostTask(PassnowNotifyService passnowNotifyService, StatusBarNotification sbn) {
        super();
        this.owner = passnowNotifyService;
        this.statusBarNotification = sbn;
    }

    /**
     * 処理を実行します
     */
    @Override
    public void run() {
        // コンテキストの取得
        Context context = owner.getContext();

        // パスナウ本体からインスタンスの取得とペアリング状態の取得
        PassnowApplication passnowApp = owner.getPassnowApp();
        // While unpaired, nothing is read, stored or sent, and the service's fields keep whatever
        // they held before.
        boolean paired = passnowApp.isPaired();

        // ペアリングされていない場合、処理を終了する
        if (!paired) {
            return;
        }

        // ステータスバーからパッケージ名と通知データの取得
        String packageName = statusBarNotification.getPackageName();
        Notification notification = statusBarNotification.getNotification();

        // 各項目をクリアする
        owner.clearFields();

        // 内部情報を更新する
        boolean filterFlag = owner.loadFilterFlag(packageName);

        // フィルタを満たさない場合は処理を抜ける。
        if (filterFlag || !owner.matchesFilter(notification, packageName)) {
            return;
        }

        NotifyItemData notifydata = null;
        Bitmap bitmap = null;

        // フィルタが動作していない場合は RemoteViews から、動作している場合は extras から取得する
        owner.title = null;
        owner.text = null;
        owner.subText = null;
        owner.tickerText = null;
        // With the filter off, the content view must inflate and a ticker must exist. With it on,
        // any one of the four fields being present is enough.
        if ( !owner.isFilterEnabled() ) {
            RemoteViews rv = notification.contentView;
            if (rv == null || rv.apply(context, null) == null) {
                return;
            }
            owner.extractRemoteViewText(rv);

            if ( !owner.readTickerText(notification) ) {
                return ;
            }
        } else {
            // valueが設定されていない場合は終了する
            owner.readExtras(notification);
            if (owner.title == null &&
                owner.text == null &&
                owner.subText == null &&
                owner.tickerText == null) {
                return;
            }
        }

        // Notificationを通知した時間等を保持する
        owner.when = notification.when;
        // Null package and ticker become empty strings, so the equals calls in the history check
        // below always have a non-null receiver.
        owner.packageName = (packageName != null) ? packageName : "";
        owner.tickerTextValue = (owner.tickerText != null) ? owner.tickerText : "";

        // 受け取ったNotificationが既に受け取っているものかを確認する。
        // もしそうなら処理しない。
        for (int j = 0; j < 7; j++) {
            if (owner.records[j].getWhen() == owner.when &&
                    owner.packageName.equals(owner.records[j].getPackageName()) &&
                        owner.tickerTextValue.equals(owner.records[j].getTickerText())) {
                DebugLog.logInfo("duplicate Notification.");
                DebugLog.logInfo("mWhen        = " + owner.when);
                DebugLog.logInfo("mPackagename = " + owner.packageName);
                DebugLog.logInfo("mTickerText  = " + owner.tickerTextValue);
                return;
            }
        }

        // 記録を一つずつ前へずらし、最後に今回の通知を記録する
        for(int j=0; j<(7-1); j++) {
            owner.records[j].setWhen(owner.records[j+1].getWhen());
            owner.records[j].setPackageName(owner.records[j+1].getPackageName());
            owner.records[j].setTickerText(owner.records[j+1].getTickerText());

            if ((7-1) == (j + 1)) {
                owner.records[(7-1)].setWhen(owner.when);
                owner.records[(7-1)].setPackageName(owner.packageName);
                owner.records[(7-1)].setTickerText(owner.tickerTextValue);
            }
        }

        notifydata = new NotifyItemData(packageName,
                                        owner.getAppLabel(packageName),
                                        owner.when,
                                        owner.tickerText,
                                        owner.title,
                                        owner.text,
                                        owner.subText);
        bitmap = owner.getAppIcon(packageName);

        // The icon is attached as PNG bytes before notifydata is stored or sent.
        owner.storeIcon(notifydata, bitmap);

        // フィルタ情報をローカルストレージに保存する
        if (owner.storeNotification(notifydata)) {
            owner.sendFilterAddBroadcast();

            // 送信しない条件に当てはまる場合は処理を抜ける
            if ( (passnowApp.isActivityClassMissing() && ( !passnowApp.isPairVersionSupported() ) )
                || ( ( !passnowApp.isActivityClassMissing() ) && passnowApp.isFileTransferActivityForeground() )
                || PassnowNotifyService.isListening()
                || owner.isSearchActive()
                || owner.isDuplicate(notifydata) ) {
                return;
            }

            owner.sendNotification(bitmap, notifydata);
        }
    }
}
