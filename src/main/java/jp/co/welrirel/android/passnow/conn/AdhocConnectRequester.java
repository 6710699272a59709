package jp.co.welrirel.android.passnow.conn;

import android.content.Context;

import jp.co.welrirel.android.passnow.protocol.entry.WifiInfoRequest;
import jp.co.welrirel.android.passnow.util.AppContextHolder;
import jp.co.welrirel.android.passnow.util.DebugLog;

/**
 * Worker thread that makes up to 15 attempts to bring up the link described by a WifiInfoRequest.
 * It ends as soon as the session for function 13 exists.
 */
class AdhocConnectRequester
  extends Thread
  implements Runnable
{
  AbstractConnectionThread connection = null;
  Context          context     = AppContextHolder.getContext( );
  /**
   * Defaults to the no-op controller and is replaced only when the given context is an
   * AbstractConnectionService.
   */
  ConnectionController         controller  = NoOpConnectionController.getInstance( );
  WifiInfoRequest  credentials = null;

  public AdhocConnectRequester( AbstractConnectionThread task, Context context, WifiInfoRequest request )
  {
    super( );
    setName( "WifiAdhocConnectRequester" );
    if( task != null )
    {
      connection = task;
    }
    if( context != null )
    {
      this.context = context;
    }
    if( this.context != null && this.context instanceof AbstractConnectionService )
    {
      controller = (AbstractConnectionService) context;
    }
    credentials = request;
  }

  @Override
  public void run( )
  {
    WifiInfoRequest request = credentials;
    if( request != null )
    {
      if( DebugLog.debugEnabled )
      {
        DebugLog.logDebug(
            "WifiAdhocConnectRequester() ssid=" + request.networkName + " pass=****"
                + " hostip=" + request.hostIpAddress );
      }
      // Makes sure the function 13 Wi-Fi session is started and passes on the host IP before
      // polling begins.
      controller.ensureWifiSession( connection );
      controller.setPartnerIpAddress( request.hostIpAddress );

      // At most 15 attempts. An existing session, a match or an abort ends the loop early. The
      // last attempt runs the failure handling.
      for( int i = 0; i < 15; i++ )
      {
        if( connection.functionManager.getContinuousThreadFromFunction( 13 ) != null )
        {
          // done
          return;
        }
        if( shouldAbort( ) )
        {
          if( DebugLog.debugEnabled )
          {
            DebugLog.logWarning( "WifiAdhocConnectRequester() canceled(1)" );
          }
          handleGroupOwnerFailure( );
          break;
        }
        if( DebugLog.debugEnabled )
        {
          DebugLog.logDebug( "WifiAdhocConnectRequester() connection wait..." );
        }
        // stopWifiConnector is issued once, on the first attempt only.
        if( i == 0 )
        {
          controller.stopWifiConnector( );
        }
        // Re-checked after stopWifiConnector, so a cancel raised during that call is caught before matching.
        if( shouldAbort( ) )
        {
          if( DebugLog.debugEnabled )
          {
            DebugLog.logWarning( "WifiAdhocConnectRequester() canceled(2)" );
          }
          handleGroupOwnerFailure( );
          break;
        }
        if( DebugLog.debugEnabled )
        {
          DebugLog.logDebug( "WifiAdhocConnectRequester() i=" + i + " WIFIINFO_REQ wakeup -> connect()" );
        }
        if( controller.connectToAdhocAccessPoint( request.networkName,
            request.passphrase ) )
        {
          // connected
          controller.setPartnerIpAddress( request.hostIpAddress );
          if( DebugLog.debugEnabled )
          {
            DebugLog.logDebug( "WifiAdhocConnectRequester() i=" + i + " break;" );
          }
          // A cancel at this point is only logged, and the loop still ends as a success.
          if( shouldAbort( ) && DebugLog.debugEnabled )
          {
            DebugLog.logWarning( "WifiAdhocConnectRequester() canceled(3)" );
          }
          break;
        }

        // The session may have appeared during connectToAdhocAccessPoint. In that case exit
        // without running the failure handling.
        if( connection.functionManager.getContinuousThreadFromFunction( 13 ) != null )
        {
          break;
        }
        // Only the last attempt (i == 14) reports failure; earlier attempts just loop again.
        if( i == 14 )
        {
          handleGroupOwnerFailure( );
        }
        else if( DebugLog.debugEnabled )
        {
          DebugLog.logDebug( "WifiAdhocConnectRequester() i=" + i + " continue re-connect" );
        }
      }
    }
  }

  /**
   * Cleans up after a failed group owner setup. Does nothing when connection is null, when the
   * controller has no Wi-Fi connector, or when function 13 is already gone.
   */
  void handleGroupOwnerFailure( )
  {
    if( connection != null )
    {
      if( controller.hasNoWifiConnector( ) )
      {
        DebugLog.logErrorMessage( "failed. group owner create is failed -> already init. through" );
      }
      else
      {
        if( connection.functionManager.isExistFunction( 13 ) )
        {
          // With an active function: send the alert and session -1 first, then clear function 13.
          // Otherwise ask the controller to cancel through cancelConnection(connection, 13).
          if( connection.isReady( ) )
          {
            DebugLog.logErrorMessage( "failed. group owner create is failed -> clearFunction()" );
            controller.getNotifier( ).sendAlert( 13 );
            controller.getBroadcaster( ).sendCreateSession( 2, -1 );
            connection.functionManager.clearFunction( 13 );
          }
          else
          {
            DebugLog.logErrorMessage( "failed. group owner create is failed -> cancelConnection()" );
            controller.cancelConnection( connection, 13 );
          }
        }
        else
        {
          DebugLog.logErrorMessage( "failed. group owner create is failed -> already init(Wifi TimeOut). through" );
        }
      }
    }
  }

  /**
   * All three conditions are evaluated without short-circuit, so the missing-function warning is
   * logged even when already canceled. Requires a non-null connection.
   */
  boolean shouldAbort( )
  {
    boolean canceled = false;
    if( connection.isCancelRequested( ) )
    {
      canceled = true;
    }
    if( controller.hasNoWifiConnector( ) )
    {
      canceled = true;
    }
    if( !connection.functionManager.isExistFunction( 13 ) )
    {
      canceled = true;
      if( DebugLog.debugEnabled )
      {
        DebugLog.logWarning( "WifiAdhocConnectRequester() not found WF function aborted" );
      }
    }
    return canceled;
  }
}
