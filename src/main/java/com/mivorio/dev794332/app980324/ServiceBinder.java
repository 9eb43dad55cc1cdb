/*
 * Hands a bound service to its clients through a weak reference, so a client must check get() for
 * null.
 */
package com.mivorio.dev794332.app980324;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** What a bound service hands its clients: the service itself, held weakly. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
