/*
 * Reads and deletes a trip's little-endian binary files, which sit in one directory and share a
 * base name, each with its own extension. getTripsList builds a TripRecord for each ".meta" file
 * in the user's "native" directory. loadTripDetails reads those records' GPS, segment, event and
 * header files. Headers are kept in a shared cache. deleteTrip and writePlatformFile remove a
 * trip's cache entry so that the next loadTripHeader reads the files again. The upload status in
 * each header comes from the separate ".os" platform file, not from the meta file.
 */
package com.brilabex.driving.trips

import android.content.Context
import android.location.Location
import com.google.common.io.LittleEndianDataInputStream
import com.google.common.io.LittleEndianDataOutputStream
import com.brilabex.driving.core.common.FileManager
import com.brilabex.driving.core.common.Logger
import com.brilabex.driving.core.common.deleteDir
import com.brilabex.driving.data.TripEvent
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Collections
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A singleton, so the header cache is shared by every caller in the process.
 */
object TripFileReader {
    /**
     * Failed loads are cached as null too, so a broken trip is not re-parsed until its entry is
     * removed. Synchronized, as loads and deletes run on different threads.
     */
    private val tripHeadersCache: MutableMap<TripRecord, TripHeader?> = Collections.synchronizedMap(mutableMapOf())

    /**
     * Each event is passed its position in the file, starting at 0. Reading stops when the stream
     * reports no bytes left. A record that fails partway makes the whole load return null rather
     * than a partial list.
     */
    private suspend fun loadEventsFile(record: TripRecord): List<TripEvent>? {
        val eventFile = getFileWithExt(record, "events")
        if (eventFile == null) {
            Logger.logE("Event file for trip='${record.fileName}' was not found")
            return null
        }

        return withContext(Dispatchers.IO) {
            // use closes the stream after the list or the null has been produced, and also when an
            // exception escapes.
            LittleEndianDataInputStream(FileInputStream(eventFile)).use { dis ->
                val events = mutableListOf<TripEvent>()
                try {
                    var index = 0
                    while (dis.available() > 0) {
                        events.add(dis.readTripEvent(index++))
                    }
                    events
                } catch (e: Exception) {
                    Logger.logE("Error while reading segment file: ${e.message}")
                    e.printStackTrace()
                    null
                }
            }
        }
    }

    /**
     * Locations are read back to back until the stream is empty, then returned as an array.
     * loadSegmentFile parses segments against this array.
     */
    private suspend fun loadGpsFile(record: TripRecord): Array<Location>? {
        val gpsFile = getFileWithExt(record, "gps")
        if (gpsFile == null) {
            Logger.logE("GPS file for trip='${record.fileName}' was not found")
            return null
        }

        return withContext(Dispatchers.IO) {
            LittleEndianDataInputStream(FileInputStream(gpsFile)).use { dis ->
                val locations = mutableListOf<Location>()
                try {
                    while (dis.available() > 0) {
                        locations.add(dis.readLocation())
                    }
                    locations.toTypedArray()
                } catch (e: Exception) {
                    Logger.logE("Error while reading GPS file: ${e.message}")
                    e.printStackTrace()
                    null
                }
            }
        }
    }

    /**
     * Unlike the other loaders, this runs on the caller's thread and does not catch read errors,
     * so they reach the caller. loadTripHeaderFile wraps its call in runCatching, but deleteTrip
     * does not.
     */
    private fun loadPlatformFile(record: TripRecord): TripPlatformData? {
        val platformFile = getFileWithExt(record, "os")
        if (platformFile == null) {
            Logger.logE("Android file for trip='${record.fileName}' was not found")
            return null
        }

        FileInputStream(platformFile).use { stream ->
            LittleEndianDataInputStream(stream).use { dis ->
                val uploadStatus = dis.readTripUploadStatus() ?: return null
                val reportDirPath = dis.readString()
                return TripPlatformData(
                    uploadStatus = uploadStatus,
                    reportDirPath = reportDirPath
                )
            }
        }
    }

