/*
 * Restarts the driving service once the device has finished booting, but only while automatic trip
 * detection is enabled.
 */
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
 * After the phone starts, resumes automatic trip detection: starts DrivingService with
 * Driving.PhoneBoot and sets up the keep-alive alarm again, as alarms do not outlive a restart.
 */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context or intent, or any action other than boot completed, is ignored.
        if (context == null || intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        if (!LibSettings.Companion.get(context).getAutomaticTripDetectionEnabled()) {
            return;
        }
        // After a boot the receiver may run in a new process, so the logger is set up before the
        // service is started.
        Logger.INSTANCE.initIfNeeded(context);
        Intent serviceIntent = new Intent(context, DrivingService.class).setAction(DrivingService.ACTION_PHONE_BOOT);
        // On Android 8 and later this starts a foreground service, which must then call
        // startForeground promptly. On earlier versions the service is started normally.
        ContextCompat.startForegroundService(context, serviceIntent);
        KeepAliveAlarmManager.INSTANCE.setUp(context);
    }
}
