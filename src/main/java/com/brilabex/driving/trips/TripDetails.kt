/*
 * Bundles a trip's header with its event and segment lists.
 */
package com.brilabex.driving.trips

import com.brilabex.driving.data.TripEvent

data class TripDetails(val header: TripHeader, val events: List<TripEvent>, val segments: List<TripSegment>)
