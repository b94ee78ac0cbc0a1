package com.brilabex.driving.core.report

/**
 * Gson serializes this into each trip directory's trip.info file.
 */
internal data class TripReportInfo(
    /* Hash of the trip report JSON. */
    val hash: String,

    /* Canonical path to trip's meta file, empty if there is none. */
    val metaFilePath: String
)
