/*
 * Checks that Auth.buildHeaders serves a stored token, refreshes an expired one, falls back to a
 * new device token when the refresh is refused, and maps server failures to error codes. Each call
 * builds a fresh Auth over the same PreferencesStorage, so reuse and expiry can come only from
 * storage, which the test edits directly. Responses are queued in the order the calls consume
 * them, and grant() reads the recorded requests in that same order.
 */
package com.brilabex.driving.core

import auth.Auth
import auth.AuthCallback
import auth.AuthErrorCode
import com.brilabex.driving.TestSdk
import com.brilabex.driving.core.auth.AuthHttpImpl
import com.brilabex.driving.core.auth.PreferencesStorage
import com.brilabex.lib.auth.data.Client
import com.google.gson.JsonParser
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The token library's central class as the upload workers use it, against a loopback server. */
@RunWith(RobolectricTestRunner::class)
class AuthTest {

    @Test
    fun headersComeFromTheStoredDeviceOrRefreshedToken() = MockWebServer().use { server ->
        server.start()
        TestSdk.reset()
        // Nothing is kept in memory between calls; only the preferences named after the client id
        // carry state from one call to the next.
        fun auth() = Auth(Client("cid", null, "app", "dev"), server.url("/oauth/token").toString(),
            PreferencesStorage(TestSdk.context, "Driving.Auth.cid"), AuthHttpImpl())
        // Turns the callback into a blocking value: the header map on success, the AuthErrorCode
        // on error, or a timeout after 10 seconds.
        fun headers(): Any = CompletableFuture<Any>().also { result ->
            auth().buildHeaders(object : AuthCallback {
                override fun onSuccess(values: Map<String, String>) { result.complete(values) }
                override fun onError(errorCode: AuthErrorCode, errorMessage: String) { result.complete(errorCode) }
            })
        }.get(10, TimeUnit.SECONDS)
        // Blocks for the next recorded request and reads grant_type from its JSON body.
        fun grant() = JsonParser.parseString(server.takeRequest().body.readUtf8()).asJsonObject["grant_type"].asString

        // A device token without refresh token or type; it never expires.
        server.enqueue(MockResponse().setBody("""{"access_token":"AT1","expires_in":0}"""))
        assertEquals(mapOf("Authorization" to "Bearer AT1"), headers())
        assertEquals("client_credentials", grant())
        assertEquals(mapOf("Authorization" to "Bearer AT1"), headers())
        assertEquals(1, server.requestCount)

        // An expires_in of 1 together with a refresh token makes the next call treat the token as
        // expired and try a refresh first.
        PreferencesStorage(TestSdk.context, "Driving.Auth.cid").apply {
            setInt("expires_in", 1)
            setString("refresh_token", "RT")
        }
        // The expired token's refresh is refused: a new device token is asked for.
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setBody("""{"access_token":"AT2","token_type":"bearer","expires_in":3600,"refresh_token":"RT2"}"""))
        assertEquals(mapOf("Authorization" to "Bearer AT2"), headers())
        assertEquals(listOf("refresh_token", "client_credentials"), listOf(grant(), grant()))

        PreferencesStorage(TestSdk.context, "Driving.Auth.cid").setInt("expires_in", 1)
        // A 503 to the expired token's next request gives ServerError from a single request, with
        // no fallback grant, since only one response is queued.
        server.enqueue(MockResponse().setResponseCode(503))
        assertEquals(AuthErrorCode.ServerError, headers())
        server.enqueue(MockResponse().setBody("""{"token_type":"bearer"}"""))
        assertEquals(AuthErrorCode.BadResponseData, headers())
    }
}
