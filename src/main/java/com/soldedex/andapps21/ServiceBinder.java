package com.soldedex.andapps21;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands its clients: a weak reference to the service itself, so a client can
 * reach it as long as it is alive ({@code serviceReference.get()} can come back empty).
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
