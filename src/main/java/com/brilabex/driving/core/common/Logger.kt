/*
 * Logger writes every message to logcat. Warnings, errors and debug messages flagged toFile are
 * also written to a file, but only after initIfNeeded; until then those file writes are silently
 * skipped.
 */
package com.brilabex.driving.core.common

import android.content.Context
import android.util.Log
import com.brilabex.driving.LogSeverity
import java.io.File
import java.util.Date

/**
 * The SDK's log: every message goes to logcat under the tag "Driving"; warnings, errors and debug
 * messages marked toFile are also appended to driving.log in the common directory once
 * initIfNeeded has named it.
 */
object Logger {
    private const val TAG = "Driving"

    @Volatile
    private var logFile: File? = null

    fun initIfNeeded(context: Context) {
        if (logFile == null) {
            // The common directory is created first, so the writer can open the file inside it.
            logFile = File(FileManager.getCommonDir(context).apply { mkdirs() }, "driving.log")
        }
    }

    fun logD(msg: String, toFile: Boolean = false) {
        Log.d(TAG, msg)
        if (toFile) writeToFile(msg)
    }

    fun logW(msg: String) {
        Log.w(TAG, msg)
        writeToFile(msg)
    }

    fun logE(msg: String) {
        Log.e(TAG, msg)
        writeToFile(msg)
    }

    fun debug(msg: String) {
        Log.d(TAG, msg)
    }

    /**
     * Messages of the native engine, stamped with the engine's own time.
     */
    fun log(severity: LogSeverity, message: String, date: Date) {
        // The severity ordinal is offset from Log.DEBUG; for example, Warning gives 3 + 2 = 5,
        // which is Log.WARN, and Error gives 6, which is Log.ERROR.
        Log.println(Log.DEBUG + severity.toInt(), TAG, "[${ExtensionsKt.iso8601(date)}] $message")
    }

    @Synchronized
    private fun writeToFile(msg: String) {
        val file = logFile ?: return
        try {
            TextFileWriter(file).apply {
                writeLine(msg)
                close()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to write log file: ${e.message}")
        }
    }
}
