/*
 * Holds the service only weakly, so a client that keeps the binder does not keep a destroyed
 * service alive. get() may then return null.
 */
package com.elravia.super_music_2pac;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound service to its clients in the same process.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
