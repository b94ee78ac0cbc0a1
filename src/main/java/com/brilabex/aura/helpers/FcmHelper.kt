/*
 * Exposes a static requestToken entry point taking a Context, callable from Java.
 */
package com.brilabex.aura.helpers

import android.content.Context

class FcmHelper {

    companion object {
        @JvmStatic
        fun requestToken(context: Context) {}
    }
}
