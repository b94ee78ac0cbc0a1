/*
 * Checks the parts that act outside the service. The geofence and boot receivers start
 * DrivingService only when automatic trip detection is on. LocationProviderReceiver's LiveData
 * follows the enabled providers, BackupNotification keeps a notification to show later, and
 * PermissionsUtils asks only for permissions not yet granted. Each test starts from TestSdk.reset,
 * with no user.
 */
package com.brilabex.driving

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import androidx.core.app.NotificationCompat
import com.brilabex.driving.core.common.PermissionsUtils
import com.brilabex.driving.notification.BackupNotification
import com.brilabex.driving.receivers.BootReceiver
import com.brilabex.driving.receivers.GeofenceReceiver
import com.brilabex.driving.receivers.LocationProviderReceiver
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val context get() = TestSdk.context
    private val app get() = shadowOf(context as Application)

    @Before
    fun setUp() = TestSdk.reset()

    @Test
    fun geofenceAndBootStartTheServiceOnlyWithAutomaticDetection() {
        // The receiver passes gms_error_code on to the service intent unchanged, as checked below.
        val geofence = Intent("com.google.android.location.GEOFENCE").putExtra("gms_error_code", -1)
        GeofenceReceiver().onReceive(context, geofence)
        BootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        // With automatic detection off, neither receiver starts anything.
        assertNull(app.nextStartedService)

        LibSettings.get(context).automaticTripDetectionEnabled = true
        GeofenceReceiver().onReceive(context, geofence)
        app.nextStartedService.run {
            assertEquals(DrivingService.ACTION_GEOFENCE, action)
            assertEquals(DrivingService::class.java.name, component!!.className)
            assertEquals(-1, getIntExtra("gms_error_code", 0))
        }
        // Boot also schedules a single repeating alarm every fifteen minutes whose intent carries
        // ACTION_WAKE_UP.
        BootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(DrivingService.ACTION_PHONE_BOOT, app.nextStartedService.action)
        val alarm = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.single()
        assertEquals(DrivingService.ACTION_WAKE_UP, shadowOf(alarm.operation).savedIntent.action)
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval)
    }

    @Test
    fun locationProviderLiveDataFollowsTheProviders() {
        val locationManager = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // With GPS and fused both off, the LiveData starts false.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locationManager.setProviderEnabled(LocationManager.FUSED_PROVIDER, false)
        val liveData = LocationProviderReceiver(context).isLocationProviderEnabledLiveData()
        assertEquals(false, liveData.value)
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The change reaches the LiveData only through the providers-changed broadcast, which is
        // delivered when the main looper idles.
        context.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
        ShadowLooper.idleMainLooper()
        assertEquals(true, liveData.value)
    }

    @Test
    fun backupNotificationIsSavedAndRestored() {
        // Nothing has been saved yet, so restore gives null.
        assertNull(BackupNotification.INSTANCE.restore(context))
        // The app icon is set here because the notification below has no small icon of its own.
        context.applicationInfo.icon = android.R.drawable.ic_menu_mylocation
        val shown = NotificationCompat.Builder(context, "trips").setContentTitle("Detecting").setContentText("Drive safely").build()
        BackupNotification.INSTANCE.save(context, shown, 4275)
        // restore gives the notification and its id together, and the channel, title and text must
        // survive the round trip.
        val (restored, id) = BackupNotification.INSTANCE.restore(context)
        assertEquals(4275, id)
        assertEquals("trips", restored.channelId)
        assertEquals("Detecting", restored.extras.getCharSequence("android.title").toString())
        assertEquals("Drive safely", restored.extras.getCharSequence("android.text").toString())
        // startForeground refuses a notification without a small icon: the app's icon is used.
        assertEquals(android.R.drawable.ic_menu_mylocation, restored.smallIcon.resId)
    }

    @Test
    fun ensurePermissionsAsksForWhatTheSdkLevelNeeds() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        PermissionsUtils(activity).ensurePermissions()
        shadowOf(activity).lastRequestedPermission.run {
            // With nothing granted, one request with code 1098 asks for fine location and activity
            // recognition together.
            assertEquals(1098, requestCode)
            assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION), requestedPermissions)
        }
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION)
        // A new activity, built after both are granted, makes no request at all.
        val again = Robolectric.buildActivity(Activity::class.java).setup().get()
        PermissionsUtils(again).ensurePermissions()
        assertNull(shadowOf(again).lastRequestedPermission)
    }
}
