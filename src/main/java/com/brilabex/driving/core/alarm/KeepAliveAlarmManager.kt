/*
 * An inexact repeating alarm starts DrivingService with the wake-up action. setUp and cancel build
 * the same PendingIntent, with the same request code and intent, so cancel removes exactly the
 * alarm that setUp scheduled.
 */
package com.brilabex.driving.core.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.brilabex.driving.DrivingService
import com.brilabex.driving.core.common.ExtensionsKt

/**
 * Wakes DrivingService with Driving.WakeUp every fifteen minutes (inexact), so the system does
 * not keep it stopped while trips are to be detected.
 */
object KeepAliveAlarmManager {
    private fun getPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, DrivingService::class.java).setAction(DrivingService.ACTION_WAKE_UP)
        val flags = ExtensionsKt.asImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)
        // From Android O on, the alarm starts the service as a foreground service, because
        // background service starts are restricted there.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent.getForegroundService(context, 0, intent, flags)
        } else {
            PendingIntent.getService(context, 0, intent, flags)
        }
    }

    fun setUp(context: Context) {
        // The first firing is one interval from now, not immediate. Calling setUp again replaces
        // the earlier alarm because the PendingIntent is equal, and without an AlarmManager
        // nothing is scheduled.
        ExtensionsKt.getAlarmManager(context)?.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
            AlarmManager.INTERVAL_FIFTEEN_MINUTES,
            getPendingIntent(context)
        )
    }

    fun cancel(context: Context) {
        ExtensionsKt.getAlarmManager(context)?.cancel(getPendingIntent(context))
    }
}
