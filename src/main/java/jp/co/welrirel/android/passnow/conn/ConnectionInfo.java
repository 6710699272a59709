/*
 * Holds the data for one connection request in mutable fields. They are filled either from an
 * Android Bundle, with the application's version and telephony flag laid over it, or one by one
 * through setters after a reset. Every constructor starts from reset, so any field not supplied
 * reads as null, 0 or false. equals compares every field, while hashCode uses mode alone.
 * getEffectiveMode and syncModeWithRealFunction link mode and realFunction, with mode 1000
 * deferring to realFunction.
 */
package jp.co.welrirel.android.passnow.conn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import jp.co.welrirel.android.passnow.PassnowApplication;
import jp.co.welrirel.android.passnow.notify.NotifyItemData;

/**
 * Snapshot of one connection request: partner identity, notification content, file or URL to send,
 * SMS data, and the mode/realFunction pair. Unset fields hold null, 0 or false.
 */
public class ConnectionInfo
{
  /**
   * Set only through setPassphrase, yet still compared in equals, so two infos built from the same
   * bundle differ once one of them gets a passphrase.
   */
  private String passphrase;
  /**
   * Stored as text. When filled from the application it is exactly "true" or "false", and
   * hasTelephony() treats any other value, including null, as false.
   */
  private String hasTelephony;

  /**
   * Message type given to the constructor or setMode; it is the only input to hashCode.
   */
  private int    mode;
  private String partnerWifiMac;
  private String partnerMac;
  private String partnerDeviceName;
  private String phoneNumber;
  private String notifyTitle;
  private String notifyText;
  private String notifySubText;
  private String notifyTickerText;
  private String incomingPerson;
  /**
   * Copied from the notify item's modify time; stays 0 when the bundle carries no notify item.
   */
  private long   notifyTime;
  private Bitmap notifyImage;
  private String notifyPackageName;
  private String notifyAppName;
  /**
   * Read from "passnow_incoming_status"; 0 when the key is absent or after reset.
   */
  private int    incomingStatus;
  private String sendFilePath;
  private String sendUrl;
  private String sendMimeType;
  /**
   * Second function code. It is read in place of mode when mode is 1000, and
   * syncModeWithRealFunction copies it into mode.
   */
  private int    realFunction;
  private String appVersion;
  private String networkName;
  /**
   * Read from "TetherInfo" in the bundle; false when the key is absent.
   */
  private boolean tetherInfo;
  private String smsNumber;

  private String smsBody;
  private int    messageId;
  private int audioNumber;

  /**
   * Package-private; used by ConnectionInfoFactory.createInfo, which loads the application fields
   * next, so every other field keeps its reset default until a setter fills it.
   */
  ConnectionInfo( )
  {
    reset( );
  }

  /**
   * With a null bundle only mode and realFunction are set. With a bundle, absent keys keep their
   * defaults (null, 0, false). In both cases a non-null app then overwrites appVersion and
   * hasTelephony, so the bundle's "HasTelephony" value survives only when app is null.
   */
  public ConnectionInfo( PassnowApplication app, Bundle data, int msgType, int realFunction )
  {
    // Starting from reset means any key missing from the bundle leaves its field at null, 0 or
    // false.
    reset( );
    if( data == null )
    {
      // Without a bundle only the two codes are kept; every partner, notification, send and SMS
      // field stays empty.
      mode = msgType;
      this.realFunction = realFunction;
    }
    else
    {
      // Each getString passes null as the default, so an absent key leaves the field null, just as
      // reset left it.
      partnerWifiMac = data.getString( "PartnerWifiMacAddress", null );
      partnerMac = data.getString( "PartnerMacAddress", null );
      partnerDeviceName = data.getString( "PartnerDeviceName", null );
      hasTelephony = data.getString( "HasTelephony", null );
      phoneNumber = data.getString( "PhoneNumber", null );
      incomingPerson = data.getString( "passnow_incoming_person", null );

      // The stored value is cast to NotifyItemData, so a value of another type under this key
      // throws ClassCastException. A missing key gives null and skips the whole block.
      NotifyItemData notify = (NotifyItemData) data.get( "passnow_notify_itemdata" );
      if( notify != null )
      {
        notifyTitle = notify.getTitle( );
        notifyText = notify.getText( );
        notifySubText = notify.getSubText( );
        notifyTickerText = notify.getTickerText( );
        notifyTime = notify.getModifyTime( );
        byte[] img = notify.getIcon( );
        // Decodes the whole icon array from offset 0. BitmapFactory returns null for bytes it
        // cannot decode, so notifyImage can be null even when a notify item is present.
        notifyImage = BitmapFactory.decodeByteArray( img, 0, img.length );
        notifyPackageName = notify.getPackageName( );
        notifyAppName = notify.getAppName( );
      }

      // Absent int and boolean keys read as 0 and false, the same values reset sets.
      incomingStatus = data.getInt( "passnow_incoming_status", 0 );
      sendFilePath = data.getString( "passnow_send_filepath", null );
      sendUrl = data.getString( "passnow_send_url", null );
      sendMimeType = data.getString( "passnow_send_mimetype", null );
      tetherInfo = data.getBoolean( "TetherInfo", false );
      smsNumber = data.getString( "smsnumber",null );

      smsBody = data.getString( "messagebody", null );
      messageId = data.getInt( "messageid", 0 );
      audioNumber = data.getInt( "audio_number", 0 );

      // passphrase and networkName are never read from the bundle; only their setters fill them.
      mode = msgType;
      this.realFunction = realFunction;
    }

    // Applied after either branch. With app null, appVersion stays null and hasTelephony keeps the
    // bundle's value, or null.
    if( app != null )
    {
      appVersion = app.getVersionCodeString( );
      hasTelephony = app.hasTelephony( ) ? "true" : "false";
    }
  }

