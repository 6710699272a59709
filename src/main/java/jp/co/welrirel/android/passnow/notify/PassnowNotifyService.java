/*
 * Abstract notification listener that turns each posted status-bar notification into a
 * NotifyItemData, keeps a filter table in local storage up to date, and hands items on for
 * sending. Every post is queued on a Handler as a NotifyPostTask. That task drives the methods
 * here in sequence and uses the package-private and protected fields as per-notification scratch
 * state, so clearFields has to run before a notification is read. Subclasses decide whether the
 * extras path is used and which packages pass the filter. A seven-entry record array, filled in
 * onCreate, and the last dialer item back the two duplicate checks.
 */
package jp.co.welrirel.android.passnow.notify;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.conn.ConnectionFunctionManager;
import jp.co.welrirel.android.passnow.PassnowServiceController;
import jp.co.welrirel.android.passnow.provider.NotifyItemDao;
import jp.co.welrirel.android.passnow.util.FileUtils;

/**
 * Notification情報をローカルストレージに保存するサービス
 *
 */
public abstract class PassnowNotifyService extends NotificationListenerService {
    /**
     * Static, so it is shared by every instance. onCreate and onDestroy reset it to false, and
     * while it is true NotifyPostTask stores items but does not send them.
     */
    private static boolean listening = false;

    /**
     * NotificationManagerのListenerが起動したか否かのフラグを設定します
     * @param flag
     */
    public static void setListening( boolean flag ) {
        listening = flag;
    }

    protected CallLogWatcher callLogWatcher;

    /**
     * Time, package and ticker of the notification being processed, with package and ticker
     * normalised to non-null; they are compared against records and then written into it.
     */
    long when = 0;
    String packageName = null;
    String tickerTextValue = null;
    // 直近7個の通知の記録
    NotifyRecord[] records = new NotifyRecord[7];

    /**
     * Row id of the stored filter entry for the current package, or -1 when none was found. It
     * decides between update and insert in storeNotification.
     */
    protected int  filterId;
    protected String title;
    protected String tickerText;
    protected String text;
    protected String subText;
    /**
     * Created during construction, so it uses the looper of the thread that builds the service;
     * tasks posted to it run one at a time on that thread.
     */
    private Handler handler = new Handler();
    // 前回の通知を保持
    private NotifyItemData lastItem = null;
    // 前回取得した時間を保持
    private long lastItemTime = 0;

