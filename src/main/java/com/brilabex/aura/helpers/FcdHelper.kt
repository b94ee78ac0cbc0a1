/*
 * Supplies a WorkManager Configuration; each read of the property builds a fresh one with default
 * builder settings.
 */
package com.brilabex.aura.helpers

import androidx.work.Configuration

object FcdHelper {

    val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    fun init() {

    }

    fun stop() {

    }
}
