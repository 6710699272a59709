/*
 * Base dialog fragment that logs its creation through EventLog and asks to be retained across
 * activity recreation, with a helper that routes dismissal through its own onDismiss callback.
 */
package jp.co.welrirel.android.passnow.dialog;

import android.app.DialogFragment;
import android.os.Bundle;

import jp.co.welrirel.android.passnow.util.EventLog;

/**
 * ログ機能を具備し、インスタンスを保持するようにしたダイアログフラグメントクラスです。
 */
public class LoggingDialogFragment extends DialogFragment {

    /**
     * 現在のパラメータのタグ文字列（クラス名）です。
     */
    protected static final String CURRENT_CLASS_TAG =
            LoggingDialogFragment.class.getSimpleName() + "-";
    
    /**
     * ダイアログフラグメントを消します。
     */
    protected void dialogFragmentDismiss() 
    {
        // Passes the current dialog to this fragment's onDismiss callback rather than calling
        // dismiss().
        onDismiss(getDialog());
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        EventLog.logInfoEvent(CURRENT_CLASS_TAG + "onCreate");
        
        // Retaining keeps this instance, with its fields, when the activity is recreated for a
        // configuration change.
        setRetainInstance(true);
    }
}
