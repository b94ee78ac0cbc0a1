/*
 * Serializes a client-credentials request as the client's JSON fields plus a grant_type entry,
 * with no user or provider values.
 */
package com.brilabex.lib.auth.data

import auth.impl.TokenRequest.ClientCredentialsRequest
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class DeviceRequestSerializer(): JsonSerializer<ClientCredentialsRequest> {

    override fun serialize(
        src: ClientCredentialsRequest,
        typeOfSrc: Type,
        context: JsonSerializationContext,
    ): JsonElement {
        // Starting from the client's own object keeps its keys at the top level instead of nesting
        // them under a client key.
        val jsonObject = context.serialize(src.client).asJsonObject
        jsonObject.add("grant_type", context.serialize(src.grantType))
        return jsonObject
    }
}
