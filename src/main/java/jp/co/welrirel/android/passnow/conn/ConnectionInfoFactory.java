/*
 * Builds ConnectionInfo in two ways. createInfo starts from reset defaults and loads only the
 * application fields, while createInfoFromBundle passes everything to the bundle constructor.
 */
package jp.co.welrirel.android.passnow.conn;

import android.os.Bundle;

import jp.co.welrirel.android.passnow.PassnowApplication;

public class ConnectionInfoFactory
{
  public static ConnectionInfo createInfo( PassnowApplication app )
  {
    ConnectionInfo info = new ConnectionInfo( );
    info.loadFromApplication(app);
    return info;
  }

  public static ConnectionInfo createInfoFromBundle( PassnowApplication app, Bundle data, int msgType, int realFunction )
  {
    return new ConnectionInfo(app,data,msgType,realFunction);
  }
}
