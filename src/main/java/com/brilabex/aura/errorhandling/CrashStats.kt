/*
 * Takes the modification times of files named crashlog* once, at construction, and sorts them
 * newest first. Both queries read that snapshot, so logs written later are not seen.
 */
package com.brilabex.aura.errorhandling

import android.content.Context
import com.brilabex.aura.utils.Utils
import java.io.File
import java.util.Date

class CrashStats(context: Context) {
    private val crashlogs = mutableListOf<File>()
    private val sortedLogTimes = mutableListOf<Long>()

    init {
        Utils.getCrashlogsDir(context)?.let {
            crashlogs.addAll(it.listFiles { _, name -> name.startsWith("crashlog")})
        }
        for (c in crashlogs) {
            sortedLogTimes.add(c.lastModified())
        }
        // Newest first
        sortedLogTimes.sortDescending()
    }

    fun lastCrashTime(): Long {
        if (!sortedLogTimes.isEmpty()) {
            return sortedLogTimes.get(0)
        }
        // -1 means no crash log was found.
        return -1
    }

    fun recentCrashesCount(timeDistance: Long): Int {
        val now = Date().time
        val startOfInterval: Long = now - timeDistance
        var count = 0
        for (l in sortedLogTimes) {
            if (l > startOfInterval) {
                count++
            } else {
                // Descending order lets the first time at or before the interval start end the
                // scan; timeDistance 60000 counts logs modified in the last minute.
                break
            }
        }

        return count
    }
}
