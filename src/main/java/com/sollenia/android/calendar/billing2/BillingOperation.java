/*
 * Template for one blocking request to the Play Store in-app billing service. executeRequest binds
 * to the service and waits on a ServiceWaiter until the binder arrives. It then lets the subclass
 * run performRequest and unbinds. Finally it reads the response code and either passes the bundle
 * to parseResponse or maps the failure to an error BillingResult. Subclasses supply only
 * performRequest and parseResponse. It blocks until the connection callback fires, so it has to
 * run off the main thread.
 */
package com.sollenia.android.calendar.billing2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import com.android.vending.billing.IInAppBillingService;

public abstract class BillingOperation<T> {

    String responseCodeKey = "RESPONSE_CODE";

    public BillingOperation(String tag) {
        String logPrefix = "[" + tag + "] ";
    }

    public BillingResult<T> execute(Context context) {
        long timeStart = System.currentTimeMillis();
        BillingResult<T> result = executeRequest(context);
        long timeTotal = System.currentTimeMillis() - timeStart;
        log(String.format("result (%sms): %s", timeTotal, result));
        return result;
    }

    private BillingResult<T> executeRequest(Context context) {
        // Binding through the application context ties the service connection to the application
        // rather than to whatever context the caller passed in.
        context = context.getApplicationContext();

        int resultCode;
        // Connection callbacks are delivered on the main thread, so waiting for one there would
        // block forever. Calls from the main thread are therefore rejected with an exception.
        boolean inMainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
        if (inMainThread) {
            throw new RuntimeException("not in main thread");
        }
        try {
            log("connect...");
            ServiceWaiter waiter = bindToService(context);

            log("retrieve service...");
            IInAppBillingService billingService = waiter.awaitService();

            log("perform request...");
            Bundle skuDetails = performRequest(billingService);

            log("disconnect...");
            context.unbindService(waiter);

            log("parse response...");
            // A code of 0 means success. Any other code goes through toResponseCode, for example 3
            // becomes 515.
            int response = skuDetails.getInt(responseCodeKey);
            if (response == 0) {
                return BillingResult.success(parseResponse(skuDetails));
            }
            resultCode = BillingResult.toResponseCode(response);
        } catch (RemoteException e) {
            resultCode = 21;
            e.printStackTrace();
        } catch (InterruptedException e) {
            resultCode = 22;
        } catch (BillingException e) {
            resultCode = e.getResponseCode();
        }
        return BillingResult.error(resultCode);
    }

    abstract Bundle performRequest(IInAppBillingService billingService) throws RemoteException;

    abstract T parseResponse(Bundle response);

    private ServiceWaiter bindToService(Context context) throws BillingException {
        // Resolves the bind intent restricted to the Play Store package and checks that the first
        // match belongs to that package and names a class. Only then does it bind to that explicit
        // component.
        Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        final String playStorePackage = "com.android.vending";
        billingIntent.setPackage(playStorePackage);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> intentServices = pm.queryIntentServices(billingIntent, 0);
        // Codes 17, 19 and 18 separate three cases: no matching service, a match outside the
        // package or without a class, and a failed bindService call.
        if (intentServices == null || intentServices.isEmpty()) {
            throw new BillingException(17);
        }
        ResolveInfo resolveInfo = intentServices.get(0);
        if (resolveInfo.serviceInfo == null) {
            throw new BillingException(17);
        }

        String packageName = resolveInfo.serviceInfo.packageName;
        String className = resolveInfo.serviceInfo.name;
        if (!playStorePackage.equals(packageName) || className == null) {
            throw new BillingException(19);
        }
        Intent serviceIntent = new Intent(billingIntent);
        serviceIntent.setComponent(new ComponentName(packageName, className));

        ServiceWaiter serviceConnection = new ServiceWaiter();
        boolean bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (bound) {
            return serviceConnection;
        } else {
            throw new BillingException(18);
        }
    }

    protected void log(String message) {
    }

    /**
     * Hands the binder from the connection callback to the waiting request thread. The serviceRef
     * monitor guards both the set and the wait loop, and the loop re-checks after each wake-up.
     */
    private static class ServiceWaiter implements ServiceConnection {
        private final AtomicReference<IInAppBillingService> serviceRef = new AtomicReference<>();

        IInAppBillingService awaitService() throws InterruptedException {
            synchronized (serviceRef) {
                while (serviceRef.get() == null) {
                    serviceRef.wait();
                }
            }
            return serviceRef.get();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (serviceRef) {
                serviceRef.set(IInAppBillingService.Stub.asInterface(service));
                serviceRef.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
