/*
 * A Binder that holds a direct reference to the service. Clients in the same process cast the
 * IBinder back and call getService.
 */
package com.elbeno.songandlyrics.wahyudev;

import android.os.Binder;

/**
 * The binder that a service's onBind returns, handing the service to the client that binds.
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