    /**
     * 直前の通知と同一かどうかチェックします
     * 発着信の通知の場合、通知が大量に送られて来る端末があるため、以前までの通知と比較し同一の場合は
     * true を返します。それ以外の通知の場合は何もしません。
     * @param item
     * @return 重複の場合は、true
     */
    boolean isDuplicate(NotifyItemData item){
        boolean state = false;
        // Android O 未満の場合は処理をしない
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below API 26, dialer items are never treated as duplicates and lastItem is never
            // set.
            return false;
        }
        // 発信着の場合のみこの処理を通す
        // パッケージ名が com.android.dialer / com.android.server.telecom　の場合のみ処理する
        if( (item.getPackageName().equals("com.android.dialer") ||
               item.getPackageName().equals("com.android.server.telecom")) ) {

            // 初回の場合や、通知内容を一回も保持していない場合はここで保持し、何もせず処理をぬける
            if( lastItem == null || lastItemTime == 0){
                // The first dialer item is only remembered and is never reported as a duplicate.
                lastItem = item;
                lastItemTime = System.currentTimeMillis();
                return state;
            }
            // 現在の時間と比較して、2秒以内の場合、前回の通知と同一かをそれぞれのアイテムを比較して
            // チェックする
            if((System.currentTimeMillis() - lastItemTime) < 2*1000 // 時間チェック
                && lastItem.getAppName().equals(item.getAppName()) // アプリ名チェック
                && lastItem.getPackageName().equals(item.getPackageName()) // パッケージ名チェック
                && lastItem.getTickerText().equals(item.getTickerText())) { // tickerTextチェック
                // すべてが同一の場合は、true へ
                state = true;
            }

            // 今回のアイテムを前回のアイテムとして保存する
            lastItem = item;
            // The time is refreshed on every dialer item, duplicate or not, so a burst of
            // identical posts each less than two seconds apart keeps being suppressed for as long
            // as it lasts.
            lastItemTime = System.currentTimeMillis();
        }
        // Items from any other package return false and leave lastItem untouched.
        return state;
    }

    /**
     * NotificationManagerのListenerが起動したか否かのフラグを取得します
     * @return フラグの状態
     */
    public static boolean isListening() {
        return listening;
    }

    /**
     * Notificationフィルタが動作しているか否かのフラグを取得します
     * @return true : 動作 / false : 非動作
     */
    public abstract boolean isFilterEnabled();

    /**
     * 指定アプリケーションのアイコンを取得します
     *
     * @param packageName アプリパッケージ名
     */
    public Bitmap getAppIcon(String packageName) {
        Bitmap bitmap = null;

        PackageManager packageManager = getPackageManager();
        // Any exception falls through to the placeholder below, including an unknown package or a
        // drawable with no intrinsic size that createBitmap rejects.
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    packageName, PackageManager.GET_META_DATA);
            Drawable applicationIcon =
                packageManager.getApplicationIcon(applicationInfo);
            if (applicationIcon instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) applicationIcon).getBitmap();
            } else {
                // Other icons (adaptive, vector) are drawn at their own size.
                bitmap = Bitmap.createBitmap(applicationIcon.getIntrinsicWidth(),
                        applicationIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                applicationIcon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                applicationIcon.draw(new Canvas(bitmap));
            }
        } catch (Exception e) {
            // 例外はほとんど発生しないが、アイコンが取れなくても処理は継続する
            e.printStackTrace();
        }

        // 取得したアイコンに問題がある場合は1ピクセル程度のサイズの
        // 透過画像アイコンとする
        if (bitmap == null) {
            // A freshly created ARGB_8888 bitmap is fully transparent, so callers always receive a
            // non-null bitmap.
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        return bitmap;
    }

    /**
     * 通知データを送信、または保存します
     * @param bitmap アプリアイコン
     * @param notifydata 通知データ
     */
    void sendNotification(Bitmap bitmap, NotifyItemData notifydata) {
        PassnowServiceController controller = new PassnowServiceController(getContext());
        // While function 4 (an incoming call) runs, a dialer package's item is retried once a
        // second, up to ten times, and sent when the function has ended. Otherwise it is sent
        // through the controller at once.
        if (ConnectionFunctionManager.getInstance().isExistFunction(4)
                && FileUtils.isDialerPackage(notifydata.getPackageName())) {
            FileUtils.postNotification(getContext(), notifydata);
        } else {
            controller.startNotification(notifydata);
        }
    }

    /**
     * アイコンを PNG 形式に変換して通知データに設定します
     * @param notifydata 通知データ
     * @param bitmap アプリアイコン
     */
    protected void storeIcon(NotifyItemData notifydata, Bitmap bitmap) {
        ByteArrayOutputStream stream = null;
        try {
            stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect; the whole encoded image
            // becomes the item's icon bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            notifydata.setIcon(stream.toByteArray());
        } finally {
            // Closing a ByteArrayOutputStream has no effect, so the swallowed IOException loses
            // nothing.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * フィルタに設定されたアプリ以外からの通知を取得したかどうかを返します。
     * @param notification 通知データ
     * @param packageTarget 通知のアプリ名
     * @return フィルタに設定されたアプリ以外からの通知: true|false
     */
    abstract boolean matchesFilter(Notification notification, String packageTarget);

    /**
     * 該当のフィルタ設定データを更新します。
     * @param notifydata 通知データ
     * @return 保存に成功したかどうか: true|false
     */
    boolean storeNotification(NotifyItemData notifydata) {
        Context context = getContext();
        NotifyItemDao adapter = new NotifyItemDao(context);

        Cursor cursor = null;

        // 該当フィルタがあるか否かで処理を変える
        if (filterId != -1) {
            // ある場合はそのアイテムを更新する
            adapter.updateFilterItem(String.valueOf(filterId), notifydata);
        } else {
            // ない場合は処理待ちのフィルタを追加する
            // こちらで処理待ちデータが処理数上限を超えるかチェックする
            if (adapter.countFilterItems() >= 100) {
                // （上限を超えた場合）
                int targetId = -1;
                // Example: with 100 pending rows, the oldest is deleted and the new one inserted,
                // which keeps the count at 100. If no oldest row comes back, targetId stays -1 for
                // the delete.
                try {
                    // フィルタ設定追加日時が最も古いものを取得する
                    cursor = adapter.queryOldestFilterItem();
                    if (cursor != null && cursor.moveToFirst()) {
                        targetId = cursor.getInt(
                                cursor.getColumnIndexOrThrow("_id"));
                    }
                } catch (Exception e) {
                    // それ以外の例外は発生しない想定だが、偶然発生した場合はエラーを返す
                    e.printStackTrace();
                    // A query failure returns false before any delete or insert, so NotifyPostTask
                    // neither broadcasts nor sends.
                    return false;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // 該当フィルタ設定を削除後、新しいフィルタ設定を追加する
                adapter.deleteFilterById(targetId);
                adapter.insertFilterItem(notifydata);
            } else {
                // （上限を超えていない場合）
                // そのまま追加する
                adapter.insertFilterItem(notifydata);
            }
        }

        return true;
    }

    /**
     * Notification から取得するフィールドを、すべて null にします（初期化）
     */
    protected void clearFields() {
        title = null;
        tickerText = null;
        text = null;
        subText = null;
        // filterId must go back to -1 because loadFilterFlag only assigns it when a row is found.
        // A stale id would make storeNotification update another package's row.
        filterId = -1;
    }

    /**
     * API 19 以降用: 公開されている extras から必要なフィールドを取得します
     * @param notification
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void readExtras(Notification notification) {
        CharSequence s;
        // Each missing extra becomes null.
        s = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        title = (s != null) ? s.toString() : null;
        s = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        text = (s != null) ? s.toString() : null;
        s = notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
        subText = (s != null) ? s.toString() : null;
        // The ticker comes from the notification field rather than from extras.
        s = notification.tickerText;
        tickerText = (s != null) ? s.toString() : null;
    }

    /**
     * RemoteViews から必要なフィールドを取得します
     * @param remoteViews
     */
    void extractRemoteViewText(RemoteViews remoteViews) {
        // The content view is inflated into a throwaway LinearLayout parent so that its view tree
        // can be searched for text.
        LinearLayout layout = new LinearLayout(getApplicationContext());
        extractViewText(remoteViews.apply(getApplicationContext(), layout));
    }

    /**
     * extractRemoteViewText で取得した View から必要なフィールドを取得します
     *
     * @param v View
     */
    void extractViewText(View v) {
        Resources res = getResources();
        // 該当テキストビューであれば文字列の取得を試みる
        if (v instanceof TextView) {
            try {
                TextView tv = (TextView) v;
                int id = v.getId();
                // Fields are chosen by the resource entry name of the view's id, looked up in this
                // service's resources.
                if (res.getResourceEntryName(id).equals("title")) {
                    title = tv.getText().toString();
                } else if (res.getResourceEntryName(id).equals("text")) {
                    // A second text view, found once text is already non-empty, goes to subText
                    // instead: views reading A then B give text A and subText B.
                    if ((text != null) && (!text.isEmpty())) {
                        subText = tv.getText().toString();
                    } else {
                        text = tv.getText().toString();
                    }
                } else if (res.getResourceEntryName(id).equals("text2")) {
                    // text2 pushes any non-empty text down to subText and takes its place: a text
                    // view reading A followed by a text2 view reading B gives text B and subText
                    // A.
                    if ((text != null) && (!text.isEmpty())) {
                        subText = text;
                    }
                    text = tv.getText().toString();
                }
            } catch(Resources.NotFoundException e) {
                // リソースが存在しない場合
                e.printStackTrace();
                // An id with no entry name, such as a view without an id, ends this call. The
                // parent's loop still visits the remaining siblings.
                return;
            }
        }

        // 該当ビューグループであれば中に含んでいるビューを取得していき
        // それぞれ文字列を取得する
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            int count = vg.getChildCount();
            // A depth-first walk in child order, and that order is what decides the text/subText
            // precedence above.
            for (int i = 0; i < count; i++) {
                extractViewText(vg.getChildAt(i));
            }
        }
    }

    /**
     * tickerText のみを取得します
     * @param notification
     * @return null string ではない場合、true。
     */
    public boolean readTickerText(Notification notification) {
        boolean state = false;
        // When the ticker is null the field keeps what it held, which NotifyPostTask has just set
        // to null, and the false result makes that task stop.
        if( ( notification != null ) && notification.tickerText != null ){
            tickerText = notification.tickerText.toString();
            if( tickerText != null ){
                state = true;
            }
        }
        return state;
    }

    /**
     * 該当のフィルタ設定の有効/無効フラグを取得します
     *
     * 指定アプリケーションがフィルタリング設定に存在する場合、
     * そのIDを保持し、取得したフラグの値を返す
     * @param packageName アプリケーション名
     * @return true : 有効 / false : 無効
     */
    protected boolean loadFilterFlag(String packageName) {
        boolean enabled = false;
        Cursor cursor = null;
        Context context = getContext();
        NotifyItemDao adapter = new NotifyItemDao(context);

        // フィルタに指定アプリケーションの情報があるかどうかを取得する
        try {
            cursor = adapter.queryFilterByPackage(packageName);

            // Only the first matching row is used. filterId is set from it, and the flag counts as
            // enabled only when filter_flag is exactly 1.
            if (cursor != null && cursor.moveToFirst()) {
                filterId = cursor.getInt(
                        cursor.getColumnIndexOrThrow("_id"));
                enabled = (cursor.getInt(cursor.getColumnIndexOrThrow("filter_flag"))
                        == 1);
            }
        } catch (Exception e) {
            // Errors are swallowed: the result is false, and filterId holds whatever was assigned
            // before the failure.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return enabled;
    }

    /**
     * コンテキストを取得します
     * @return コンテキスト
     */
    public Context getContext() {
        // The service itself is a Context, so it is returned directly.
        return this;
    }

    /**
     * パッケージ名からアプリケーション名を取得します
     * @param packageName アプリケーションのパッケージ名
     * @return アプリケーション名
     */
    public String getAppLabel(String packageName) {
        String label = null;

        PackageManager packageManager = getPackageManager();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(
                    packageName, PackageManager.GET_META_DATA);
            // Returns null when the package is not installed; other exceptions are not caught
            // here.
            label = packageManager.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return label;
    }

    /**
     * PassnowApplicationのインスタンスを取得します
     * @return Applicationのインスタンス
     */
    public PassnowApplication getPassnowApp() {
        // The cast requires the application object to be of this type; otherwise a
        // ClassCastException is thrown.
        return (PassnowApplication) getApplication();
    }

    /**
     * 自身のパッケージ名を取得します
     */
    public String getOwnPackageName() {
        return getPackageName();
    }

    /**
     * Tells whether a search (function 20) is running.
     */
    protected boolean isSearchActive() {
        ConnectionFunctionManager manager = ConnectionFunctionManager.getInstance();
        if (manager.isExistFunction(20)) {
            return true;
        }

        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The listening flag starts false for each new service instance, even though it is static.
        setListening( false );
        // Every slot starts with time 0 and a null package and ticker, an entry the history check
        // never matches.
        for (int i = 0; i < 7; i++) {
            records[i] = new NotifyRecord(0, null, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        setListening( false );
        for (int i = 0; i < 7; i++) {
            records[i].setPackageName(null);
            records[i].setTickerText(null);
            records[i] = null;
        }
    }

    /**
     * フィルタ追加のブロードキャストを送信します。
     */
    void sendFilterAddBroadcast() {
        Intent intent = new Intent();
        // Sent after each successful store; the intent carries only the action.
        intent.setAction("jp.co.welrirel.android.passnow.ACTION_NOTIFY_FILTER_ADD");
        sendBroadcast(intent);
    }

    /**
     * 通知されたNotificationを保存します。
     * @param sbn Statusbarからの通知情報
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // 通知の処理をハンドラで行う
        handler.post(new NotifyPostTask(PassnowNotifyService.this, sbn));
    }
}
