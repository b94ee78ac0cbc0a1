/*
 * Turns a password-grant request into one flat JSON object. The client's serialized fields come
 * first, then grant type, login and password are added at the same level, with userLogin and
 * userPassword renamed to username and password.
 */
package com.brilabex.lib.auth.data

import auth.impl.TokenRequest.PasswordGrantRequest
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class BrilabexRequestSerializer : JsonSerializer<PasswordGrantRequest> {

    override fun serialize(
        src: PasswordGrantRequest, type: Type?, context: JsonSerializationContext,
    ): JsonElement {
        // asJsonObject throws if the client does not serialize to a JSON object. Each later add
        // replaces any client field that has the same key.
        val jsonObject = context.serialize(src.client).asJsonObject
        jsonObject.add("grant_type", context.serialize(src.grantType))
        jsonObject.add("username", context.serialize(src.userLogin))
        jsonObject.add("password", context.serialize(src.userPassword))
        return jsonObject
    }
}
