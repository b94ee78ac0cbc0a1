/*
 * Produces the refresh-grant body: the client's fields plus grant_type and refresh_token, all at
 * one level.
 */
package com.brilabex.lib.auth.data

import auth.impl.TokenRequest.RefreshTokenRequest
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class RefreshRequestSerializer() : JsonSerializer<RefreshTokenRequest> {

    override fun serialize(
        src: RefreshTokenRequest, typeOfSrc: Type, context: JsonSerializationContext,
    ): JsonElement {
        // Client fields come first, so grant_type or refresh_token would replace a client field
        // with either name.
        val jsonObject = context.serialize(src.client).asJsonObject
        jsonObject.add("grant_type", context.serialize(src.grantType))
        jsonObject.add("refresh_token", context.serialize(src.refreshToken))
        return jsonObject
    }
}
