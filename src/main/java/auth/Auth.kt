/*
 * Turns the stored session into an Authorization header map and calls the token endpoint only when
 * the session is not valid. buildHeaders picks a refresh or client-credentials request and sends
 * it through AuthHttp. The status code then leads to onTokens, a single retry, or an AuthErrorCode
 * for the callback. onTokens parses the JSON with Gson, fills in defaults, stores the tokens in
 * the SessionManager and answers with the new header.
 */
package auth

import auth.impl.SessionManager
import auth.impl.TokenRequest
import com.brilabex.lib.auth.data.Client
import com.brilabex.lib.auth.data.TokenResponse
import com.google.gson.Gson

/**
 * Keeps the session of one client and builds the Authorization header for it. A valid stored
 * token is used as it is; otherwise the refresh token is exchanged, or, without one, a device
 * token is asked for with the client's credentials. Results arrive on the transport's thread.
 */
class Auth(
    private val client: Client,
    private val tokenUrl: String,
    storage: Storage,
    private val http: AuthHttp,
    private val logger: Logger = NoOpLogger()
) {
    /**
     * The lambda passed here only logs the state it receives.
     */
    private val sessionManager = SessionManager(storage) { state ->
        logger.log(Logger.LogLevel.INFO, TAG, "Sign-in state: $state")
    }

    fun buildHeaders(callback: AuthCallback) {
        if (sessionManager.isValid) {
            callback.onSuccess(mapOf("Authorization" to sessionManager.authorizationHeader))
            return
        }
        val refreshToken = sessionManager.refreshToken
        // An empty refresh token means none is stored. The same captured value later decides both
        // the retry on 400/401 and whether onTokens keeps the sign-in state.
        val request = if (refreshToken.isNotEmpty()) {
            TokenRequest.RefreshTokenRequest(client, refreshToken)
        } else {
            TokenRequest.ClientCredentialsRequest(client)
        }
        http.sendRequest(request.buildRequest(tokenUrl, emptyMap()), object : AuthHttp.HttpCallback {
            override fun onFailure(message: String) = fail(callback, AuthErrorCode.NetworkError, message)

            override fun onResponse(code: Int, body: String) {
                // Examples: 204 parses the tokens; 401 after a refresh attempt signs out and
                // retries; 401 without a refresh token gives NotAuthenticated; 503 gives
                // ServerError with "HTTP 503"; 302 gives UnrecognizedResponseError.
                when {
                    code in 200..299 -> onTokens(callback, body, refreshToken.isNotEmpty())
                    // A refused refresh token is dropped, and a device token is asked for instead.
                    refreshToken.isNotEmpty() && (code == 400 || code == 401) -> {
                        sessionManager.signOut()
                        // The retry calls buildHeaders again, which reads the session anew, so the
                        // same callback receives the outcome of the second request.
                        buildHeaders(callback)
                    }
                    code == 400 -> fail(callback, AuthErrorCode.WrongCredentials, body)
                    code == 401 || code == 403 -> fail(callback, AuthErrorCode.NotAuthenticated, body)
                    code in 500..599 -> fail(callback, AuthErrorCode.ServerError, "HTTP $code")
                    else -> fail(callback, AuthErrorCode.UnrecognizedResponseError, "HTTP $code")
                }
            }
        })
    }

    private fun onTokens(callback: AuthCallback, body: String, refreshed: Boolean) {
        // A malformed body is caught and handled like a response without an access token.
        val response = try {
            Gson().fromJson(body, TokenResponse::class.java)
        } catch (e: Exception) {
            null
        }
        // Gson leaves absent keys null although the fields are declared non-null.
        val accessToken = response?.access_token
        if (response == null || accessToken.isNullOrEmpty()) {
            fail(callback, AuthErrorCode.BadResponseData, "No access token in the response")
            return
        }
        val tokens = TokenResponse(
            accessToken,
            response.token_type as String? ?: "Bearer",
            response.expires_in,
            response.refresh_token as String? ?: ""
        )
        // After a refresh, the current sign-in state is kept; tokens obtained with client
        // credentials are stored with SIGNED_OUT.
        sessionManager.updateTokens(tokens, if (refreshed) sessionManager.signInState else SignInState.SIGNED_OUT)
        callback.onSuccess(mapOf("Authorization" to sessionManager.authorizationHeader))
    }

    private fun fail(callback: AuthCallback, code: AuthErrorCode, message: String) {
        // Every failure is logged at WARNING with its code before the callback hears of it.
        logger.log(Logger.LogLevel.WARNING, TAG, "Token request failed: $code $message")
        callback.onError(code, message)
    }

    private companion object {
        const val TAG = "Auth"
    }
}
