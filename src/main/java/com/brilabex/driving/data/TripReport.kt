/*
 * Holds the summary of one finished trip and lets Android copy it across a Parcel. The parcel
 * constructor reads fields in exactly the order writeToParcel writes them: two timestamps,
 * distance, two enum ordinals, the segment and event arrays, then the score. Segments and events
 * are Java arrays, so equals, hashCode and toString are overridden to work on the array elements
 * rather than on array identity. CREATOR is the entry point Android uses to rebuild a report
 * through the parcel constructor.
 */
package com.brilabex.driving.data

import android.os.Parcel
import android.os.Parcelable
import com.brilabex.driving.trips.TripEndReason
import com.brilabex.driving.trips.TripSegment
import com.brilabex.driving.trips.TripStartReason
import java.util.Date

/**
 * Class containing all important information of one trip.
 * Use [com.brilabex.driving.core.report.TripReporter] to report this information.
 * @property startTime Time of trip start.
 * @property endTime Time of trip end.
 * @property traveledDistance Traveled distance measured during the trip.
 * @property startReason Trip start reason.
 * @property endReason Trip end reason.
 * @property segments Trip segments.
 * @property events Events detected during the trip.
 * @property validityScore Score representing the quality of the recording.
 */
data class TripReport (
    val startTime: Date,
    val endTime: Date,
    val traveledDistance: Double,
    val startReason: TripStartReason,
    val endReason: TripEndReason,
    val segments: Array<TripSegment>,
    val events: Array<TripEvent>,
    val validityScore: Double
): Parcelable {
    /**
     * Each read must match the write order in writeToParcel, or every later field is misread. An
     * ordinal outside the enum's values() throws ArrayIndexOutOfBoundsException, and the !! throws
     * if the parcel held a null array.
     */
    constructor(parcel: Parcel) : this(
        Date(parcel.readLong()),
        Date(parcel.readLong()),
        parcel.readDouble(),
        parcel.readInt().let { TripStartReason.values()[it] },
        parcel.readInt().let { TripEndReason.values()[it] },
        parcel.createTypedArray(TripSegment.CREATOR)!!,
        parcel.createTypedArray(TripEvent.CREATOR)!!,
        parcel.readDouble()
    )

    // Start and end reasons are given as ordinals of their enums.
    constructor(
        startTime: Date,
        endTime: Date,
        traveledDistance: Double,
        startReason: Int,
        endReason: Int,
        segments: Array<TripSegment>,
        events: Array<TripEvent>,
        validityScore: Double
    ) : this(
        startTime,
        endTime,
        traveledDistance,
        TripStartReason.values()[startReason],
        TripEndReason.values()[endReason],
        segments,
        events,
        validityScore
    )

    /**
     * Dates are stored as epoch milliseconds and enums as ordinals, so reordering enum constants
     * changes how earlier parcelled data is read back. flags is passed on to each element's own
     * writeToParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(startTime.time)
        parcel.writeLong(endTime.time)
        parcel.writeDouble(traveledDistance)
        parcel.writeInt(startReason.ordinal)
        parcel.writeInt(endReason.ordinal)
        parcel.writeTypedArray(segments, flags)
        parcel.writeTypedArray(events, flags)
        parcel.writeDouble(validityScore)
    }

    /**
     * Returning 0 declares no special contents such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * contentEquals compares segments and events element by element, so two reports built from
     * separate but equal arrays are equal. The data class is final, so the javaClass check only
     * rejects null and objects of other types.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TripReport

        if (startTime != other.startTime) return false
        if (endTime != other.endTime) return false
        if (traveledDistance != other.traveledDistance) return false
        if (startReason != other.startReason) return false
        if (endReason != other.endReason) return false
        if (!segments.contentEquals(other.segments)) return false
        if (!events.contentEquals(other.events)) return false
        if (validityScore != other.validityScore) return false

        return true
    }

    /**
     * Uses the same fields as equals, and contentHashCode for the arrays, so reports that are
     * equal always get the same hash.
     */
    override fun hashCode(): Int {
        var result = startTime.hashCode()
        result = 31 * result + endTime.hashCode()
        result = 31 * result + traveledDistance.hashCode()
        result = 31 * result + startReason.hashCode()
        result = 31 * result + endReason.hashCode()
        result = 31 * result + segments.contentHashCode()
        result = 31 * result + events.contentHashCode()
        result = 31 * result + validityScore.hashCode()
        return result
    }

    /**
     * contentToString prints the array elements instead of an identity hash.
     */
    override fun toString(): String {
        return "TripReport(startTime=" + startTime + ", endTime=" + endTime +
                ", traveledDistance=" + traveledDistance + ", startReason=" + startReason +
                ", endReason=" + endReason + ", segments=" + segments.contentToString() +
                ", events=" + events.contentToString() + ", validityScore=" + validityScore + ")"
    }

    /**
     * A companion object named CREATOR becomes the static CREATOR field that Android looks up.
     * newArray returns an array of the given size filled with nulls.
     */
    companion object CREATOR : Parcelable.Creator<TripReport> {
        override fun createFromParcel(parcel: Parcel): TripReport {
            return TripReport(parcel)
        }

        override fun newArray(size: Int): Array<TripReport?> {
            return arrayOfNulls(size)
        }
    }

}
