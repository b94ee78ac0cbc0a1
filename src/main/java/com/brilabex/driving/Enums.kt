/*
 * These are the enums and limits the public API shares with storage and the engine. Every enum is
 * stored or sent as its ordinal, so its constant order is part of the format.
 */
package com.brilabex.driving

/**
 * Order matters: settings and user files store the ordinal, and "user"/"device" is sent with
 * uploads.
 */
enum class UserType { User, Device }

/**
 * VehicleSettings stores vehicle and fuel type as ordinals; NotSet is ordinal 0 and is what an
 * unknown stored value reads back as.
 */
enum class VehicleType { NotSet, Car, Truck, Van, Camper, RV_Bus }

enum class FuelType { NotSet, Diesel, Unleaded, SuperUnleaded, LPG, CNG, BioEthanol }

/**
 * Severity of SDK and engine log messages; the engine gets and gives it as the ordinal.
 */
enum class LogSeverity {
    Debug, Info, Warning, Error;

    fun toInt(): Int = ordinal

    companion object {
        /**
         * Unknown values fall back to Info; for example, fromInt(7) and fromInt(-1) both give
         * Info.
         */
        fun fromInt(value: Int): LogSeverity = values().getOrElse(value) { Info }
    }
}

/**
 * Why the trip server refused a trip: the errorCode of its error body.
 */
enum class UploadTripError { UploadFailed, DuplicateTrip, InvalidTrip, UserNotFound }

/**
 * Shorter or shorter-distance trips are not valid trips.
 */
data class TripValidityCriteria(
    val minimalTripDurationSeconds: Int = 60,
    val minimalTripLengthMeters: Int = 500
)