    /**
     * Needs the GPS array that was already loaded, so loadTripDetails must read the GPS file
     * first.
     */
    private suspend fun loadSegmentFile(record: TripRecord, gpsArray: Array<Location>): List<TripSegment>? {
        val segmentFile = getFileWithExt(record, "segment")
        if (segmentFile == null) {
            Logger.logE("Segment file for trip='${record.fileName}' was not found")
            return null
        }

        return withContext(Dispatchers.IO) {
            LittleEndianDataInputStream(FileInputStream(segmentFile)).use { dis ->
                val segments = mutableListOf<TripSegment>()
                try {
                    while (dis.available() > 0) {
                        segments.add(dis.readTripSegment(gpsArray))
                    }
                    segments
                } catch (e: Exception) {
                    Logger.logE("Error while reading segment file: ${e.message}")
                    e.printStackTrace()
                    null
                }
            }
        }
    }

    /**
     * The four trailing doubles are cut down with toInt, which drops the fraction, so 12.9 becomes
     * 12.
     */
    private suspend fun loadTripHeaderFile(record: TripRecord): TripHeader? {
        val metaFile = getFileWithExt(record, "meta")
        if (metaFile == null) {
            Logger.logE("Meta file for trip='${record.fileName}' was not found")
            return null
        }

        return withContext(Dispatchers.IO) {
            LittleEndianDataInputStream(FileInputStream(metaFile)).use { dis ->
                try {
                    // The version is read first because it decides whether the file is parsed at
                    // all. It is also passed to readVehicleSettings.
                    val version = dis.readInt()
                    // A meta file with version 2 returns null here. loadTripHeader then caches
                    // that null.
                    if (version < 3) {
                        Logger.logD("Trip '${record.fileName}' has version $version. Minimal supported version is 3.")
                        return@withContext null
                    }

                    // The upload status is read from the separate ".os" file, so the meta stream's
                    // read position is unaffected. A missing or unreadable platform file gives
                    // Unknown instead of failing the header.
                    val uploadStatus = runCatching { loadPlatformFile(record) }.getOrNull()?.uploadStatus ?: TripUploadStatus.Unknown
                    // Fields are read in the order they are stored in the meta file.
                    TripHeader(
                        record,
                        version,
                        uploadStatus,
                        dis.readDate(),
                        dis.readDate(),
                        dis.readInt().toTripStartReason(),
                        dis.readInt().toTripEndReason(),
                        dis.readVehicleSettings(version),
                        dis.readLocation(),
                        dis.readLocation(),
                        dis.readLocation(),
                        dis.readLocation(),
                        dis.readDouble().toInt(),
                        dis.readDouble().toInt(),
                        dis.readDouble().toInt(),
                        dis.readDouble().toInt()
                    )
                } catch (e: Exception) {
                    Logger.logE("Error while parsing trip header: ${e.message}")
                    e.printStackTrace()
                    null
                }
            }
        }
    }

    /**
     * Clears the cache entry first, then deletes files on the IO dispatcher.
     */
    suspend fun deleteTrip(record: TripRecord) {
        tripHeadersCache.remove(record)
        withContext(Dispatchers.IO) {
            // Delete the trip's report directory.
            val platformData = loadPlatformFile(record)
            // The report path is read from the ".os" file before that file is deleted in the list
            // below, so this order matters. Without a readable platform file, the report directory
            // is left in place.
            if (platformData != null) {
                val reportDir = File(platformData.reportDirPath)
                // Extensions with no matching file are skipped, because the safe call only deletes
                // files that exist.
                if (reportDir.exists()) reportDir.deleteDir()
            }

            // Delete the trip's data files.
            listOf(
                "meta", "os", "events", "segment", "gps", "motion", "acc", "gyro", "alti", "ma", "pedo"
            ).forEach { getFileWithExt(record, it)?.delete() }
        }
    }

    /**
     * Looks for "<fileName>.meta" inside the "native" folder under the user directory, and gives
     * null when the file is absent.
     */
    internal fun getTripMetaFile(fileName: String, context: Context): File? {
        val tripMetaFile = File(File(FileManager.getUserDir(context), "native"), "$fileName.meta")
        return if (tripMetaFile.exists()) tripMetaFile else null
    }

