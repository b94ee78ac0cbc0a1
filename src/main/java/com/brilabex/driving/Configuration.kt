package com.brilabex.driving

import android.content.Context
import com.brilabex.driving.trips.LocalTripsPolicy
import java.util.Observable

/**
 * How the SDK uploads and keeps trips. The host app sets it with Driving.setConfiguration; it is
 * stored, so the service reads the same values after a restart.
 */
data class Configuration internal constructor(
    val sendOnMobileData: Boolean = true,
    val sendInRoaming: Boolean = false,
    val disableGeofences: Boolean = false,
    val dontUploadTrips: Boolean = false,
    val localTripsPolicy: LocalTripsPolicy = LocalTripsPolicy.Enabled,
    val drivingServerUrl: String? = null,
    val tripValidityCriteria: TripValidityCriteria = TripValidityCriteria(),
    val tripEndTimeoutSeconds: Double = 300.0,
    val stepsIgnoreTimeSeconds: Int = 60
) {
    class Builder {
        private var configuration = Configuration()

        fun sendOnMobileData(value: Boolean) = apply { configuration = configuration.copy(sendOnMobileData = value) }
        fun sendInRoaming(value: Boolean) = apply { configuration = configuration.copy(sendInRoaming = value) }
        fun disableGeofences(value: Boolean) = apply { configuration = configuration.copy(disableGeofences = value) }
        fun drivingServerUrl(value: String?) = apply { configuration = configuration.copy(drivingServerUrl = value) }
        fun build() = configuration
    }

    internal fun save(context: Context) {
        prefs(context).edit()
            .putBoolean("sendOnMobileData", sendOnMobileData)
            .putBoolean("sendInRoaming", sendInRoaming)
            .putBoolean("disableGeofences", disableGeofences)
            .putBoolean("dontUploadTrips", dontUploadTrips)
            .putBoolean("localTrips", localTripsPolicy is LocalTripsPolicy.Enabled)
            .putString("drivingServerUrl", drivingServerUrl)
            .putInt("minimalTripDurationSeconds", tripValidityCriteria.minimalTripDurationSeconds)
            .putInt("minimalTripLengthMeters", tripValidityCriteria.minimalTripLengthMeters)
            .putFloat("tripEndTimeoutSeconds", tripEndTimeoutSeconds.toFloat())
            .putInt("stepsIgnoreTimeSeconds", stepsIgnoreTimeSeconds)
            .apply()
    }

    companion object {
        private fun prefs(context: Context) =
            context.getSharedPreferences("Driving.Configuration", Context.MODE_PRIVATE)

        /**
         * The stored configuration; the defaults are stored the first time.
         */
        internal fun getOrCreate(context: Context): Configuration {
            val prefs = prefs(context)
            val d = Configuration()
            if (!prefs.contains("sendOnMobileData")) {
                return d.also { it.save(context) }
            }
            return Configuration(
                prefs.getBoolean("sendOnMobileData", d.sendOnMobileData),
                prefs.getBoolean("sendInRoaming", d.sendInRoaming),
                prefs.getBoolean("disableGeofences", d.disableGeofences),
                prefs.getBoolean("dontUploadTrips", d.dontUploadTrips),
                if (prefs.getBoolean("localTrips", true)) LocalTripsPolicy.Enabled else LocalTripsPolicy.Disabled,
                prefs.getString("drivingServerUrl", d.drivingServerUrl),
                TripValidityCriteria(
                    prefs.getInt("minimalTripDurationSeconds", d.tripValidityCriteria.minimalTripDurationSeconds),
                    prefs.getInt("minimalTripLengthMeters", d.tripValidityCriteria.minimalTripLengthMeters)
                ),
                prefs.getFloat("tripEndTimeoutSeconds", d.tripEndTimeoutSeconds.toFloat()).toDouble(),
                prefs.getInt("stepsIgnoreTimeSeconds", d.stepsIgnoreTimeSeconds)
            )
        }
    }
}

/**
 * The configuration in use; observers get the new Configuration as the argument.
 */
object ObservableConfiguration : Observable() {
    var value: Configuration? = null
        set(value) {
            field = value
            setChanged()
            notifyObservers(value)
        }
}
