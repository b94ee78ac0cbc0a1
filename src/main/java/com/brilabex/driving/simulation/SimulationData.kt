/*
 * Describes one recorded trip's replay files and the sample records read from them, and scales
 * replay pauses by a playback speed. The scaled pause is truncated, so a 40 ms pause at speed 3
 * becomes 13 ms.
 */
package com.brilabex.driving.simulation

import com.brilabex.driving.core.common.FileUtils
import java.io.File

/**
 * A recorded trip to replay: <dir>/<name>.acc, .gyro and .gps are needed; .pedo, .ma and .alti
 * are used when present.
 */
class SimulationTrip(val name: String, val dir: File) {
    val accFile: File? = FileUtils.getFile(dir, name, "acc")
    val gyroFile: File? = FileUtils.getFile(dir, name, "gyro")
    val gpsFile: File? = FileUtils.getFile(dir, name, "gps")
    val pedoFile: File? = FileUtils.getFile(dir, name, "pedo")
    val maFile: File? = FileUtils.getFile(dir, name, "ma")
    val altiFile: File? = FileUtils.getFile(dir, name, "alti")

    /**
     * Only acc, gyro and gps decide validity. A trip lacking pedo, ma or alti still replays.
     */
    fun isValid(): Boolean = accFile != null && gyroFile != null && gpsFile != null
}

data class SensorData(val time: Double, val x: Double, val y: Double, val z: Double)

data class GpsData(
    val lat: Double,
    val lon: Double,
    val time: Double,
    val altitude: Double,
    val hAccuracy: Double,
    val vAccuracy: Double,
    val speed: Double,
    val bearing: Double
)

data class PedoData(val steps: Int, val time: Double)

data class MotionActivityData(
    val time: Double,
    val stationary: Double,
    val walking: Double,
    val running: Double,
    val automotive: Double,
    val cycling: Double
)

data class AltimeterData(val time: Double, val altitude: Double, val pressure: Double)

/**
 * The pause after each sample at playbackSpeed: 2 plays twice as fast, 0.5 half as fast. A speed
 * of zero or less leaves the pause as recorded.
 */
fun applyPlaybackSpeed(millis: Long, playbackSpeed: Float): Long =
    if (playbackSpeed <= 0f) millis else (millis / playbackSpeed).toLong()
