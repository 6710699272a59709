/*
 * Watches the call log for new missed calls and turns the newest one into a NotifyItemData that is
 * recorded and handed to PassnowServiceController. Each onChange checks canObserve, resets
 * filterId to -1, counts unread missed calls and compares that count with the one kept in
 * PassnowApplication. Only a rise leads on to buildItem, isFiltered, storeItem and
 * startNotification, in that order. filterId is state shared between steps: isFiltered sets it
 * from the filter row for the phone package, and storeItem uses it to choose between update and
 * insert. Unless a step returned early, the application's count is then set to the new total, even
 * when that total fell.
 */
package jp.co.welrirel.android.passnow.notify;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.CallLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.PassnowServiceController;
import jp.co.welrirel.android.passnow.provider.NotifyItemDao;
import jp.co.welrirel.android.passnow.resources.ResourceIds;
import jp.co.welrirel.android.passnow.util.AppContextHolder;
import jp.co.welrirel.android.passnow.util.DebugLog;

public class CallLogObserver extends ContentObserver {
    /**
     * Id of the filter row found by isFiltered, or -1 when there is none. onChange sets it to -1
     * before each pass, so storeItem inserts a new row unless isFiltered found one.
     */
    int filterId;

    /**
     * Starts as the holder's application context; the constructor replaces it only when given a
     * non-null context. With a null argument the other fields stay null, so the label and icon
     * lookups return null, the counts are 0 and canObserve is false.
     */
    Context context = AppContextHolder.getAppContext();
    PackageManager packageManager = null;
    PassnowServiceController sender = null;
    ContentResolver resolver = null;
    PassnowApplication app = null;
    String phonePackage = null;
    /**
     * Read only by canObserve, on the branch where the activity class is missing.
     */
    boolean enabled = false;