    /**
     * Gives null if the meta file or its parent directory is missing. The parent becomes the
     * record's directory.
     */
    internal fun getTripRecord(metaFile: File): TripRecord? {
        if (!metaFile.exists()) return null
        val parentDir = metaFile.parentFile ?: return null
        if (!parentDir.exists()) return null

        return getTripRecordFromMetaFile(metaFile, parentDir)
    }

    internal fun getTripRecord(metaFilePath: String): TripRecord? = getTripRecord(File(metaFilePath))

    /**
     * listFiles returns null when the directory cannot be listed, and the safe call then yields an
     * empty list.
     */
    suspend fun getTripsList(context: Context): List<TripRecord> = withContext(Dispatchers.IO) {
        val allRecords = mutableListOf<TripRecord>()
        val nativeDir = File(FileManager.getUserDir(context), "native")
        nativeDir.listFiles { _, name -> name.endsWith(".meta") }?.forEach { file ->
            allRecords.add(getTripRecordFromMetaFile(file, nativeDir))
            // The list is sorted in descending order of creation time after each addition, so the
            // newest trip comes first. For example, a trip created at 2000 ms sorts ahead of one
            // created at 1000 ms.
            allRecords.sortWith(Comparator { t, t2 -> t2.dateCreated.time.compareTo(t.dateCreated.time) })
        }

        allRecords
    }

    /**
     * Files are loaded in this order because segments need the GPS array. If any part is null, the
     * result is null.
     */
    suspend fun loadTripDetails(record: TripRecord): TripDetails? {
        val gpsArray = loadGpsFile(record) ?: return null
        val segmentArray = loadSegmentFile(record, gpsArray) ?: return null
        val eventArray = loadEventsFile(record) ?: return null
        val header = loadTripHeader(record) ?: return null

        return TripDetails(
            header = header,
            events = eventArray,
            segments = segmentArray
        )
    }

    /**
     * containsKey tells an entry cached as null apart from a missing entry. A trip that failed to
     * parse is therefore not read again until its entry is removed.
     */
    suspend fun loadTripHeader(record: TripRecord): TripHeader? {
        return if (tripHeadersCache.containsKey(record)) {
            tripHeadersCache[record]
        } else {
            val header = loadTripHeaderFile(record)
            tripHeadersCache[record] = header
            header
        }
    }

    /**
     * Writes the upload status, then the path length as an int, then the path as two-byte chars.
     * For example, "abc" is written as the int 3 followed by 6 bytes.
     */
    suspend fun writePlatformFile(record: TripRecord, data: TripPlatformData) {
        val newFile = File(record.dir, "${record.fileName}.os")
        withContext(Dispatchers.IO) {
            try {
                FileOutputStream(newFile).use { fos ->
                    LittleEndianDataOutputStream(fos).use { dos ->
                        dos.writeTripUploadStatus(data.uploadStatus)
                        dos.writeInt(data.reportDirPath.length)
                        dos.writeChars(data.reportDirPath)
                    }
                }
                Logger.logD("Platform file '${newFile.canonicalPath}' created.")
            } catch (e: Exception) {
                // The error is only logged and not rethrown, so the cache entry below is still
                // removed.
                Logger.logE("Failed to write platform file '${newFile.canonicalPath}' created.")
            }
        }
        // Removing the entry makes the next loadTripHeader pick up the new upload status.
        tripHeadersCache.remove(record)
    }

    private fun getTripRecordFromMetaFile(file: File, parentDir: File): TripRecord {
        // The file name without ".meta" becomes the trip name; if it parses as a number it is taken
        // as seconds, e.g. "90" becomes 90000 ms.
        val name = file.nameWithoutExtension
        return try {
            // A non-numeric or empty name throws here, so the file's modification time is used
            // instead.
            val time = name.toLong()
            TripRecord(Date(TimeUnit.SECONDS.toMillis(time)), name, parentDir)
        } catch (e: Exception) {
            // lastModified() is already in milliseconds.
            TripRecord(Date(file.lastModified()), name, parentDir)
        }
    }
}
