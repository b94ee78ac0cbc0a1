/*
 * Base for handlers that act on a received string map using a Context.
 */
package com.brilabex.aura.notification.fcm

import android.content.Context

abstract class MessageHandler(
    protected val data: Map<String, String>,
    protected val context: Context) {

    abstract fun handleReceived()
}
