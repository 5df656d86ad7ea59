/*
 * Stand-in for the HeyTap OpenID SDK's com.heytap.openid.IOpenID (an AIDL interface), written for
 * this project with only the members the app's code uses (the SDK is not served here). The app's
 * code makes the getSerID transaction itself through the proxy's binder, so the proxy has a public
 * binder field and a no-argument constructor.
 */
package com.heytap.openid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IOpenID extends IInterface {

  abstract class Stub extends Binder implements IOpenID {
    public static final String DESCRIPTOR = "com.heytap.openid.IOpenID";
    public static final int TRANSACTION_getSerID = 1;

    public static class Proxy implements IOpenID {
      public IBinder mRemote;

      @Override
      public IBinder asBinder() {
        return mRemote;
      }
    }
  }
}
