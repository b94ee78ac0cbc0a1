/*
 * Replays a recorded trip from binary files into the native driving engine on a worker thread.
 * start() opens the accelerometer, gyroscope and GPS files, plus the pedometer, motion activity
 * and altimeter files when present, and reads one record from each. It then repeatedly sends
 * whichever pending record has the earliest timestamp, posting it to the native handler thread
 * with its time shifted onto the wall clock. The loop ends when every stream is exhausted or
 * stop() clears the shared running flag. The worker then closes the streams, ends the engine trip,
 * re-enables sensors and reports the new state to stateListener through the main looper.
 */
package com.brilabex.driving.simulation

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.brilabex.driving.core.common.Logger
import com.brilabex.driving.core.common.hertzToMillis
import com.brilabex.driving.jni.DrivingNative
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

/**
 * When nativeInterface is null, start() returns before touching sensors or creating a thread, so
 * nothing is replayed.
 */
class SimulationPlayer(
    private val nativeInterface: DrivingNative?,
    private val stateListener: (isRunning: Boolean) -> Unit
) {

    /**
     * Bound to the main looper, so stateListener and the sensor re-enable call run on the main
     * thread rather than on the worker.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var thread: Thread? = null

    /**
     * Shared between the caller's thread, which sets and clears it in start() and stop(), and the
     * worker, which polls it once per record and clears it when every stream is empty.
     */
    @Volatile
    private var simulationThreadRunning = AtomicBoolean(false)

    /**
     * referenceTime holds the earliest first-record timestamp and startTime holds the wall-clock
     * seconds taken at the same moment; shiftTime() uses both to map recorded times onto the
     * present.
     */
    @Volatile private var referenceTime: Double = 0.0
    @Volatile private var startTime: Double = 0.0

    private fun postStateChanged(isRunning: Boolean) {
        mainHandler.post { stateListener(isRunning) }
    }

    /**
     * Returns null, which the loop treats as an exhausted stream, when fewer than 32 bytes (four
     * doubles) remain, so a trailing partial record is dropped.
     */
    private fun readMotionSensor(input: DataInputStream): SensorData? {
        return when {
            input.available() >= 4 * Double.SIZE_BYTES -> {
                SensorData(
                    input.readDouble(),
                    input.readDouble(),
                    input.readDouble(),
                    input.readDouble()
                )
            }
            else -> null
        }
    }

    private fun readGps(input: DataInputStream): GpsData? {
        return when {
            // As for the motion sensors, a partial trailing record ends the stream.
            input.available() >= 8 * Double.SIZE_BYTES -> {
                // The stored field order differs from the constructor's parameter order
                val time = input.readDouble()
                val lat = input.readDouble()
                val lon = input.readDouble()
                val hAccuracy = input.readDouble()
                val altitude = input.readDouble()
                val vAccuracy = input.readDouble()
                val speed = input.readDouble()
                val bearing = input.readDouble()
                // The time read first is passed third, after lat and lon.
                GpsData(
                    lat,
                    lon,
                    time,
                    altitude,
                    hAccuracy,
                    vAccuracy,
                    speed,
                    bearing
                )
            }
            else -> null
        }
    }

    /**
     * Needs 12 bytes, an Int followed by a Double; a null input, meaning the trip has no pedometer
     * file, yields null, so the stream never takes part.
     */
    private fun readPedo(input: DataInputStream?): PedoData? {
        return when {
            input != null && input.available() >= Int.SIZE_BYTES + Double.SIZE_BYTES -> PedoData(input.readInt(), input.readDouble())
            else -> null
        }
    }

    /**
     * Needs 48 bytes, six doubles, or returns null; a missing file gives a null input and is
     * treated the same way.
     */
    private fun readMotionActivity(input: DataInputStream?): MotionActivityData? {
        return when {
            input != null && input.available() >= 6 * Double.SIZE_BYTES -> {
                MotionActivityData(
                    input.readDouble(),
                    input.readDouble(),
                    input.readDouble(),
                    input.readDouble(),
                    input.readDouble(),
                    input.readDouble()
                )
            }
            else -> null
        }
    }

    /**
     * Needs 24 bytes, three doubles, or returns null.
     */
    private fun readAltimeter(input: DataInputStream?): AltimeterData? {
        return when {
            input != null && input.available() >= 3 * Double.SIZE_BYTES -> AltimeterData(
                input.readDouble(),
                input.readDouble(),
                input.readDouble()
            )
            else -> null
        }
    }

    /**
     * Null entries stand for exhausted or absent streams and are skipped, so the result is -1 when
     * all are null. The strict < gives ties to the lower index: for [5.0, null, 3.0, 3.0] the
     * result is 2.
     */
    private fun smallestValueIndex(values: Array<Double?>): Int {
        if (values.isEmpty()) {
            return -1
        }
        var smallest = Double.POSITIVE_INFINITY
        var index = -1
        for (i in values.indices) {
            values[i]?.let {
                if (it < smallest) {
                    smallest = it
                    index = i
                }
            }
        }
        return index
    }

    /**
     * Anchors the replay on the earliest first timestamp across all streams; Date().time is in
     * milliseconds, so 123456 ms becomes 123.456 s.
     */
    private fun setReferenceAndStartTime(timeValues: Array<Double?>) {
        val index = smallestValueIndex(timeValues)
        if (index >= 0) {
            val referenceTimeValue = timeValues[index]
            if (referenceTimeValue != null) {
                referenceTime = referenceTimeValue
                startTime = Date().time / 1000.0
            }
        }
    }

    // Method for shifting time in simulation to realTime from now
    private fun shiftTime(time: Double): Double {
        // A reference of exactly 0.0 counts as unset, and times pass through unchanged. Otherwise,
        // with reference 1000.0 and start 5000.0, a record at 1002.5 becomes 5002.5, keeping the
        // original spacing.
        if (referenceTime == 0.0) {
            return time
        }
        return startTime + time - referenceTime
    }

    /**
     * Returns silently if the trip is invalid, if the accelerometer, gyroscope or GPS file is
     * missing, or if there is no native interface.
     */
    fun start(name: String, tripDirectory: String, playbackSpeed: Float = 1f) {
        val record = SimulationTrip(name, File(tripDirectory))

        if (!record.isValid()) {
            Logger.logE("Simulation: failed to start trip (trip is not valid)!")
            return
        }

        if (record.accFile == null) return
        if (record.gyroFile == null) return
        if (record.gpsFile == null) return
        if (nativeInterface == null) return

        // A previous replay is stopped and joined on the calling thread before a new one starts,
        // so two workers never feed the engine at once.
        thread?.run {
            simulationThreadRunning.set(false)
            join()
        }

        // Device sensors are disabled here and re-enabled only at the end of the worker's run.
        nativeInterface.platformInterface.disableSensors(true)

        // Set before the worker starts, so a stop() that comes before the worker's loop is kept.
        simulationThreadRunning.set(true)
        thread = Thread {

            // Rebinds the already null-checked interface as a local non-null value for use inside
            // the thread.
            @Suppress("NAME_SHADOWING")
            val nativeInterface = nativeInterface

            postStateChanged(true)
            // Any running trip is ended before simulation mode is switched on and a new trip is
            // started.
            nativeInterface.manualEndTrip()
            nativeInterface.setSimulationEnabled(true)
            nativeInterface.manualStartTrip()

            Log.d("Driving", "Simulation thread started...")
            // Pacing comes only from this sleep after each accelerometer sample. The other streams
            // are sent without delay between accelerometer samples, recorded at 51 Hz (19 608 us).
            val sleepTimeBetweenAccelerometerData = applyPlaybackSpeed(hertzToMillis(51), playbackSpeed)

            // The three required streams are always opened; optional ones stay null when their
            // file is absent.
            val accInput = DataInputStream(FileInputStream(record.accFile))
            val gyroInput =  DataInputStream(FileInputStream(record.gyroFile))
            val gpsInput = DataInputStream(FileInputStream(record.gpsFile))
            val pedoInput = record.pedoFile?.let { DataInputStream(FileInputStream(it)) }
            val maInput = record.maFile?.let { DataInputStream(FileInputStream(it)) }
            val altiInput = record.altiFile?.let { DataInputStream(FileInputStream(it)) }

            // Primes one pending record per stream; the loop always holds the next unsent record
            // of each.
            var accData = readMotionSensor(accInput)
            var gyroData = readMotionSensor(gyroInput)
            var gpsData = readGps(gpsInput)
            var pedoData = readPedo(pedoInput)
            var maData = readMotionActivity(maInput)
            var altiData = readAltimeter(altiInput)

            // The first records fix the time reference for this run.
            setReferenceAndStartTime(arrayOf(
                accData?.time,
                gyroData?.time,
                gpsData?.time,
                pedoData?.time,
                maData?.time,
                altiData?.time
            ))

            // Each pass sends exactly one record, the earliest pending one, and then reads that
            // stream's next record. For example, with acc 10.00, gps 10.005 and gyro 10.01, the
            // order is acc, gps, gyro.
            while (simulationThreadRunning.get()) {
                when (smallestValueIndex(arrayOf(
                    accData?.time,
                    gyroData?.time,
                    gpsData?.time,
                    pedoData?.time,
                    maData?.time,
                    altiData?.time
                ))) {
                    0 -> {
                        accData?.let {
                            // The captured record is the one already read; shiftTime runs later,
                            // on the native handler thread, when the post executes.
                            nativeInterface.nativeHandlerThread.handler.post {
                                nativeInterface.inputAccData(shiftTime(it.time), it.x, it.y, it.z)
                            }
                        }
                        accData = readMotionSensor(accInput)
                        // Only accelerometer records advance the pacing, so the other streams are
                        // sent in bursts between accelerometer samples.
                        Thread.sleep(sleepTimeBetweenAccelerometerData)
                    }
                    1 -> {
                        gyroData?.let {
                            nativeInterface.nativeHandlerThread.handler.post {
                                nativeInterface.inputGyroData(shiftTime(it.time), it.x, it.y, it.z)
                            }
                        }
                        gyroData = readMotionSensor(gyroInput)
                    }
                    2 -> {
                        gpsData?.let {
                            nativeInterface.nativeHandlerThread.handler.post {
                                nativeInterface.inputGPSData(
                                    shiftTime(it.time),
                                    it.lat,
                                    it.lon,
                                    it.altitude,
                                    it.hAccuracy,
                                    it.vAccuracy,
                                    it.speed,
                                    it.bearing
                                )
                            }
                        }
                        gpsData = readGps(gpsInput)
                    }
                    3 -> {
                        pedoData?.let {
                            nativeInterface.nativeHandlerThread.handler.post {
                                nativeInterface.inputPedometerData(it.steps, shiftTime(it.time))
                            }
                        }
                        pedoData = readPedo(pedoInput)
                    }
                    4 -> {
                        maData?.let {
                            nativeInterface.nativeHandlerThread.handler.post {
                                nativeInterface.inputMotionActivityData(
                                    shiftTime(it.time),
                                    it.stationary,
                                    it.walking,
                                    it.running,
                                    it.automotive,
                                    it.cycling
                                )
                            }
                        }
                        maData = readMotionActivity(maInput)
                    }
                    5 -> {
                        altiData?.let {
                            nativeInterface.nativeHandlerThread.handler.post {
                                nativeInterface.inputAltitudeData(
                                    shiftTime(it.time),
                                    it.altitude,
                                    it.pressure
                                )
                            }
                        }
                        altiData = readAltimeter(altiInput)
                    }
                    else -> {
                        simulationThreadRunning.set(false)
                        break
                    }
                }
            }

            accInput.close()
            gyroInput.close()
            gpsInput.close()
            pedoInput?.close()
            maInput?.close()
            altiInput?.close()

            // Removing pending post through Handler
            nativeInterface.nativeHandlerThread.handler.removeCallbacksAndMessages(null)
            // The simulated trip is ended before simulation mode is switched off.
            nativeInterface.manualEndTrip()
            nativeInterface.setSimulationEnabled(false)
            // Posted to the main thread, so the worker can finish without waiting for it.
            mainHandler.post { nativeInterface.platformInterface.disableSensors(false) }
            postStateChanged(false)
            // Cleared from the worker; stop() also clears it after the join.
            thread = null
            Log.d("Driving", "Simulation thread finished")
        }.apply { start() }
    }

    /**
     * Clears the flag and then blocks until the worker finishes its current record, including any
     * accelerometer sleep, and its cleanup.
     */
    fun stop() {
        simulationThreadRunning.set(false)
        thread?.let {
            if (it.isAlive) {
                it.join()
            }
        }
        thread = null
    }
}
