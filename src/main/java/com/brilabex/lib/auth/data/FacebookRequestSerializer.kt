/*
 * Serializes an auth-code request as the client's JSON fields plus the grant type and one provider
 * value.
 */
package com.brilabex.lib.auth.data

import auth.impl.TokenRequest.AuthCodeRequest
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class FacebookRequestSerializer(): JsonSerializer<AuthCodeRequest> {

    override fun serialize(
        src: AuthCodeRequest, typeOfSrc: Type, context: JsonSerializationContext,
    ): JsonElement {
        val jsonObject = context.serialize(src.client).asJsonObject
        jsonObject.add("grant_type", context.serialize(src.grantType))
        // The request's code value goes out under the access_token key, not under a key named
        // code.
        jsonObject.add("access_token", context.serialize(src.code))
        return jsonObject
    }
}
