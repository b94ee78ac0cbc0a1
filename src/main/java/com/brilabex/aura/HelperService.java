/*
 * A base service that refuses binding and puts itself in the foreground under one id. It uses
 * either the embedded or default notification, or the current route notification.
 */
package com.brilabex.aura;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brilabex.aura.embedded.EmbeddedProperties;
import com.brilabex.aura.utils.GuiUtils;

public class HelperService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void startForegroundDefault() {
        Notification notification = EmbeddedProperties.getInstance().getServiceNotification();
        if (notification == null) {
            notification = GuiUtils.getDefaultNotification(this);
        }

        // The current foreground notification is removed before the new one is posted under the
        // same id.
        stopForeground(true);
        startForeground(getServiceId(), notification);
    }

    protected void startForegroundRoute() {
        Notification notification = GuiUtils.getCurrentRouteNotification();
        // When no route notification is available, the current foreground notification stays as it
        // is.
        if (notification != null) {
            stopForeground(true);
            startForeground(getServiceId(), notification);
        }
    }

    private int getServiceId() {
        int serviceId = EmbeddedProperties.getInstance().getServiceId();

        // Zero means no id was configured; Android does not accept 0 as a foreground notification
        // id, so a fixed fallback is used.
        if (serviceId == 0) {
            serviceId = 4275;
        }

        return serviceId;
    }

}
