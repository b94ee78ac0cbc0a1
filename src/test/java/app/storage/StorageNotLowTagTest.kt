/*
 * Checks that StorageNotLowTag's tag is the full, prefixed tracker name.
 */
package app.storage

import org.junit.Assert.assertEquals
import org.junit.Test

class StorageNotLowTagTest {
    @Test
    fun tagCarriesWorkManagerPrefix() {
        assertEquals("WM-StorageNotLowTracker", StorageNotLowTag.getTag())
    }
}
