// Stand-in for the Samsung In-App Purchase service interface (IAP 2), in the form AIDL gives it,
// with only what SamsungIapHelper calls. The service behind it is the IAP package's; tests play it.
package com.sec.android.iap;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAPConnector extends IInterface {
    Bundle init(int mode) throws RemoteException;

    Bundle getItemList(int mode, String packageName, String itemGroupId, int startNum, int endNum, String itemType) throws RemoteException;

    abstract class Stub extends Binder implements IAPConnector {
        private static final String DESCRIPTOR = "com.sec.android.iap.IAPConnector";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind a binder of this process; null for none. */
        public static IAPConnector asInterface(IBinder obj) {
            // A binder of another process gives null here; AIDL's generated asInterface wraps it
            // in a proxy instead.
            return obj == null ? null : (IAPConnector) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