  public String getPassphrase( )
  {
    return passphrase;
  }

  public boolean isTetherInfo( )
  {
    return tetherInfo;
  }

  public String getSmsNumber( )
  {
    return smsNumber;
  }

  public String getSmsBody( )
  {
    return smsBody;
  }

  public int getMessageId( )
  {
    return messageId;
  }

  public int getAudioNumber( )
  {
    return audioNumber;
  }


  /**
   * Restores every field to null, 0 or false. A field added to this class must also be cleared
   * here, read in the bundle constructor if it travels in bundles, and compared in equals;
   * otherwise instances built by different paths will not match.
   */
  public void reset( )
  {
    mode = 0;
    partnerWifiMac = null;
    partnerMac = null;
    partnerDeviceName = null;
    hasTelephony = null;
    phoneNumber = null;
    notifyTitle = null;
    notifyText = null;
    notifySubText = null;
    notifyTickerText = null;
    incomingPerson = null;
    notifyTime = 0;
    notifyImage = null;
    notifyPackageName = null;
    notifyAppName = null;
    incomingStatus = 0;
    sendFilePath = null;
    sendUrl = null;
    sendMimeType = null;
    realFunction = 0;
    appVersion = null;
    networkName = null;
    passphrase = null;
    tetherInfo = false;
    smsNumber = null;

    smsBody = null;
    messageId = 0;
    audioNumber = 0;
  }

  /**
   * Changes mode alone and leaves realFunction as it was, so getEffectiveMode follows the new
   * value unless that value is 1000.
   */
  public void setMode( int msgType )
  {
    mode = msgType;
  }

  public void setPartnerWifiMac( String macAddress )
  {
    partnerWifiMac = macAddress;
  }

  /**
   * Sets the same two values the constructor takes from a non-null app. application must not be
   * null, because it is dereferenced with no check.
   */
  public void loadFromApplication( PassnowApplication application )
  {
    appVersion = application.getVersionCodeString( );
    hasTelephony = application.hasTelephony( ) ? "true" : "false";
  }

  public int getMode( )
  {
    return mode;
  }

  public void setRealFunction( int value )
  {
    realFunction = value;
  }

  public void setPartnerMac( String address )
  {
    partnerMac = address;
  }

  /**
   * Mode 1000 means the realFunction field holds the effective mode. Mode 1000 with realFunction 5
   * returns 5; mode 3 returns 3 whatever the realFunction.
   */
  public int getEffectiveMode( )
  {
    if( mode == 1000 )
    {
      return realFunction;
    }
    return mode;
  }

  public void setPartnerDeviceName( String deviceName )
  {
    partnerDeviceName = deviceName;
  }

  /**
   * Copies realFunction into mode. For example, realFunction 7 gives mode 7, and getEffectiveMode
   * then also returns 7.
   */
  public void syncModeWithRealFunction( )
  {
    setMode( getRealFunction( ) );
  }

  public void setHasTelephony( String yesOrNo )
  {
    hasTelephony = yesOrNo;
  }

  public String getPartnerWifiMac( )
  {
    return partnerWifiMac;
  }

  /**
   * One of only two ways to fill networkName; equals compares it like the other string fields.
   */
  public void setNetworkName( String name )
  {
    networkName = name;
  }

  public String getPartnerMac( )
  {
    return partnerMac;
  }

  public void setPassphrase( String phrase )
  {
    passphrase = phrase;
  }

