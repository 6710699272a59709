/*
 * Extends PassnowNotifyService. It decides which posted notifications are forwarded, draws app
 * icons itself on SDK 21 and later, and runs a CallLogWatcher for missed calls while the service
 * is alive. isFilterEnabled, which is true only from SDK 21, chooses the icon path, chooses
 * whether the ticker text is required, and becomes the watcher's enabled flag.
 */
package jp.co.welrirel.android.passnow.notify;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import jp.co.welrirel.android.passnow.R;
import jp.co.welrirel.android.passnow.util.DebugLog;
import jp.co.welrirel.android.passnow.util.FileUtils;

public class NotificationListenerService extends PassnowNotifyService {

    @Override
    public Bitmap getAppIcon(String packageName){
        // 5.0以降の場合
        if (isFilterEnabled()) {
            // On SDK 21 and later the icon is drawn here, which also handles vector and adaptive
            // icons. Older levels use the parent implementation.
            return loadAppIcon(packageName);
        } else {
            return super.getAppIcon(packageName);
        }
    }

    @Override
    public boolean isFilterEnabled(){
        // 5.0以降の場合
        return FileUtils.isSdkAtLeast21();
    }

    /**
     * 通知を転送するかどうかの判定を行う<br>
     *
     * 5.0以降の場合
     * 転送除外ルール以外は除外しない
     *
     * 4.4以前の場合
     * 転送除外ルール以外とtickerTextがnullでないもの以外は除外する
     *
     * @param note
     * @param packageName
     * @return true 転送する<br>
     *         false 転送しない
     */
    @Override
    boolean matchesFilter(Notification note, String packageName){
        // フラグのAND結果が通知対象(=0)でない場合、または自身の通知の場合は転送しない
        if (((note.flags & 0x162) != 0) || packageName.equals(getOwnPackageName())) {
            return false;
        }
        // 5.0未満の場合
        if (!isFilterEnabled()){
            // 通知された文字列が存在しない場合は転送しない
            if (note.tickerText == null) {
                // Below SDK 21 a null ticker rejects the notification; from SDK 21 the ticker is
                // not checked.
                return false;
            }
        }
        // 5.0以降で「DOCOMO」かつ「SHARP」かつパッケージが「com.android.phone」の場合
        else if(getPassnowApp().getBrand().equals("DOCOMO")
                &&  getPassnowApp().getManufacturer().equals("SHARP")
                &&  packageName.equals("com.android.phone")){
            // 通知を転送しない
            DebugLog.logInfo("Don't send notification. package=" + packageName);
            // This rejection applies only from SDK 21, the same condition passed to the watcher as
            // its enabled flag.
            return false;
        }

        // 上記以外は転送する
        return true;
    }
    /**
     * パッケージ名からアイコンを取得してBitmapオブジェクトを返す
     *
     * @param packageName
     * @return
     */
    @SuppressLint("NewApi")
    public Bitmap loadAppIcon(String packageName) {
        Bitmap bitmap = null;
        Bitmap base = null;

        Drawable src = null;
        PackageManager pm = getPackageManager();
        Resources resources = getResources();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            src = pm.getApplicationIcon(info);

            // BitmapDrawableの場合
            if (src instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) pm.getApplicationIcon(info)).getBitmap();
            }
            // VectorDrawable、AdaptiveIconDrawableなどの場合
            else if (src != null) {
                Drawable vector = src;
                // PassNowアイコンからサイズを取得
                base = BitmapFactory.decodeResource(resources, R.drawable.ic_launcher);
                vector.setBounds(new Rect( 0, 0, base.getWidth(), base.getHeight()));

                // BitmapにDrawableを描画
                bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                vector.draw(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            if(base != null && !base.isRecycled()){
                base.recycle();
            }
        }

        if (bitmap == null) {
            // Callers always get a bitmap. Failures give an empty 1x1 bitmap.
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        return bitmap;
    }

    @Override
    public void onCreate() {
        // The watcher starts after the parent's setup, and in onDestroy it stops after the
        // parent's teardown.
        super.onCreate();

        callLogWatcher = new CallLogWatcher(this);
        // 不在着信監視の有効状態を設定する
        callLogWatcher.setEnabled(isFilterEnabled());
        callLogWatcher.startWatching();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(callLogWatcher != null){
            callLogWatcher.stopWatching();
        }
    }
}
