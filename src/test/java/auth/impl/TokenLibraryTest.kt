/*
 * Unit tests of the token library that run without Android. Request bodies are built from a Client
 * and parsed back with Gson. SessionManager runs over MapStorage, an in-memory Storage whose map
 * the tests read and seed directly. The session tests write tokens and watch the sign-in listener,
 * then build a fresh manager over the same map to prove what was persisted, and seed expiry fields
 * to probe validity.
 */
package auth.impl

import auth.SignInState
import auth.Storage
import com.brilabex.lib.auth.data.Client
import com.brilabex.lib.auth.data.TokenResponse
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TokenLibraryTest {
    /**
     * Each getter casts the raw map value to the requested type and falls back to the default only
     * when the key is absent, so a value stored under another type throws ClassCastException.
     */
    private class MapStorage : Storage {
        val map = HashMap<String, Any>()
        override fun getString(key: String, defaultValue: String?) = map[key] as String? ?: defaultValue
        override fun setString(key: String, value: String) { map[key] = value }
        override fun getInt(key: String, defaultValue: Int?) = map[key] as Int? ?: defaultValue
        override fun setInt(key: String, value: Int) { map[key] = value }
        override fun getLong(key: String, defaultValue: Long?) = map[key] as Long? ?: defaultValue
        override fun setLong(key: String, value: Long) { map[key] = value }
    }

    /**
     * The body assertions show the positions: client id "cid", no secret, app id "app", device
     * code "dev1".
     */
    private val client = Client("cid", null, "app", "dev1")

    @Test
    fun requestBodiesCarryClientKeysAndGrant() {
        val headers = mapOf("X-A" to "1")
        val credentials = TokenRequest.ClientCredentialsRequest(client).buildRequest("http://h/token", headers)
        assertEquals("http://h/token", credentials.url)
        assertEquals(headers, credentials.headers)
        assertEquals("application/json; charset=utf-8", credentials.contentType)
        val body = JsonParser.parseString(credentials.body).asJsonObject
        assertEquals("cid", body["client_id"].asString)
        // A null secret leaves the key out of the body instead of writing a JSON null.
        assertFalse(body.has("client_secret"))
        assertEquals("app", body["app_id"].asString)
        assertEquals("dev1", body["device_code"].asString)
        assertEquals("Android", body["device_platform"].asString)
        assertEquals("client_credentials", body["grant_type"].asString)

        // Only the copy has a secret, so the refresh body must carry it along with its grant and
        // token.
        val refresh = JsonParser.parseString(
            TokenRequest.RefreshTokenRequest(client.copy(client_secret = "s"), "RT").buildRequest("u", emptyMap()).body
        ).asJsonObject
        assertEquals("s", refresh["client_secret"].asString)
        assertEquals("refresh_token", refresh["grant_type"].asString)
        assertEquals("RT", refresh["refresh_token"].asString)
    }

    @Test
    fun sessionStoresTokensAndReportsRealChangesOnly() {
        val storage = MapStorage()
        val states = ArrayList<SignInState>()
        val session = SessionManager(storage) { states.add(it) }
        assertFalse(session.isValid)

        session.updateTokens(TokenResponse("AT", "bearer", 3600, "RT"), SignInState.SIGNED_IN)
        // The same state again does not call the listener a second time, though the tokens are
        // still replaced.
        session.updateTokens(TokenResponse("AT2", "bearer", 3600, "RT2"), SignInState.SIGNED_IN)
        assertEquals(listOf(SignInState.SIGNED_IN), states)
        assertEquals("AT2", storage.map["access_token"])
        // The lifetime arrives in seconds and is stored in milliseconds, so 3600 becomes
        // 3,600,000.
        assertEquals(3_600_000, storage.map["expires_in"])
        assertEquals(1, storage.map["signed_in_with_account"])

        // A new manager reads the six keys back.
        val reloaded = SessionManager(storage) {}
        assertTrue(reloaded.isValid)
        assertEquals("Bearer AT2", reloaded.authorizationHeader)
        assertEquals("RT2", reloaded.refreshToken)
        assertEquals(SignInState.SIGNED_IN, reloaded.signInState)

        // Sign-out overwrites every key with an empty or zero value rather than removing it.
        reloaded.signOut()
        assertEquals(listOf("", "", 0, 0L, "", 0), listOf("access_token", "token_type", "expires_in",
            "created_timestamp", "refresh_token", "signed_in_with_account").map { storage.map[it] })
        assertEquals(SignInState.SIGNED_OUT, reloaded.signInState)
        assertTrue(reloaded.isAccessTokenEmpty)
    }

    @Test
    fun expiryCountsTenSecondsEarlyAndZeroNeverExpires() {
        fun sessionCreatedAgo(expiresInMs: Int, agoMs: Long) = SessionManager(MapStorage().apply {
            map["access_token"] = "AT"
            map["expires_in"] = expiresInMs
            map["created_timestamp"] = System.currentTimeMillis() - agoMs
        }) {}
        // A 60 s lifetime at 40 s old leaves 20 s, more than the 10 s margin, so the session is
        // valid. At 51 s old only 9 s are left, inside the margin, so it is invalid.
        assertTrue(sessionCreatedAgo(60_000, 40_000).isValid)
        assertFalse(sessionCreatedAgo(60_000, 51_000).isValid)
        // A zero lifetime stays valid however old the token is.
        assertTrue(sessionCreatedAgo(0, 10_000_000).isValid)
    }
}
