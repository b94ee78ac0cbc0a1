package app.storage

import androidx.work.Logger

/**
 * Log tag of the storage-not-low tracker.
 */
internal object StorageNotLowTag {
    /**
     * JvmStatic with this JvmName lets Java call StorageNotLowTag.getTag() directly.
     */
    private val TAG = Logger.tagWithPrefix("StorageNotLowTracker")
    @JvmStatic
    @JvmName(name = "getTag")
    fun getTag() = TAG
}
