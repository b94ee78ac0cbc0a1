package com.brilabex.aura.helpers

import android.app.Application

class FacebookHelper {

    companion object {
        @JvmStatic
        fun activateApp(application: Application) {}

        @JvmStatic
        fun logPurchase(amount: Double, currency: String, params: Map<String, String>) {}
    }
}
