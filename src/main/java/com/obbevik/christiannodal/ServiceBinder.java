/*
 * Wraps a service in a Binder so a local client can reach the instance; get() on serviceReference
 * returns null once the service has been garbage-collected.
 */
package com.obbevik.christiannodal;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's services from onBind. It hands the bound client the service
 * instance itself; the reference is weak so a held binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
