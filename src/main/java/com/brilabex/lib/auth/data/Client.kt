/*
 * Client identity that each serializer here flattens into a request body.
 */
package com.brilabex.lib.auth.data

data class Client(
    val client_id: String,
    val client_secret: String?,
    val app_id: String,
    val device_code: String
) {
    /**
     * Not a constructor parameter, so equals, hashCode and copy ignore it.
     */
    val device_platform = "Android"
}
