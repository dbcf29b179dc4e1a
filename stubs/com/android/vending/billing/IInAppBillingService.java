// Stand-in for Google Play's In-app Billing v3 AIDL interface (IInAppBillingService.aidl): the interface only,
// with the calls billing2 makes. The Play Store service is not present here, so binding to it fails and billing2
// reports billing unavailable; no proxy to a remote service is written.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    abstract class Stub extends android.os.Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IInAppBillingService) {
                return (IInAppBillingService) iin;
            }
            // Generated AIDL code wraps a remote binder in a proxy; this stub throws instead.
            throw new UnsupportedOperationException("no Play billing service in this build");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
