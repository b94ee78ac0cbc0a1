/*
 * Holds the token set and sign-in state, loading each field from Storage at construction and
 * writing all six back through saveToStorage. updateTokens and signOut are the only mutators; each
 * runs under the instance lock, sets every field, then persists. Absent stored keys become empty
 * strings or zeros, so isValid starts false.
 */
package auth.impl

import auth.SignInState
import auth.Storage
import auth.util.formatTokenType
import com.brilabex.lib.auth.data.TokenResponse
import java.util.concurrent.TimeUnit

internal class SessionManager(
    private val storage: Storage,
    private val signInStateChangedCallback: (SignInState) -> Unit
) {
    companion object {
        private val EXPIRY_MARGIN_MILLIS = TimeUnit.SECONDS.toMillis(10).toInt()
    }

    private var accessToken = storage.getString("access_token") ?: ""
    private var tokenType = storage.getString("token_type") ?: ""
    private var expiresIn = storage.getInt("expires_in") ?: 0
    private var createdTimestamp = storage.getLong("created_timestamp") ?: 0L
    /**
     * Stored as 1 or 0 under signed_in_with_account; any other value, or none, starts as
     * SIGNED_OUT.
     */
    var signInState: SignInState = if (storage.getInt("signed_in_with_account", 0) == 1) {
        SignInState.SIGNED_IN
    } else {
        SignInState.SIGNED_OUT
    }
        /**
         * The callback fires only on a real change and runs before the field is assigned, so it
         * runs while signInState still returns the old value, and while the lock is held.
         */
        private set(value) {
            if (field != value) {
                signInStateChangedCallback.invoke(value)
            }

            field = value
        }
    var refreshToken: String = storage.getString("refresh_token") ?: ""
        private set
    val isAccessTokenEmpty
        get() = (accessToken.length == 0)
    /**
     * With expires_in 3600 s, expiresIn is 3,600,000 ms, and the token counts as expired once
     * 3,590,000 ms have passed since createdTimestamp; an expiresIn of zero never expires.
     */
    private val isExpired
        get() = (expiresIn != 0)
            .and(System.currentTimeMillis() - createdTimestamp >= expiresIn - EXPIRY_MARGIN_MILLIS)
    val isValid
        get() = isAccessTokenEmpty.not().and(isExpired.not())

    /**
     * Token type after formatTokenType, a space, then the raw access token.
     */
    val authorizationHeader
        get() = "${tokenType.formatTokenType()} $accessToken"

    fun signOut() {
        synchronized(this) {
            accessToken = ""
            tokenType = ""
            expiresIn = 0
            createdTimestamp = 0
            refreshToken = ""
            signInState = SignInState.SIGNED_OUT
            saveToStorage()
        }
    }

    private fun saveToStorage() {
        storage.setString("access_token", accessToken)
        storage.setString("token_type", tokenType)
        storage.setInt("expires_in", expiresIn)
        storage.setLong("created_timestamp", createdTimestamp)
        storage.setString("refresh_token", refreshToken)
        storage.setInt(
            "signed_in_with_account",
            if (signInState == SignInState.SIGNED_IN) 1 else 0
        )
    }

    fun updateTokens(response: TokenResponse, signInState: SignInState) {
        synchronized(this) {
            accessToken = response.access_token
            tokenType = response.token_type
            // The response lifetime is treated as seconds and kept as milliseconds.
            expiresIn = TimeUnit.SECONDS.toMillis(response.expires_in.toLong()).toInt()
            refreshToken = response.refresh_token
            createdTimestamp = System.currentTimeMillis()
            this.signInState = signInState
            saveToStorage()
        }
    }
}
