package com.mivorio.dev442089.app508799;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service. The service is held weakly, so get() can return
 * null once the service is gone.
 */
public class ServiceBinder<T extends Service> extends Binder {

    /**
     * Held weakly so a client keeping the binder doesn't keep a destroyed service in memory.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
