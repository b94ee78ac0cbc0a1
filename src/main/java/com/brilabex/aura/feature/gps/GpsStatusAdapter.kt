/*
 * Lets a satellite status source be started and stopped through register and unregister.
 */
package com.brilabex.aura.feature.gps

interface GpsStatusAdapter {
    fun register()
    fun unregister()
}
