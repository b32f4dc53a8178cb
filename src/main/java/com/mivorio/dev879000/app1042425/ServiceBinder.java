/*
 * Gives bound clients their service through a weak reference, which alone does not keep the
 * service alive.
 */
package com.mivorio.dev879000.app1042425;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
