package com.telretra.tigrignaaudiobible;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the app's own clients by a local service. It holds the service weakly, so a
 * client that keeps the binder does not keep a destroyed service alive; get() may then be null.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
