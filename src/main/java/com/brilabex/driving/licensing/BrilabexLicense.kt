/*
 * Two ways to supply the licence. read turns either one into the licence text.
 */
package com.brilabex.driving.licensing

import android.content.Context

/**
 * The licence the host app gives Driving.initialize: the licence text itself, or the name of a
 * file in the app's assets that holds it.
 */
sealed class BrilabexLicense {
    class KeyString(val key: String) : BrilabexLicense()

    class AssetFile(val fileName: String) : BrilabexLicense()

    /**
     * The when is exhaustive over the sealed class, so any new kind of licence must add a branch
     * here.
     */
    internal fun read(context: Context): String = when (this) {
        is KeyString -> key
        is AssetFile -> BrilabexLicenseKt.readAssetsFile(context, fileName)
    }
}
