/*
 * Reads and writes the binary records of a trip's local files with Guava's little-endian streams.
 * Each reader takes its fields straight off the stream in a fixed order, so callers must invoke
 * them in the order the file lays out its records. readTripSegment also needs the trip's fixes
 * already read, because a segment names them by index. The upload status is the only record
 * written here as well, and its writer lays out exactly what its reader expects.
 */
package com.brilabex.driving.trips

import android.location.Location
import com.brilabex.driving.FuelType
import com.brilabex.driving.UploadTripError
import com.brilabex.driving.VehicleSettings
import com.brilabex.driving.VehicleType
import com.brilabex.driving.core.common.FileUtils
import com.brilabex.driving.core.common.toDate
import com.brilabex.driving.data.TripEvent
import com.google.common.io.LittleEndianDataInputStream
import com.google.common.io.LittleEndianDataOutputStream
import java.io.File
import java.util.Date

// Records of the local trip files, all little-endian. Times are doubles of epoch seconds.

internal fun getFileWithExt(record: TripRecord, ext: String): File? =
    FileUtils.getFile(record.dir, record.fileName, ext)

internal fun LittleEndianDataInputStream.readDate(): Date = readDouble().toDate()

/**
 * An Int char count, then the chars.
 */
internal fun LittleEndianDataInputStream.readString(): String =
    buildString { repeat(readInt()) { append(readChar()) } }

/**
 * Eight doubles: time, latitude, longitude, horizontal accuracy, altitude, vertical accuracy,
 * speed and bearing, in the order of the simulation's GPS records. A negative accuracy, speed or
 * bearing means none.
 */
internal fun LittleEndianDataInputStream.readLocation(): Location = Location("gps").apply {
    // Seconds become milliseconds: 1.5 becomes 1500, and fractions of a millisecond are dropped.
    time = (readDouble() * 1000).toLong()
    latitude = readDouble()
    longitude = readDouble()
    // A negative value leaves the accuracy unset, so hasAccuracy stays false. The double is still
    // consumed, which keeps the stream aligned for the fields that follow.
    readDouble().let { if (it >= 0) accuracy = it.toFloat() }
    altitude = readDouble()
    readDouble().let { if (it >= 0) verticalAccuracyMeters = it.toFloat() }
    readDouble().let { if (it >= 0) speed = it.toFloat() }
    readDouble().let { if (it >= 0) bearing = it.toFloat() }
}

/**
 * Event code (Int), start and end time, latitude, longitude and value.
 */
internal fun LittleEndianDataInputStream.readTripEvent(index: Int): TripEvent = TripEvent(
    index, readInt(), readDate(), readDate(), readDouble(), readDouble(), readDouble()
)

/**
 * Start and end time, distance, then the index of its first fix in the GPS file and the number
 * of its fixes.
 */
internal fun LittleEndianDataInputStream.readTripSegment(gpsArray: Array<Location>): TripSegment {
    val start = readDate()
    val end = readDate()
    val distance = readDouble()
    val first = readInt()
    val count = readInt()
    // copyOfRange takes the fixes from first up to first + count - 1, so first 3 and count 2 give
    // the fixes at indices 3 and 4. A range past the array's end, or a negative count, throws
    // instead of returning a shorter list.
    return TripSegment(start, end, distance, gpsArray.copyOfRange(first, first + count).toList())
}

/**
 * Eight Ints: vehicle type and fuel type ordinals, axles, hazmat (0 or 1), length in mm, maximal
 * speed in km/h, trailers and weight in kg. Every supported meta version has the same record.
 */
internal fun LittleEndianDataInputStream.readVehicleSettings(@Suppress("UNUSED_PARAMETER") version: Int) = VehicleSettings(
    VehicleType.values().getOrElse(readInt()) { VehicleType.NotSet },
    FuelType.values().getOrElse(readInt()) { FuelType.NotSet },
    readInt(),
    readInt() != 0,
    readInt(),
    readInt(),
    readInt(),
    readInt()
)

private const val STATUS_NOT_UPLOADED = 0
private const val STATUS_UPLOADED = 1
private const val STATUS_UPLOAD_FAILED = 2

/**
 * A kind Int, then for Uploaded the time (Long ms) and trip id, for UploadFailed the time, the
 * error ordinal and whether the trip was deleted (Int 0 or 1). Unknown kinds read as null.
 */
internal fun LittleEndianDataInputStream.readTripUploadStatus(): TripUploadStatus? = when (readInt()) {
    // A NotUploaded record is the Int alone; nothing follows it.
    STATUS_NOT_UPLOADED -> TripUploadStatus.NotUploaded
    // The trip id is read as an Int length, then that many two-byte little-endian chars. This is
    // the layout writeTripUploadStatus writes with writeInt and writeChars.
    STATUS_UPLOADED -> TripUploadStatus.Uploaded(Date(readLong()), readString())
    // An error ordinal outside UploadTripError reads as UploadFailed instead of throwing.
    STATUS_UPLOAD_FAILED -> TripUploadStatus.UploadFailed(
        Date(readLong()),
        UploadTripError.values().getOrElse(readInt()) { UploadTripError.UploadFailed },
        readInt() != 0
    )
    else -> null
}

/**
 * Unknown is written as NotUploaded: a trip whose status was not known is sent again.
 */
internal fun LittleEndianDataOutputStream.writeTripUploadStatus(status: TripUploadStatus) {
    when (status) {
        is TripUploadStatus.Uploaded -> {
            writeInt(STATUS_UPLOADED)
            writeLong(status.date.time)
            // The char count, not the byte count, goes first, because readString reads that many
            // chars.
            writeInt(status.tripId.length)
            writeChars(status.tripId)
        }
        is TripUploadStatus.UploadFailed -> {
            writeInt(STATUS_UPLOAD_FAILED)
            writeLong(status.date.time)
            writeInt(status.error.ordinal)
            writeInt(if (status.tripWasDeleted) 1 else 0)
        }
        TripUploadStatus.NotUploaded, TripUploadStatus.Unknown -> writeInt(STATUS_NOT_UPLOADED)
    }
}
