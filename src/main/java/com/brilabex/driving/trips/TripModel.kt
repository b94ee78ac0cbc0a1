/*
 * Defines the values that describe locally kept trips: their file records, the header read from
 * the meta file, segments of fixes, start and end reasons, upload status, and the callbacks that
 * deliver trip lists, headers and details. TripSegment can be passed as a Parcelable.
 * TripUploadStatus turns an upload result into the status kept with the trip.
 */
package com.brilabex.driving.trips

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.brilabex.driving.UploadTripError
import com.brilabex.driving.UploadTripResult
import com.brilabex.driving.VehicleSettings
import java.io.File
import java.util.Date

/**
 * A trip kept on the device: the files <dir>/<fileName>.meta, .events, .segment, .gps and .os.
 */
data class TripRecord(val dateCreated: Date, val fileName: String, val dir: File)

/**
 * What a trip's meta file holds, with the upload status from its .os file.
 */
data class TripHeader(
    val record: TripRecord,
    val version: Int,
    val uploadStatus: TripUploadStatus,
    val startTime: Date,
    val endTime: Date,
    val startReason: TripStartReason,
    val endReason: TripEndReason,
    val vehicleSettings: VehicleSettings,
    val startLocation: Location,
    val endLocation: Location,
    val southWestBound: Location,
    val northEastBound: Location,
    val distanceMeters: Int,
    val durationSeconds: Int,
    val maxSpeedKph: Int,
    val eventsCount: Int
)

/**
 * A stretch of a trip with its GPS fixes and driven distance in metres.
 */
data class TripSegment(
    val startTime: Date,
    val endTime: Date,
    val distance: Double,
    val locations: List<Location>
) : Parcelable {
    /**
     * Reads the fields in the order writeToParcel writes them: start ms, end ms, distance, then
     * the typed list of fixes. The !! holds for parcels from writeToParcel, since locations is
     * never null.
     */
    constructor(parcel: Parcel) : this(
        Date(parcel.readLong()),
        Date(parcel.readLong()),
        parcel.readDouble(),
        parcel.createTypedArrayList(Location.CREATOR)!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(startTime.time)
        parcel.writeLong(endTime.time)
        parcel.writeDouble(distance)
        parcel.writeTypedList(locations)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<TripSegment> {
        override fun createFromParcel(parcel: Parcel): TripSegment = TripSegment(parcel)

        override fun newArray(size: Int): Array<TripSegment?> = arrayOfNulls(size)
    }
}

/**
 * Ordinals are the engine's reason codes.
 */
enum class TripStartReason { Automatic, Manual }

enum class TripEndReason { Automatic, Manual }

/**
 * Codes outside the enum fall back to Automatic: 1 gives Manual, while 2 or -1 give Automatic.
 */
fun Int.toTripStartReason(): TripStartReason = TripStartReason.values().getOrElse(this) { TripStartReason.Automatic }

/**
 * Same fallback as for start reasons: any code but 0 or 1 gives Automatic.
 */
fun Int.toTripEndReason(): TripEndReason = TripEndReason.values().getOrElse(this) { TripEndReason.Automatic }

/**
 * The .os file of a trip: its upload status and the directory its report waits in.
 */
data class TripPlatformData(val uploadStatus: TripUploadStatus, val reportDirPath: String)

/**
 * writeTripUploadStatus stores Unknown and NotUploaded the same way, so only Uploaded and
 * UploadFailed carry a date.
 */
sealed class TripUploadStatus {
    /** No .os file could be read. */
    object Unknown : TripUploadStatus()

    object NotUploaded : TripUploadStatus()

    data class Uploaded(val date: Date, val tripId: String) : TripUploadStatus()

    data class UploadFailed(val date: Date, val error: UploadTripError, val tripWasDeleted: Boolean) : TripUploadStatus()

    companion object {
        /**
         * Stamps the given date onto either outcome. The trip id, or the error and deleted flag,
         * come from the result as they are.
         */
        fun fromUploadTripResult(result: UploadTripResult, date: Date): TripUploadStatus = when (result) {
            is UploadTripResult.TripUploaded -> Uploaded(date, result.tripId)
            is UploadTripResult.TripUploadFailed -> UploadFailed(date, result.error, result.tripWasDeleted)
        }
    }
}

/**
 * Whether the engine keeps trips on the device for LocalTripsManager and simulations.
 */
sealed class LocalTripsPolicy {
    object Enabled : LocalTripsPolicy()
    object Disabled : LocalTripsPolicy()
}

/**
 * Each is a fun interface, so Kotlin callers can pass a lambda. Header and details may be null;
 * the lists are not.
 */
fun interface TripRecordsCallback {
    fun onTrips(trips: List<TripRecord>)
}

fun interface TripHeaderCallback {
    fun onTripHeader(header: TripHeader?)
}

fun interface TripDetailsCallback {
    fun onTripDetails(details: TripDetails?)
}

fun interface TripHeadersCallback {
    fun onTripHeaders(headers: List<TripHeader>)
}
