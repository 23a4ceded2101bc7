package com.rennono.PigeonSounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services: clients read the service from serviceRef. A weak
 * reference, so a binder kept by the system does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
