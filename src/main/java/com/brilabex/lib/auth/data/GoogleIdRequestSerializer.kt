/*
 * Serializes a provider-token request into the client's JSON object, adding the grant type and the
 * provider token beside the client fields.
 */
package com.brilabex.lib.auth.data

import auth.impl.TokenRequest.ProviderTokenRequest
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

internal class GoogleIdRequestSerializer(): JsonSerializer<ProviderTokenRequest> {

    override fun serialize(
        src: ProviderTokenRequest,
        typeOfSrc: Type,
        context: JsonSerializationContext,
    ): JsonElement {
        val jsonObject = context.serialize(src.client).asJsonObject
        jsonObject.add("grant_type", context.serialize(src.grantType))
        // providerToken is written under the id_token key, so the property name never appears in
        // the output.
        jsonObject.add("id_token", context.serialize(src.providerToken))
        return jsonObject
    }
}
