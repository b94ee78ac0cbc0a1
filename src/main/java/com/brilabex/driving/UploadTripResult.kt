/*
 * An upload result is either the uploaded trip's id or a failure with error details.
 */
package com.brilabex.driving

sealed class UploadTripResult {
    data class TripUploaded(val tripId: String) : UploadTripResult()
    data class TripUploadFailed(val error: UploadTripError, val code: Int, val message: String, val exception: Exception?, val tripWasDeleted: Boolean) : UploadTripResult()
}
