/*
 * Lets a trip event travel as a Parcel. writeToParcel and the Parcel constructor must keep the
 * same order and types of fields. The kind travels as the engine's integer code and each Date as
 * epoch milliseconds. Reading goes through the code-taking constructor to turn the code back into
 * the enum.
 */
package com.brilabex.driving.data

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

/**
 * One driving event of a trip: its kind, when it began and ended, where it began, and its peak
 * value (the engine's measure for the kind, e.g. acceleration in m/s²). index is the event's
 * position in the trip.
 */
data class TripEvent(
    val index: Int,
    val eventType: TripEventType,
    val startTime: Date,
    val endTime: Date,
    val latitude: Double,
    val longitude: Double,
    val value: Double
) : Parcelable {
    /**
     * The engine gives the kind as its integer code.
     */
    constructor(
        index: Int,
        eventCode: Int,
        startTime: Date,
        endTime: Date,
        latitude: Double,
        longitude: Double,
        value: Double
    ) : this(index, TripEventKt.toTripEventType(eventCode), startTime, endTime, latitude, longitude, value)

    /**
     * Reads in exactly the order writeToParcel writes. Swapping two reads of the same type would
     * silently mix up fields, for example latitude and longitude.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        Date(parcel.readLong()),
        Date(parcel.readLong()),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(index)
        parcel.writeInt(TripEventKt.toInt(eventType))
        parcel.writeLong(startTime.time)
        parcel.writeLong(endTime.time)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeDouble(value)
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int = 0

    /**
     * Android looks up a static field named CREATOR, and naming the companion object CREATOR
     * provides it.
     */
    companion object CREATOR : Parcelable.Creator<TripEvent> {
        override fun createFromParcel(parcel: Parcel): TripEvent = TripEvent(parcel)

        override fun newArray(size: Int): Array<TripEvent?> = arrayOfNulls(size)
    }
}
