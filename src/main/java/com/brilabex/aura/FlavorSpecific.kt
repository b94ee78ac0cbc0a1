/*
 * Gives the launcher intent for this app's own package, or null if the package has no launch
 * activity.
 */
package com.brilabex.aura

import android.content.Context
import android.content.Intent

object FlavorSpecific {

    @JvmStatic
    fun getMainActivityIntent(context: Context): Intent? {
        return context.packageManager.getLaunchIntentForPackage(context.packageName)
    }
}
