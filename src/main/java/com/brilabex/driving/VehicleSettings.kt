/*
 * VehicleSettings describes the vehicle as an immutable value. Apps build it with Builder, while
 * the SDK stores it with save into the "Driving.VehicleSettings" preferences, reads it back with
 * createFromPrefs, and publishes the current one through ObservableVehicleSettings.
 */
package com.brilabex.driving

import android.content.Context
import java.util.Observable

/**
 * The vehicle the trips are driven with; stored, and handed to the engine.
 */
data class VehicleSettings internal constructor(
    val vehicleType: VehicleType = VehicleType.NotSet,
    val fuelType: FuelType = FuelType.NotSet,
    val axles: Int = 0,
    val hazmat: Boolean = false,
    val lengthMm: Int = 0,
    val maxSpeedKph: Int = 0,
    val trailers: Int = 0,
    val weightKg: Int = 0
) {
    /**
     * The constructor is internal, so code outside the module builds settings here. Every setter
     * replaces the value with a copy, and build returns the last one; unset fields keep the
     * defaults, which are 0, false and NotSet.
     */
    class Builder {
        private var settings = VehicleSettings()

        fun vehicleType(value: VehicleType) = apply { settings = settings.copy(vehicleType = value) }
        fun fuelType(value: FuelType) = apply { settings = settings.copy(fuelType = value) }
        fun axles(value: Int) = apply { settings = settings.copy(axles = value) }
        fun hazmat(value: Boolean) = apply { settings = settings.copy(hazmat = value) }
        fun lengthMm(value: Int) = apply { settings = settings.copy(lengthMm = value) }
        fun maxSpeedKph(value: Int) = apply { settings = settings.copy(maxSpeedKph = value) }
        fun trailers(value: Int) = apply { settings = settings.copy(trailers = value) }
        fun weightKg(value: Int) = apply { settings = settings.copy(weightKg = value) }
        fun build() = settings
    }

    /**
     * Enums are stored as ordinals, so reordering VehicleType or FuelType changes the meaning of
     * saved data.
     */
    internal fun save(context: Context) {
        prefs(context).edit()
            .putInt("vehicleType", vehicleType.ordinal)
            .putInt("fuelType", fuelType.ordinal)
            .putInt("axles", axles)
            .putBoolean("hazmat", hazmat)
            .putInt("lengthMm", lengthMm)
            .putInt("maxSpeedKph", maxSpeedKph)
            .putInt("trailers", trailers)
            .putInt("weightKg", weightKg)
            .apply()
    }

    companion object {
        private fun prefs(context: Context) =
            context.getSharedPreferences("Driving.VehicleSettings", Context.MODE_PRIVATE)

        /**
         * Missing keys read as the same defaults as the constructor uses; an out-of-range ordinal
         * becomes NotSet. For example, a stored vehicleType of 9 reads as NotSet.
         */
        internal fun createFromPrefs(context: Context): VehicleSettings {
            val prefs = prefs(context)
            return VehicleSettings(
                VehicleType.values().getOrElse(prefs.getInt("vehicleType", 0)) { VehicleType.NotSet },
                FuelType.values().getOrElse(prefs.getInt("fuelType", 0)) { FuelType.NotSet },
                prefs.getInt("axles", 0),
                prefs.getBoolean("hazmat", false),
                prefs.getInt("lengthMm", 0),
                prefs.getInt("maxSpeedKph", 0),
                prefs.getInt("trailers", 0),
                prefs.getInt("weightKg", 0)
            )
        }
    }
}

/**
 * The vehicle settings in use; observers get the new VehicleSettings as the argument.
 */
object ObservableVehicleSettings : Observable() {
    /**
     * setChanged is required because java.util.Observable's notifyObservers does nothing without
     * it. Observers run synchronously on the caller's thread on every assignment, including the
     * same value or null.
     */
    var value: VehicleSettings? = null
        set(value) {
            field = value
            setChanged()
            notifyObservers(value)
        }
}
