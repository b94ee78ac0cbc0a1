/*
 * Serializes an access-token request as the flattened client fields, the grant type and the access
 * token.
 */
package com.brilabex.lib.auth.data

import auth.impl.TokenRequest.AccessTokenRequest
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class GoogleRequestSerializer(): JsonSerializer<AccessTokenRequest> {

    override fun serialize(
        src: AccessTokenRequest, typeOfSrc: Type, context: JsonSerializationContext,
    ): JsonElement {
        // asJsonObject throws if the client does not serialize to a JSON object, and later adds
        // overwrite client keys with the same name.
        val jsonObject = context.serialize(src.client).asJsonObject
        jsonObject.add("grant_type", context.serialize(src.grantType))
        jsonObject.add("access_token", context.serialize(src.accessToken))
        return jsonObject
    }
}
