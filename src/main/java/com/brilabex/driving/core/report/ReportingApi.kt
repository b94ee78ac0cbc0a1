/*
 * Declares a Retrofit endpoint that POSTs a trip report body to api/v3/trip/save, with signature
 * and external user headers, and yields the saved trip's id.
 */
package com.brilabex.driving.core.report

import com.brilabex.driving.core.common.Utils
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Header
import retrofit2.http.HeaderMap

interface ReportingApi {
    /**
     * The map's headers are sent along with the four named ones; Kotlin callers may omit userAgent
     * and get Utils.INSTANCE.getUserAgent().
     */
    @POST("api/v3/trip/save")
    fun sendTrip(
        @HeaderMap headers: Map<String, String>,
        @Header("X-REQ-CHCK") sign: String,
        @Header("X-EXTERNAL-USER-ID") uid: String,
        @Header("X-EXTERNAL-USER-TYPE") userType: String,
        @Header("User-Agent") userAgent: String = Utils.INSTANCE.getUserAgent(),
        @Body report: RequestBody
    ): Call<SendReportResponse>
}
