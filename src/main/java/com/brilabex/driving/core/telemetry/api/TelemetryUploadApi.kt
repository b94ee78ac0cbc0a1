/*
 * Declares the telemetry upload endpoint for Retrofit. Each call becomes a POST carrying the
 * caller's header map plus signature, user, user type and user-agent headers, with a prepared
 * request body.
 */
package com.brilabex.driving.core.telemetry.api

import com.brilabex.driving.core.common.Utils
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST

interface TelemetryUploadApi {
    /**
     * Posts one user's zipped telemetry entries, with the same headers as a trip upload. The
     * response body is not read.
     */
    @POST("api/v3/telemetry/save")
    fun sendTelemetry(
        @HeaderMap headers: Map<String, String>,
        @Header("X-REQ-CHCK") sign: String,
        @Header("X-EXTERNAL-USER-ID") uid: String,
        @Header("X-EXTERNAL-USER-TYPE") userType: String,
        @Header("User-Agent") userAgent: String = Utils.INSTANCE.userAgent,
        @Body body: RequestBody
    ): Call<ResponseBody>
}
