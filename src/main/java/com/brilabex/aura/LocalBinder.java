/*
 * Carries a service object through onBind so that a client in the same process can call getService
 * on the cast IBinder.
 */
package com.brilabex.aura;

import android.os.Binder;

/**
 * Hands a service running in this process to the client that bound it.
 */
public class LocalBinder<S> extends Binder {
    private final S mService;

    public LocalBinder(S service) {
        mService = service;
    }

    public S getService() {
        return mService;
    }
}
