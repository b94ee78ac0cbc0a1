package com.brilabex.driving.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.brilabex.driving.DrivingService;
import com.brilabex.driving.LibSettings;
import com.brilabex.driving.core.alarm.KeepAliveAlarmManager;
import com.brilabex.driving.core.common.Logger;

/**
 * Starts DrivingService in the foreground on geofence broadcasts. From Android O the service must
 * then call startForeground promptly or the system stops it.
 */
public final class GeofenceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Context is mandatory
        if (context == null) {
            return;
        }

        // If automatic trip detection is disabled, do nothing
        if (!LibSettings.Companion.get(context).getAutomaticTripDetectionEnabled()) {
            return;
        }

        // Initialize logging
        Logger.INSTANCE.initIfNeeded(context);

        // Start DrivingService as a FOREGROUND service
        Intent serviceIntent = new Intent(context, DrivingService.class);
        serviceIntent.setAction(DrivingService.ACTION_GEOFENCE);

        // Copy data of the received intent, if any
        if (intent != null) {
            // Flags 0 copy only fields still unset, so the action set above is kept. The component
            // is never copied, so the target stays DrivingService.
            serviceIntent.fillIn(intent, 0);
        }

        // Start Driving service as foreground service with intent
        ContextCompat.startForegroundService(context, serviceIntent);

        // Set up the keep alive alarm
        KeepAliveAlarmManager.INSTANCE.setUp(context);
    }
}
