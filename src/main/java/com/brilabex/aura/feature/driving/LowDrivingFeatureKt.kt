/*
 * Converts DrivingConfig fields into the driving SDK's builder-made VehicleSettings and
 * Configuration and its UserType, and turns SDK trip event types into integer codes for
 * BrilabexMain. The numeric vehicle fields are passed through unchanged, while integer indices map
 * to enum values with NotSet as the fallback.
 */
@file:JvmName("LowDrivingFeatureKt")

package com.brilabex.aura.feature.driving

import com.brilabex.aura.clazz.DrivingConfig
import com.brilabex.driving.Configuration
import com.brilabex.driving.FuelType
import com.brilabex.driving.UserType
import com.brilabex.driving.VehicleSettings
import com.brilabex.driving.VehicleType
import com.brilabex.driving.data.TripEventType

private val MIN_SDK_VERSION = 21

internal fun toVehicleSettings(config: DrivingConfig): VehicleSettings {
    return VehicleSettings.Builder()
            .vehicleType(toVehicleType(config.vehicleType))
            .fuelType(toFuelType(config.fuelType))
            .axles(config.vehicleAxles)
            .hazmat(config.vehicleHazmat)
            .lengthMm(config.vehicleLengthMm)
            .maxSpeedKph(config.vehicleMaxSpeedKph)
            .trailers(config.vehicleTrailers)
            .weightKg(config.vehicleWeightKg)
            .build()
}

/**
 * Example: 2 gives Unleaded; 0, 7 or a negative value gives NotSet.
 */
private fun toFuelType(index: Int): FuelType {
    return when (index) {
        1 -> FuelType.Diesel
        2 -> FuelType.Unleaded
        3 -> FuelType.SuperUnleaded
        4 -> FuelType.LPG
        5 -> FuelType.CNG
        6 -> FuelType.BioEthanol
        else -> FuelType.NotSet
    }
}

/**
 * Indices 1 to 5 map in order; any other value gives NotSet.
 */
private fun toVehicleType(index: Int): VehicleType {
    return when (index) {
        1 -> VehicleType.Car
        2 -> VehicleType.Truck
        3 -> VehicleType.Van
        4 -> VehicleType.Camper
        5 -> VehicleType.RV_Bus
        else -> VehicleType.NotSet
    }
}

internal fun getUserType(config: DrivingConfig): UserType {
    return if (config.userIdIsDeviceId) UserType.Device else UserType.User
}

internal fun toConfiguration(config: DrivingConfig): Configuration {
    return Configuration.Builder()
            .sendOnMobileData(config.sendDataOnMobile)
            .sendInRoaming(config.sendDataInRoaming)
            .disableGeofences(true)
            .build()
}

/**
 * The codes are not contiguous: 6 and 7 are skipped, so PotHole gives 8, and any type not listed
 * gives 0.
 */
internal fun toInt(type: TripEventType): Int {
    return when(type) {
        TripEventType.Acceleration -> 1
        TripEventType.Braking -> 2
        TripEventType.Cornering -> 3
        TripEventType.Distraction -> 4
        TripEventType.Speeding -> 5
        TripEventType.PotHole -> 8
        TripEventType.HoleInData -> 9
        TripEventType.CarCrash -> 10
        else -> 0
    }
}