    /**
     * コンストラクタ<br>
     * ContentObserverとパッケージ名を渡す<br>
     * メンバ設定
     * @param context ContentObserverのContextを設定する
     * @param handler ContentObserverのHandlerを設定する
     * @param phonePackage 通知元のパッケージ名
     */
    public CallLogObserver(Context context,Handler handler,String phonePackage) {
        super(handler);
        if(context != null) {
            this.context = context;
            this.packageManager = this.context.getPackageManager();
            this.sender = new PassnowServiceController(this.context);
            this.resolver = this.context.getContentResolver();
            // app is set only when the application context is a PassnowApplication; otherwise it
            // stays null and canObserve returns false.
            Application appContext = (Application) this.context.getApplicationContext();
            if(appContext instanceof PassnowApplication){
                this.app = (PassnowApplication) this.context.getApplicationContext();
            }
            // Used as the item's package name and for the filter lookup, and for the label and
            // icon on the branch of buildItem where the activity class is present.
            this.phonePackage = phonePackage;
        }
    }
    /**
     * パッケージ名からアプリラベルを取得してStringオブジェクトで返す
     *
     * @param packageName
     * @return
     */
    public String getAppLabel(String packageName) {
        String label = null;
        PackageManager pm = this.packageManager;
        if (pm != null) {
            try {
                // A package that is not found is caught and printed, leaving the label null; a
                // null PackageManager also gives null.
                ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                CharSequence s = pm.getApplicationLabel(info);
                label = s.toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return label;
    }
    /**
     * アイコンをPNGにエンコードして設定する
     *
     * @param data
     * @param icon
     */
    protected void encodeIcon(NotifyItemData data, Bitmap icon) {
        ByteArrayOutputStream bos = null;
        try {

            // A null icon leaves the item's icon field as it was.
            if (icon != null) {
                bos = new ByteArrayOutputStream();
                // The quality value is ignored for PNG, which is lossless.
                icon.compress(Bitmap.CompressFormat.PNG, 100, bos);
                data.setIcon(bos.toByteArray());
            }
        } finally {
            if (bos != null) {
                try {
                    // Closing a ByteArrayOutputStream has no effect, so the exception can be
                    // ignored.
                    bos.close();
                } catch (IOException e) {
                }
            }
        }
    }
    /**
     * Passnowの有効状態を設定する
     */
    public void setEnabled(boolean b){
        this.enabled = b;
    }
    /**
     * 不在着信を監視する対象の端末か判別する
     *
     * @return true:監視対象
     */
    boolean canObserve(){
        // When the activity class is present, the brand must match and one device name is
        // excluded. When it is missing, brand and manufacturer must both match and enabled must be
        // true. Example: a missing activity class with matching brand and manufacturer still gives
        // false until setEnabled(true) is called.
        boolean result = false;
        if(app != null){
            if(!app.isActivityClassMissing()) {
                result = app.getBrand().equals("DOCOMO") && !app.getDeviceName().equals("SHF31");
            } else {
                result = app.getBrand().equals("DOCOMO")
                        && app.getManufacturer().equals("SHARP")
                        && isEnabled();
            }
        }
        return result;
    }
    /**
     * 送信履歴を記録する
     *
     * @param item
     * @return true:保存成功
     */
    boolean storeItem(NotifyItemData item){
        // With filterId set, the existing row is updated in place. Otherwise, once 100 or more
        // rows exist, the oldest row is deleted before each insert, so the row count does not
        // grow. Example: 100 rows and no filterId lead to deleting the oldest id and then
        // inserting, which leaves 100 rows.
        NotifyItemDao store = new NotifyItemDao(this.context);

        if(filterId != -1){
            store.updateFilterItem(String.valueOf(filterId), item);
        }else{
            int count = store.countFilterItems();

            if(count >= 100){
                Integer oldestId = -1;
                Cursor c = null;
                try{
                    c = store.queryOldestFilterItem();
                    if (c != null && c.moveToFirst()) {
                        oldestId = c.getInt(c.getColumnIndexOrThrow(BaseColumns._ID));
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    // A failed query for the oldest row returns false before anything is deleted
                    // or inserted, and onChange then sends nothing.
                    return false;
                }finally{
                    if(c != null){
                        c.close();
                    }
                }
                // If the cursor had no first row, oldestId stays -1 and that value is passed to
                // deleteFilterById before the insert.
                store.deleteFilterById(oldestId);
                store.insertFilterItem(item);
            }else{
                store.insertFilterItem(item);
            }
        }
        return true;
    }
    /**
     * パッケージ名からアイコンを取得してBitmapオブジェクトを返す
     *
     * @param packageName
     * @return
     */
    public Bitmap getAppIcon(String packageName) {
        Bitmap bitmap = null;
        PackageManager pm = this.packageManager;
        if (pm != null) {
            try {
                ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                // An icon that is not a BitmapDrawable (adaptive, vector) is drawn at its own size.
                // The result is null only without a PackageManager.
                Drawable icon = pm.getApplicationIcon(info);
                if (icon instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) icon).getBitmap();
                } else {
                    // A drawable without an intrinsic size reports -1, and createBitmap then
                    // throws. The catch leaves bitmap null, so the 1x1 fallback below is used.
                    bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(),
                            Bitmap.Config.ARGB_8888);
                    icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    icon.draw(new Canvas(bitmap));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bitmap == null) {
                // A lookup that fails still yields an empty 1x1 bitmap, so encodeIcon still stores
                // a PNG.
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
        }
        return bitmap;
    }
    /**
     * 不在着信の件数をアプリに設定する
     */
    public void updateBadgeCount(){
        // Sets the stored count without sending anything, so the next onChange only notifies for
        // calls beyond this baseline. CallLogWatcher.startWatching calls this right after
        // registering.
        if(canObserve()){
            app.setMissedCount(countMissedCalls());
        }
    }
    /**
     * 履歴Passnow送信用のEntryを作成する
     * @return
     */
    NotifyItemData buildItem(){
        // Takes the first row of unread missed calls in the provider's default order and uses the
        // cursor's row count as the number of calls. Returns null when there are no rows or the
        // query gave no cursor.
        NotifyItemData item = null;
        Cursor cursor = null;
        Resources res = this.context.getResources();
        try{
            cursor = queryRecentMissedCalls();
            if(cursor != null && cursor.moveToFirst() && cursor.getCount() > 0){
                int count = cursor.getCount();
                //number,name,presentation
                int presentation = cursor.getInt(2);
                /** 非通知の場合Undisclosedへ差し替え */
                String number = cursor.getString(0);
                // A restricted presentation replaces both number and name with the undisclosed
                // string. Without the second replacement, the name check in between would fall
                // back to the raw number.
                if (presentation == CallLog.Calls.PRESENTATION_RESTRICTED) {
                    number = res.getString(ResourceIds.undisclosedNumber);
                }

                String name = cursor.getString(1);
                // A null or empty cached name falls back to the number.
                if(name == null || name.isEmpty()){
                    name = number;
                }

                if (presentation == CallLog.Calls.PRESENTATION_RESTRICTED) {
                    name = res.getString(ResourceIds.undisclosedNumber);
                }
                // this.app is dereferenced without a check here; onChange reaches buildItem only
                // after canObserve has required app to be non-null.
                if(!this.app.isActivityClassMissing()){

                    // The ticker is the formatted name and the title is the number. The text is
                    // the single or the multiple message with the count, and the null subtext
                    // becomes an empty string in the constructor. Example: 3 calls give the
                    // multiple message formatted with 3.
                    item = new NotifyItemData(this.phonePackage,getAppLabel(this.phonePackage),now(),res.getString(ResourceIds.missedCallTicker,name),number,
                            (count == 1?res.getString(ResourceIds.missedCallSingle):res.getString(ResourceIds.missedCallMultiple, count)),null);
                    encodeIcon(item,getAppIcon(this.phonePackage));
                }else{
                    // When the activity class is missing, the default app label and this app's own
                    // launcher icon are used instead of the phone package's.
                    item = new NotifyItemData(this.phonePackage,getDefaultLabel(),now(),res.getString(ResourceIds.missedCallTicker,name),number,
                            (count == 1?res.getString(ResourceIds.missedCallSingle):res.getString(ResourceIds.missedCallMultiple, count)),null);
                    // PassNowアイコンを設定する
                    encodeIcon(item,getAppIcon("jp.co.welrirel.android.passnow"));
                }
            }
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return item;
    }

    /**
     * 指定のパッケージ名が抑制対象かを判別する
     * @param packageName
     * @return true:抑制対象
     */
    protected boolean isFiltered(String packageName){
        boolean result = false;
        NotifyItemDao store = new NotifyItemDao(this.context);
        Cursor cursor = null;

        try{
            cursor = store.queryFilterByPackage(packageName);
            if(cursor != null && cursor.moveToFirst()){
                // Side effect: filterId takes the matching row's id, which storeItem then
                // updates. Returns true only when filter_flag is 1; query errors give false.
                filterId = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                result = cursor.getInt(cursor.getColumnIndexOrThrow("filter_flag")) == 1;
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return result;
    }
    /**
     *　現在日時を取得する
     * @return 取得した時間 (ミリ秒)
     */
    long now(){
        // 現在時刻を取得する
        return System.currentTimeMillis();
    }
    /**
     * 最近の不在着信リストをCursor形式で取得する
     *
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected Cursor queryRecentMissedCalls() {
        // Selects unread missed calls only: the type equals the missed type and the new flag is 1.
        // The columns are in the order number, name, presentation, which buildItem reads as
        // indices 0 to 2. Returns null when there is no resolver or the query throws.
        Cursor cursor = null;
        try {
            if (this.resolver != null){
                String[] columns = {CallLog.Calls.NUMBER,CallLog.Calls.CACHED_NAME,
                        CallLog.Calls.NUMBER_PRESENTATION};

                String selection = CallLog.Calls.TYPE + "==" + CallLog.Calls.MISSED_TYPE
                        + " AND " + CallLog.Calls.NEW + "==1";

                cursor = this.resolver.query(CallLog.Calls.CONTENT_URI, columns, selection, null, CallLog.Calls.DEFAULT_SORT_ORDER);
            }
        } catch (Exception e) {
        }
        return cursor;
    }

    /**
     * 不在着信リストの件数を取得する
     *
     * @return 不在着信の件数
     */
    int countMissedCalls() {

        // Uses the same selection as queryRecentMissedCalls, with all columns and no order. A null
        // resolver, a null cursor or any exception gives 0.
        int count = 0;
        StringBuilder builder = new StringBuilder();
        builder.append(CallLog.Calls.TYPE).append("==").append(CallLog.Calls.MISSED_TYPE).append(" AND ");
        builder.append(CallLog.Calls.NEW).append("==1");

        Cursor c = null;
        try {
            if (this.resolver != null) {
                c = this.resolver.query(CallLog.Calls.CONTENT_URI, null, builder.toString(), null, null);
                count = c.getCount();
            }
        } catch (Exception e) {
            count = 0;
        } finally {
            if(c != null){
                c.close();
            }
        }
        return count;
    }

    /**
     * 既定のアプリ名を取得する
     *
     */
    public String getDefaultLabel() {
        return this.context.getResources().getString(ResourceIds.defaultAppName);
    }
    public boolean isEnabled(){
        return this.enabled;
    }
    /**
     * 変更通知を行う
     */
    @Override
    public void onChange(boolean selfChange) {
        // selfChange is ignored, so every change under the call-log URI reruns the whole check.
        if(this.canObserve()){
            this.filterId = -1;

            int missed = countMissedCalls();
            // Only a rise over the stored count sends an item. Example: stored 2 and now 3 sends
            // one item; stored 3 and now 1, after calls were read, sends nothing and stores 1.
            if(missed > app.getMissedCount()){

                NotifyItemData itemData = buildItem();
                // 送信対象がない場合、または抑制対象の場合は件数を更新せずに終了する
                if(itemData == null || isFiltered(this.phonePackage)){
                    return;
                }
                if(DebugLog.debugEnabled){
                    DebugLog.logInfo("item [MissedCall]Send.");
                    DebugLog.logInfo("item.getAppName()     =" + itemData.getAppName());
                    DebugLog.logInfo("item.getPackageName() =" + itemData.getPackageName());
                    DebugLog.logInfo("item.getTitle()       =" + itemData.getTitle());
                    DebugLog.logInfo("item.getText()        =" + itemData.getText());
                    DebugLog.logInfo("item.getSubText()     =" + itemData.getSubText());
                    DebugLog.logInfo("item.getTickerText()  =" + itemData.getTickerText());
                    DebugLog.logInfo("item.getModifyTime()  =" + itemData.getModifyTime());
                }

                // A failed store returns before both startNotification and the count update, so
                // the next change compares against the old count again.
                if(!storeItem(itemData)){
                    return;
                }
                this.sender.startNotification(itemData);
            }
            app.setMissedCount(missed);
        }
    }
}
