/*
 * Keeps a 24-hour resident window after a failed pair connection. The window's end time is stored
 * on PassnowApplication as the pair-connect-failed timer, and a wake-up alarm that broadcasts to
 * PassnowBroadcastReceiver is set for about that time. startResident writes the timer and sets the
 * alarm, updateResident sets the alarm again from the stored timer, and endResident zeroes the
 * timer and cancels the alarm. isResidentKeep and isResidentStart only read the stored timer
 * through checkMain, so they never touch the alarm.
 */
package jp.co.welrirel.android.passnow.conn;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Date;

import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.PassnowBroadcastReceiver;
import jp.co.welrirel.android.passnow.util.DebugLog;

/**
 * 常駐状態の管理を行うマネージャクラス
 */
public class TemporaryResidentManager {

    /** instance　イニシャライザー **/
    private static final TemporaryResidentManager INSTANCE = new TemporaryResidentManager();

    /** アラームハンドラ */
    private AlarmManager alarmManager = null;

    /** アラームＩＮＴＥＮＴ **/
    private PendingIntent pendingIntent = null;

    /**
     * The single shared INSTANCE holds alarmManager and pendingIntent, so every caller works on
     * the same alarm state.
     */
    TemporaryResidentManager() {
    }

    /**
     * インスタンス取得
     */
    public static TemporaryResidentManager getInstance(){
        return INSTANCE;
    }

    public void startResident(final PassnowApplication app) {
        DebugLog.logDebug("[BTTemporaryResidentManager]startResident call.");

        //スケジュール設定。
        scheduleAlarm(app);
    }

    /**
     * Returns true only when now < timerTime <= now + 86400000, the 24-hour window. Example: now
     * 1000 and timer 86401000 gives case 4, true; timer 86401001 gives case 3, false; timer 0
     * gives case 1.
     */
    protected boolean checkMain(
            final long timerTime,
            final long now) {

        boolean result = false;

        if (timerTime <= 0L) {

            DebugLog.logDebug(
                    "[BTTemporaryResidentManager]checkMain() case 1");

        } else if (timerTime <= now) {

            DebugLog.logDebug(
                    "[BTTemporaryResidentManager]checkMain() case 2");

        } else if (timerTime - 86400000L > now) {

            DebugLog.logDebug(
                    "[BTTemporaryResidentManager]checkMain() case 3");

        } else {

            DebugLog.logDebug(
                    "[BTTemporaryResidentManager]checkMain() case 4:true");
            result = true;
        }

        return result;
    }

    public void endResident(final PassnowApplication app) {
        DebugLog.logDebug(
                "[BTTemporaryResidentManager]endResident call.");

        //常駐不要下限であるタイマーを０にする
        clearAllStatus(app);
    }

    public boolean isResidentStart(
            final PassnowApplication app) {

        DebugLog.logDebug(
                "[BTTemporaryResidentManager]isRecidentStart call.");

        // 常駐維持中でなければ起動可能
        return !isResidentKeep(app);
    }

    /**
     * Reads the stored timer against the current wall-clock time, so the answer turns false by
     * itself once 24 hours pass, even if the alarm has not run.
     */
    public boolean isResidentKeep(
            final PassnowApplication app) {

        DebugLog.logDebug(
                "[BTTemporaryResidentManager]isRecidentKeep call.");

        long timerTime =
                app.getPairConnectFailedTimer().longValue();

        Long now = Long.valueOf(new Date().getTime());

        return checkMain(timerTime, now.longValue());
    }


    /**
     * The timer and the alarm time are each taken from their own clock read, so they can differ by
     * a few milliseconds.
     */
    protected void scheduleAlarm(final PassnowApplication application) {

        if (application == null) {
            return;
        }

        //現在時刻＋２４時間＝タイマー値を設定
        application.setPairConnectFailedTimer(
                Long.valueOf(new Date().getTime()
                        + 86400000L));

        //アラーム登録を設定。
        Intent intent =
                new Intent(application,
                        PassnowBroadcastReceiver.class);
        // The same action and receiver are used in updateResident, so the PendingIntent built
        // there with request code 0 matches this one, and setting it again replaces the earlier
        // alarm.
        intent.setAction(
                "jp.co.welrirel.android.passnow.ACTION_ALARM_PAIR_CONNECT_FAILED");

        // インテントをAlarmManagerに指定する
        pendingIntent = PendingIntent.getBroadcast(
                application, 0, intent, 0);

        // セットする時間を計算
        Calendar calNow = Calendar.getInstance();
        calNow.setTimeInMillis(System.currentTimeMillis());

        // ２４時間後（秒単位）
        int timerSecond =
                (int)(
                        86400000L / 1000L);

        // 86400000 / 1000 is 86400 seconds, which fits an int.
        calNow.add(Calendar.SECOND, timerSecond);

        alarmManager = (AlarmManager)
                application.getSystemService(Context.ALARM_SERVICE);

        // 時間をセットします(絶対時刻)
        alarmManager.set(AlarmManager.RTC_WAKEUP,
           calNow.getTimeInMillis(), pendingIntent);
    }


    /**
     * Sets the alarm again at the stored timer value without moving the window forward.
     */
    public void updateResident(final PassnowApplication application) {

        DebugLog.logDebug(
                "[BTTemporaryResidentManager]updateResident()");

        Long time =
                application.getPairConnectFailedTimer().longValue();

        Long now =
                Long.valueOf(
                        new Date().getTime());

        // Only a future or equal time is set; a past or zero timer leaves any alarm unchanged.
        if(now <= time) {
            //タイマー時間が現在を超えている場合だけ対処する。

            //アラーム登録を設定。
            Intent intent =
                new Intent(
                        application,
                        PassnowBroadcastReceiver.class);
            intent.setAction(
                    "jp.co.welrirel.android.passnow.ACTION_ALARM_PAIR_CONNECT_FAILED");

            // インテントをAlarmManagerに指定する
            pendingIntent = PendingIntent.getBroadcast(
                    application, 0, intent, 0);

            // アラームを設定
            alarmManager = (AlarmManager)
                application.getSystemService(
                        Context.ALARM_SERVICE);

            // 時間をセットします(絶対時刻)
            alarmManager.set(
                    AlarmManager.RTC_WAKEUP,
                    time.longValue(), pendingIntent);
        }

    }


    /**
     * The timer is zeroed first so that checkMain reports it as cleared. The alarm is then
     * cancelled with this instance's PendingIntent before that intent is cancelled and dropped.
     */
    public void clearAllStatus(final PassnowApplication application) {

        DebugLog.logDebug(
                "[BTTemporaryResidentManager]clearAllStatus()");

        // A null application skips the timer reset, but the alarm and intent held by this instance
        // are still cancelled.
        if(application != null) {
            application.setPairConnectFailedTimer(0L);
        }

        if(alarmManager != null) {
            alarmManager.cancel(pendingIntent);
            alarmManager = null;
        }

        if(pendingIntent != null) {
            pendingIntent.cancel();
            pendingIntent = null;
        }

    }
}
