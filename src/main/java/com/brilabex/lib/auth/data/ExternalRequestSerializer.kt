/*
 * Builds the body for an extended request. It takes the client's fields and adds the grant type
 * and three provider values, access token, authorization code and ID token, each under its own
 * key.
 */
package com.brilabex.lib.auth.data

import auth.impl.TokenRequest.ExtendedRequest
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class ExternalRequestSerializer(): JsonSerializer<ExtendedRequest> {

    override fun serialize(
        src: ExtendedRequest, typeOfSrc: Type, context: JsonSerializationContext,
    ): JsonElement {
        // Same flattening as the other serializers: a client key equal to any of the four added
        // names is overwritten by the later add.
        val jsonObject = context.serialize(src.client).asJsonObject
        jsonObject.add("grant_type", context.serialize(src.grantType))
        jsonObject.add("access_token", context.serialize(src.accessToken))
        jsonObject.add("authorization_code", context.serialize(src.authorizationCode))
        jsonObject.add("id_token", context.serialize(src.idToken))
        return jsonObject
    }
}