  public String getPartnerDeviceName( )
  {
    return partnerDeviceName;
  }

  public String getHasTelephony( )
  {
    return hasTelephony;
  }

  /**
   * Goes through every field before returning, keeping one flag, rather than stopping at the first
   * difference. String fields count as equal when both are null, or when both are set and equal by
   * String.equals; one null and one set makes the result false. For example, partnerMac null on
   * both sides passes, while null against "A" fails.
   */
  @Override
  public boolean equals( Object other )
  {
    ConnectionInfo that = null;
    boolean equal = true;
    if( other == null )
    {
      return false;
    }
    try
    {
      // A ClassCastException from this cast lands in the catch, so any object that is not a
      // ConnectionInfo compares unequal instead of throwing.
      that = (ConnectionInfo) other;
    }
    catch( Exception e )
    {
      return false;
    }

    if( that.mode != mode )
    {
      equal = false;
    }
    // This pattern repeats for each String field below: it is entered only if either side is set,
    // and then both sides must be set and equal.
    if( partnerWifiMac != null || that.partnerWifiMac != null )
    {
      if( partnerWifiMac != null && that.partnerWifiMac != null )
      {
        if( !that.partnerWifiMac.equals( partnerWifiMac ) )
        {
          equal = false;
        }
      }
      else
      {
        equal = false;
      }
    }
    if( partnerMac != null || that.partnerMac != null )
    {
      if( partnerMac != null && that.partnerMac != null )
      {
        if( !that.partnerMac.equals( partnerMac ) )
        {
          equal = false;
        }
      }
      else
      {
        equal = false;
      }
    }
    if( partnerDeviceName != null || that.partnerDeviceName != null )
    {
      if( partnerDeviceName != null && that.partnerDeviceName != null )
      {
        if( !that.partnerDeviceName.equals( partnerDeviceName ) )
        {
          equal = false;
        }
      }
      else
      {
        equal = false;
      }
    }
    if( hasTelephony != null || that.hasTelephony != null )
    {
      if( hasTelephony != null && that.hasTelephony != null )
      {
        if( !that.hasTelephony.equals( hasTelephony ) )
        {
          equal = false;
        }
      }
      else
      {
        equal = false;
      }
    }
    if( phoneNumber != null || that.phoneNumber != null )
    {
      if( phoneNumber != null && that.phoneNumber != null )
      {
        if( !that.phoneNumber.equals( phoneNumber ) )
        {
          equal = false;
        }
      }
      else
      {
        equal = false;
      }
    }
    if( notifyTitle != null || that.notifyTitle != null )
    {
      if( notifyTitle != null && that.notifyTitle != null )
      {
        if( !that.notifyTitle.equals( notifyTitle ) )
        {
          equal = false;
        }
      }
      else
      {
        equal = false;
      }
    }
    if( notifyText != null || that.notifyText != null )
    {
      if( notifyText != null && that.notifyText != null )
      {
        if( !that.notifyText.equals( notifyText ) )
        {
          equal = false;
        }
      }
      else
      {
        equal = false;
      }
    }
    if( notifySubText != null || that.notifySubText != null )
    {
      if( notifySubText != null && that.notifySubText != null )
      {
        if( !that.notifySubText.equals( notifySubText ) )
        {
          equal = false;
        }
      }
      else
      {
        equal = false;
      }
    }
    if( notifyTickerText != null || that.notifyTickerText != null )
    {
      if( notifyTickerText != null && that.notifyTickerText != null )
      {
        if( !that.notifyTickerText.equals( notifyTickerText ) )
        {
          equal = false;
        }
      }
      else
      {
        equal = false;
      }
    }
    if( incomingPerson != null || that.incomingPerson != null )
    {
      if( incomingPerson != null && that.incomingPerson != null )
      {
        if( !that.incomingPerson.equals( incomingPerson ) )
        {
          equal = false;
        }
      }
      else
      {
        equal = false;
      }
    }
    // Primitive fields are compared directly with !=.
    if( notifyTime != that.notifyTime )
    {
      equal = false;
    }
    // images are only compared for presence, not content
    if( notifyImage == null && that.notifyImage != null || notifyImage != null && that.notifyImage == null )
    {
      equal = false;
    }
    if( notifyPackageName != null || that.notifyPackageName != null )
    {
      if( notifyPackageName != null && that.notifyPackageName != null )
      {
        if( !that.notifyPackageName.equals( notifyPackageName ) )
        {
          equal = false;
        }
      }
      else
      {
        equal = false;
      }
    }
    if( notifyAppName != null || that.notifyAppName != null )
    {
      if( notifyAppName != null && that.notifyAppName != null )
      {
        if( !that.notifyAppName.equals( notifyAppName ) )
        {
          equal = false;
        }
      }
      else
      {
        equal = false;
      }
    }
    if( incomingStatus != that.incomingStatus )
    {
      equal = false;
    }
    if( sendFilePath != null || that.sendFilePath != null )
    {
      if( sendFilePath != null && that.sendFilePath != null )
      {
        if( !that.sendFilePath.equals( sendFilePath ) )
        {
          equal = false;
        }
      }
      else
      {
        equal = false;
      }
    }
    if( sendUrl != null || that.sendUrl != null )
    {
      if( sendUrl != null && that.sendUrl != null )
      {
        if( !that.sendUrl.equals( sendUrl ) )
        {
          equal = false;
        }
      }
      else
      {
        equal = false;
      }
    }
    if( sendMimeType != null || that.sendMimeType != null )
    {
      if( sendMimeType != null && that.sendMimeType != null )
      {
        if( !that.sendMimeType.equals( sendMimeType ) )
        {
          equal = false;
        }
      }
      else
      {
        equal = false;
      }
    }
    // Compared raw, not through getEffectiveMode. Two infos with mode 3 but realFunction 1 and 2
    // are unequal, even though both report effective mode 3.
    if( realFunction != that.realFunction )
    {
      equal = false;
    }
    if( appVersion != null || that.appVersion != null )
    {
      if( appVersion != null && that.appVersion != null )
      {
        if( !that.appVersion.equals( appVersion ) )
        {
          equal = false;
        }
      }
      else
      {
        equal = false;
      }
    }
    if( networkName != null || that.networkName != null )
    {
      if( networkName != null && that.networkName != null )
      {
        if( !that.networkName.equals( networkName ) )
        {
          equal = false;
        }
      }
      else
      {
        equal = false;
      }
    }
    if( passphrase != null || that.passphrase != null )
    {
      if( passphrase != null && that.passphrase != null )
      {
        if( !that.passphrase.equals( passphrase ) )
        {
          equal = false;
        }
      }
      else
      {
        equal = false;
      }
    }
    if( tetherInfo != that.tetherInfo )
    {
      equal = false;
    }
    if( smsNumber != null || that.smsNumber != null )
    {
      if( smsNumber != null && that.smsNumber != null )
      {
        if( !that.smsNumber.equals( smsNumber ) )
        {
          equal = false;
        }
      }
      else
      {
        equal = false;
      }
    }

    if( smsBody != null || that.smsBody != null )
    {
      if( smsBody != null && that.smsBody != null )
      {
        if( !that.smsBody.equals( smsBody ) )
        {
          equal = false;
        }
      }
      else
      {
        equal = false;
      }
    }
    if( messageId != that.messageId )
    {
      equal = false;
    }
    if( audioNumber != that.audioNumber )
    {
      equal = false;
    }

    // True only when no comparison above cleared the flag.
    return equal;
  }

