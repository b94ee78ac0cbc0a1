/*
 * Offers Java-callable static entry points for analytics initialization and for logging a purchase
 * amount with its currency.
 */
package com.brilabex.aura.helpers

import android.content.Context

class FirebaseAnalyticsHelper {

    companion object {

        @JvmStatic
        fun init(context: Context) {

        }

        @JvmStatic
        fun logPurchase(amount: Double, currency: String) {

        }

    }
}
