package com.selterix;

import android.os.Binder;

/**
 * A local binder that hands the bound service to whoever bound it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
