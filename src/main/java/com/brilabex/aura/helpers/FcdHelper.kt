package com.brilabex.aura.helpers

import androidx.work.b_2

/**
 * The getter runs on every access; the value is not stored.
 */
object FcdHelper {

    val workManagerConfiguration: b_2
        get() = b_2.b_3().a()

    fun init() {

    }

    fun stop() {

    }
}
