package com.ralsator.souratalkahfnasseralqatami;

import android.os.Binder;

import java.lang.ref.WeakReference;

//*****************************************************************************
//
// Binder a local service returns from onBind: the bound screen reaches the
// service itself through the weak reference.
//
//*****************************************************************************

public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so the binder does not keep the service alive; get() returns null once the service is
     * collected.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
