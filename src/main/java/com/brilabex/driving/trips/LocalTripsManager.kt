/*
 * Exposes trip storage reads through callbacks: each callback method launches a coroutine in
 * drivingScope, calls TripFileReader and passes the result to its callback from that coroutine.
 * Results therefore arrive after the call returns, with no promised order between calls. Lookup by
 * file name runs on the caller's thread.
 */
package com.brilabex.driving.trips

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class LocalTripsManager(private val context: Context, private val drivingScope: CoroutineScope) {
    fun getTripRecords(tripRecordsCallback: TripRecordsCallback) {
        // Returns at once; onTrips is invoked later from inside the launched coroutine.
        drivingScope.launch {
            val list = TripFileReader.getTripsList(context)
            tripRecordsCallback.onTrips(list)
        }
    }

    fun getTripHeader(tripRecord: TripRecord, tripHeaderCallback: TripHeaderCallback) {
        drivingScope.launch {
            val tripHeader = TripFileReader.loadTripHeader(tripRecord)
            tripHeaderCallback.onTripHeader(tripHeader)
        }
    }

    fun getTripDetails(tripRecord: TripRecord, tripDetailsCallback: TripDetailsCallback) {
        drivingScope.launch {
            val tripDetails = TripFileReader.loadTripDetails(tripRecord)
            tripDetailsCallback.onTripDetails(tripDetails)
        }
    }

    /**
     * Runs on the caller's thread and returns null when getTripMetaFile finds no meta file.
     */
    fun getTripRecordByFileName(fileName: String): TripRecord? {
        return TripFileReader.getTripMetaFile(fileName, context)?.let {
            TripFileReader.getTripRecord(it)
        }
    }

    fun getTripHeaders(tripHeadersCallback: TripHeadersCallback) {
        drivingScope.launch {
            val list = mutableListOf<TripHeader>()

            val tripRecords = TripFileReader.getTripsList(context)
            for (tripRecord in tripRecords) {
                val header = TripFileReader.loadTripHeader(tripRecord)
                // Trips whose header loads as null are skipped, so the list can be shorter than
                // tripRecords.
                if (header != null) {
                    list.add(header)
                }
            }

            tripHeadersCallback.onTripHeaders(list)
        }
    }

    // Blocks the calling thread until the trip is deleted
    fun deleteTrip(tripRecord: TripRecord) {
        runBlocking {
            TripFileReader.deleteTrip(tripRecord)
        }
    }
}
