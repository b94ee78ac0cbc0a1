/*
 * Runs as an unbound, non-sticky service that feeds a LocationProvidersListener from location
 * providers and from the orientation and accelerometer sensors, optionally logging provider data
 * to files. onCreate builds the listener, starts the fused provider with a fallback to the
 * standard one, and registers the sensors. onDestroy stops them and drops all references. The
 * companion object keeps the start intent so that repeated start or stop calls are skipped.
 */
package com.brilabex.aura.feature.gps

import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import android.os.Handler
import android.os.IBinder
import com.brilabex.aura.BrilabexMain
import com.brilabex.aura.settings.SettingsIni
import com.brilabex.aura.utils.Utils

class LocationService : Service() {

    private var locationListener: LocationProvidersListener? = null
    private var locationProvidersManager: LocationProvidersManager? = null
    private var handler: Handler? = null

    private val locationManager by lazy {
        getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    private val sensorManager: SensorManager by lazy { getSystemService(Context.SENSOR_SERVICE) as SensorManager }

    /**
     * Logging starts only when extended logging is not allowed, the settings flag is on and an
     * external sandbox directory exists; files go to its locationLogs subfolder.
     */
    private fun startLogging() {
        if (!Utils.isExtendedLoggingAllowed()) {
            if (!SettingsIni.getInstance().locationProviderLogging) {
                return
            }

            Utils.getExternalSandboxDir(this)?.let { dir ->
                val logFolder = dir.absolutePath + "/locationLogs"
                locationListener?.startLogging(logFolder)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        // onCreate runs on the main thread, so this no-argument handler is tied to the main
        // looper.
        handler = Handler()
        locationListener = LocationProvidersListener(locationManager, handler)

        startLogging()

        // Without a current activity the service stays created but starts no providers and
        // registers no sensors.
        val activity = BrilabexMain.getActivity() ?: return

        locationProvidersManager = LocationProvidersManager(this, locationListener).also { manager ->

            manager.startFusedLocationProvider(activity) {
                // A false result from the fused provider switches over to the standard provider
                // through the private method below.
                if (!it) {
                    startStandardLocationProvider()
                }
            }

            // The standard provider is started with false right away, independently of the fused
            // callback.
            manager.startStandardLocationProvider(false)
        }

        @Suppress("DEPRECATION")
        sensorManager.registerListener(
            locationListener,
            sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
            SensorManager.SENSOR_DELAY_NORMAL
        )

        sensorManager.registerListener(
            locationListener,
            sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            SensorManager.SENSOR_DELAY_NORMAL
        )
    }

    /**
     * Also broadcasts the closedGps action when the GPS provider is switched off.
     */
    private fun startStandardLocationProvider() {
        locationProvidersManager?.startStandardLocationProvider(true)

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            sendBroadcast(Intent("com.brilabex.intent.action.closedGps"))
    }

    /**
     * Stops logging and providers before unregistering sensors, then clears the references so that
     * a later onCreate builds fresh ones.
     */
    override fun onDestroy() {
        locationListener?.stopLogging()

        locationProvidersManager?.stopLocationProvider()

        sensorManager.unregisterListener(locationListener)

        locationProvidersManager = null
        locationListener = null
        handler = null
    }

    /**
     * If the system kills the process, the service is not recreated.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    companion object {

        /**
         * Non-null while the service counts as started; startService and stopService use it to
         * skip repeated calls.
         */
        var intent: Intent? = null

        @JvmStatic
        fun startService(context: Context) {
            if (intent == null) {
                intent = Intent(context, LocationService::class.java)
                // A null return means no service was found, so the intent is cleared and a later
                // call can try again.
                if (context.startService(intent) == null) {
                    intent = null
                }
            }
        }

        @JvmStatic
        fun stopService(context: Context) {
            if (intent != null) {
                context.stopService(intent)
                intent = null
            }
        }
    }
}
