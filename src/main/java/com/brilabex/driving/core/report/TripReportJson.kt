/*
 * Builds the JSON body of a trip upload and reads the server's reply when an upload fails. toJson
 * nests the report's own fields, a user object taken from LibSettings, a device object, every
 * segment with its locations, and every event. Each date goes through ExtensionsKt.iso8601. Each
 * location fix is written by the private Location.toJson as one object. getUploadTripError turns
 * an HttpException from the upload into an UploadTripError, using the Retrofit instance's own
 * converter for the error body.
 */
package com.brilabex.driving.core.report

import android.content.Context
import android.location.Location
import android.os.Build
import com.brilabex.driving.LibSettings
import com.brilabex.driving.UploadTripError
import com.brilabex.driving.core.common.ExtensionsKt
import com.brilabex.driving.core.common.Utils
import com.brilabex.driving.core.common.getAppVersion
import com.brilabex.driving.core.common.headerString
import com.brilabex.driving.data.TripEventKt
import com.brilabex.driving.data.TripReport
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import retrofit2.HttpException
import retrofit2.Retrofit
import java.util.Date

/**
 * The trip as the trip server takes it: the report with its segments and events, the user and
 * the device. Dates are ISO 8601 in the device's zone.
 */
internal fun TripReport.toJson(context: Context, libSettings: LibSettings): Any = JsonObject().apply {
    addProperty("startTime", ExtensionsKt.iso8601(startTime))
    addProperty("endTime", ExtensionsKt.iso8601(endTime))
    addProperty("distance", traveledDistance)
    // Start and end reasons are sent as their enum constant names, so renaming a constant changes
    // the value the server receives.
    addProperty("startReason", startReason.name)
    addProperty("endReason", endReason.name)
    addProperty("validityScore", validityScore)
    add("user", JsonObject().apply {
        addProperty("clientId", libSettings.clientId)
        addProperty("userId", libSettings.userId)
        addProperty("userType", libSettings.userType.headerString())
    })
    add("device", JsonObject().apply {
        addProperty("model", Utils.INSTANCE.deviceName)
        addProperty("os", "Android")
        // The SDK level is sent as text, e.g. "33", not the release name.
        addProperty("osVersion", Build.VERSION.SDK_INT.toString())
        addProperty("appVersion", context.getAppVersion())
        // This is a fixed string and is not read from the build.
        addProperty("libVersion", "2.3.3")
        addProperty("countryIso", libSettings.countryIso)
    })
    add("segments", JsonArray().apply {
        segments.forEach { segment ->
            add(JsonObject().apply {
                addProperty("startTime", ExtensionsKt.iso8601(segment.startTime))
                addProperty("endTime", ExtensionsKt.iso8601(segment.endTime))
                addProperty("distance", segment.distance)
                add("locations", JsonArray().apply { segment.locations.forEach { add(it.toJson()) } })
            })
        }
    })
    add("events", JsonArray().apply {
        events.forEach { event ->
            add(JsonObject().apply {
                // Unlike the reasons above, the event kind is sent as the engine's integer code,
                // not as a name.
                addProperty("type", TripEventKt.toInt(event.eventType))
                addProperty("startTime", ExtensionsKt.iso8601(event.startTime))
                addProperty("endTime", ExtensionsKt.iso8601(event.endTime))
                addProperty("latitude", event.latitude)
                addProperty("longitude", event.longitude)
                addProperty("value", event.value)
            })
        }
    })
}

private fun Location.toJson() = JsonObject().apply {
    // Location.time is in epoch milliseconds. Wrapping it in a Date gives fixes the same ISO
    // format as every other date in the body.
    addProperty("time", ExtensionsKt.iso8601(Date(time)))
    addProperty("latitude", latitude)
    addProperty("longitude", longitude)
    addProperty("altitude", altitude)
    addProperty("accuracy", accuracy)
    addProperty("speed", speed)
    addProperty("bearing", bearing)
}

/**
 * Epoch seconds: the engine names a trip's local files by its start second.
 */
internal fun timestampSecString(date: Date): String = (date.time / 1000).toString()

internal object HttpError {
    // The range is inclusive: 500 and 599 are in it, and 600 is not.
    val ERROR_5XX_RANGE = 500..599
}

/**
 * The errorCode of the server's error body; UploadFailed when there is none or it is unreadable.
 */
internal fun Retrofit.getUploadTripError(e: HttpException): UploadTripError = try {
    // If there is no response or no error body, the result is null, which falls through to
    // UploadFailed.
    e.response()?.errorBody()?.let {
        responseBodyConverter<SendReportErrorResponse>(SendReportErrorResponse::class.java, arrayOf()).convert(it)
    }?.errorCode
} catch (ex: Exception) {
    null
} ?: UploadTripError.UploadFailed
