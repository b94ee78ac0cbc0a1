/*
 * Carries the trip id returned when a trip is saved.
 */
package com.brilabex.driving.core.report

data class SendReportResponse(val tripId: String)