  public String getPhoneNumber( )
  {
    return phoneNumber;
  }

  public String getNotifyTitle( )
  {
    return notifyTitle;
  }

  public String getNotifyText( )
  {
    return notifyText;
  }

  /**
   * Uses mode only. equals requires equal modes, so equal instances always hash alike; instances
   * that share a mode but differ elsewhere fall into the same hash bucket.
   */
  @Override
  public int hashCode( )
  {
    return mode;
  }

  /**
   * Exact, case-sensitive match: "true" gives true, while "TRUE", "false" or null give false.
   */
  public boolean hasTelephony( )
  {
    return hasTelephony != null && hasTelephony.equals( "true" );
  }

  public String getNotifySubText( )
  {
    return notifySubText;
  }

  public String getNotifyTickerText( )
  {
    return notifyTickerText;
  }

  public String getIncomingPerson( )
  {
    return incomingPerson;
  }

  public long getNotifyTime( )
  {
    return notifyTime;
  }

  public Bitmap getNotifyImage( )
  {
    return notifyImage;
  }

  public String getNotifyPackageName( )
  {
    return notifyPackageName;
  }

  public String getNotifyAppName( )
  {
    return notifyAppName;
  }

  public int getIncomingStatus( )
  {
    return incomingStatus;
  }

  public String getSendFilePath( )
  {
    return sendFilePath;
  }

  public String getSendUrl( )
  {
    return sendUrl;
  }

  public String getSendMimeType( )
  {
    return sendMimeType;
  }

  public int getRealFunction( )
  {
    return realFunction;
  }

  public String getAppVersion( )
  {
    return appVersion;
  }

  public String getNetworkName( )
  {
    return networkName;
  }
}
