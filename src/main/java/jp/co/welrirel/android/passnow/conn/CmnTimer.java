/*
 * Wraps one-shot scheduling of a single TimerTask on a daemon Timer. The started flag means a
 * repeated start, or a stop without a start, does nothing. All three methods synchronize on the
 * instance.
 */
package jp.co.welrirel.android.passnow.conn;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.welrirel.android.passnow.util.DebugLog;

public class CmnTimer
{
  AbstractConnectionThread owner;
  int       delayMillis;
  TimerTask task;
  Timer     timer;

  boolean started = false;

  public CmnTimer( AbstractConnectionThread thread, int delay, TimerTask run )
  {
    // A daemon timer thread does not keep the process alive on its own.
    timer = new Timer( true );
    delayMillis = delay;
    owner = thread;
    task = run;
    started = false;
  }

  public synchronized void start( )
  {
    if( !started )
    {
      if( DebugLog.debugEnabled )
      {
        DebugLog.logDebug( "[CmnTimer] start " + delayMillis + "msec timer" );
      }
      started = true;
      timer.schedule( task, delayMillis );
    }
  }

  public synchronized void stop( )
  {
    if( started )
    {
      if( DebugLog.debugEnabled )
      {
        DebugLog.logDebug( "[CmnTimer]stop timer" );
      }
      started = false;
      // Cancels both the task and the timer, so the timer's background thread ends as well.
      task.cancel( );
      if( timer != null )
      {
        timer.cancel( );
      }
    }
  }

  public synchronized void release( )
  {
    if( timer != null )
    {
      timer.cancel( );
    }
    timer = null;
  }
}
