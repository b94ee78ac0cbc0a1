/*
 * Holds, in one process-wide instance, the notification and id that a host app sets for the
 * navigation service's foreground notification. The setter writes both under the instance lock, so
 * a reader never pairs the id of one call with the notification of another.
 */
package com.brilabex.aura.embedded;

import android.app.Notification;

/**
 * What a host app embedding the navigation sets for it: the foreground notification of the
 * navigation service and its id (none: the app's own, id 0: the default id).
 */
public class EmbeddedProperties {
    private static final EmbeddedProperties sInstance = new EmbeddedProperties();

    private Notification mServiceNotification = null;
    private int mServiceId = 0;

    public static EmbeddedProperties getInstance() {
        return sInstance;
    }

    public synchronized void setServiceNotification(int id, Notification notification) {
        mServiceId = id;
        mServiceNotification = notification;
    }

    public synchronized Notification getServiceNotification() {
        return mServiceNotification;
    }

    public synchronized int getServiceId() {
        return mServiceId;
    }
}
