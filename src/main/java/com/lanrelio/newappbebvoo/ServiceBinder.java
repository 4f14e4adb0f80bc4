/*
 * Carries the service through a WeakReference, so clients call serviceRef.get() and must handle
 * null once the service has been collected.
 */
package com.lanrelio.newappbebvoo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it gives the service itself, weakly held so
 * that a client's binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
