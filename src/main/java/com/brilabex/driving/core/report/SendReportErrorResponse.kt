/*
 * Carries an optional UploadTripError code for a failed trip upload.
 */
package com.brilabex.driving.core.report

import com.brilabex.driving.UploadTripError

internal data class SendReportErrorResponse(
    val errorCode: UploadTripError?)
