/*
 * Models token request bodies as a sealed hierarchy in which each subclass passes a client, a
 * grant type and a Gson serializer to the base constructor. buildRequest serializes an instance
 * with its serializer and wraps the JSON, URL and headers in an AuthHttp.HttpRequest. Refresh and
 * client-credentials requests have public constructors; the others have protected constructors and
 * private setters.
 */
package auth.impl

import auth.AuthHttp
import com.google.gson.GsonBuilder
import com.google.gson.JsonSerializer
import com.brilabex.lib.auth.data.Client
import com.brilabex.lib.auth.data.DeviceRequestSerializer
import com.brilabex.lib.auth.data.RefreshRequestSerializer

internal sealed class TokenRequest(
    val client: Client?,
    val grantType: String?,
    private val serializer: JsonSerializer<out TokenRequest>?
) {

    fun buildRequest(url: String, headers: Map<String, String>) : AuthHttp.HttpRequest {
        // A new Gson is built on each call, with the serializer registered for this instance's
        // runtime class, so toJson uses that subclass's serializer.
        val body = GsonBuilder().registerTypeAdapter(this::class.java, serializer).create().toJson(this)
        // The getters return the url and headers arguments and the body computed above; the
        // content type is fixed as UTF-8 JSON.
        return object : AuthHttp.HttpRequest {
            override val contentType: String
                get() = "application/json; charset=utf-8"
            override val url: String
                get() = url
            override val body: String
                get() = body
            override val headers: Map<String, String>
                get() = headers
        }
    }

    class ExtendedRequest protected constructor() : TokenRequest(null, null, null) {
        var password: String? = null
            private set
        var username: String? = null
            private set
        var deviceId: String? = null
            private set
        var accessToken: String? = null
            private set
        var authorizationCode: String? = null
            private set
        var idToken: String? = null
            private set
    }

    /**
     * The credentials stay private and are readable only through userLogin and userPassword.
     */
    class PasswordGrantRequest protected constructor() : TokenRequest(null, null, null) {
        private var password: String? = null
        private var username: String? = null

        val userLogin: String?
            get() {
                return username
            }
        val userPassword: String?
            get() {
                return password
            }
    }

    /**
     * Grant type refresh_token, serialized by RefreshRequestSerializer; both the client and the
     * refresh token are non-null.
     */
    class RefreshTokenRequest(
        client: Client,
        val refreshToken: String
    ) : TokenRequest(client, "refresh_token", RefreshRequestSerializer())

    /**
     * Grant type client_credentials, serialized by DeviceRequestSerializer; only a client is
     * supplied.
     */
    class ClientCredentialsRequest(
        client: Client
    ) : TokenRequest(client, "client_credentials", DeviceRequestSerializer())

    class AccessTokenRequest protected constructor() : TokenRequest(null, null, null) {
        var accessToken: String? = null
            private set
    }

    class ProviderTokenRequest protected constructor() : TokenRequest(null, null, null) {
        var providerToken: String? = null
            private set
    }

    class AuthCodeRequest protected constructor() : TokenRequest(null, null, null) {
        var code: String? = null
            private set
    }
}
