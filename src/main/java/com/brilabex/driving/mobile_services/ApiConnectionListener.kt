/*
 * Callbacks for the connection of the mobile services client. Both failure callbacks do nothing
 * unless overridden.
 */
package com.brilabex.driving.mobile_services

/**
 * Connection state of the mobile services client; only onConnected must be handled.
 */
interface ApiConnectionListener {
    fun onConnected()
    fun onConnectionFailed() {}
    fun onConnectionSuspended() {}
}
