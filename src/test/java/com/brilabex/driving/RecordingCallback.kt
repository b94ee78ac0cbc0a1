/*
 * RecordingCallback is a binder callback that turns service calls into strings and report lists
 * for tests to compare. It also supplies the detection and trip notifications the service needs to
 * go to the foreground. await drives the main looper until a condition holds.
 */
package com.brilabex.driving

import android.app.Notification
import android.location.Location
import androidx.core.app.NotificationCompat
import com.brilabex.driving.data.TripEvent
import com.brilabex.driving.data.TripReport
import org.robolectric.shadows.ShadowLooper

/**
 * A service client that records what the service tells it and gives it notifications: detection
 * id 77, trip started id 88.
 */
class RecordingCallback : IServiceCallback.Stub() {
    /**
     * Entries appear in call order: started, ended, discarded plus the reason, the event type plus
     * started or ended, and detector plus its state.
     */
    val events = mutableListOf<String>()
    val reports = mutableListOf<TripReport>()
    val simulationStates = mutableListOf<Boolean>()

    /**
     * Every notification gets a small icon, since startForeground refuses a notification without
     * one.
     */
    private fun notification(title: String) =
        NotificationCompat.Builder(TestSdk.context, "driving").setContentTitle(title).setSmallIcon(1).build()

    override fun onSystemRelativeAltitude(relativeAltitude: Double, pressure: Double, timestamp: Double) {}
    override fun onSystemGps(location: Location) {}
    override fun onTripPossiblyStarted(timestamp: Double, location: Location) {}
    override fun onTripStarted(timestamp: Double, location: Location) { events += "started" }
    override fun onTripStartCancelled(timestamp: Double) {}
    override fun onTripEnded(timestamp: Double, location: Location) { events += "ended" }
    override fun onTripDiscarded(reason: Int) { events += "discarded$reason" }
    override fun onEventStarted(event: TripEvent) { events += "${event.eventType} started" }
    override fun onEventEnded(event: TripEvent) { events += "${event.eventType} ended" }
    override fun onEventUpdated(event: TripEvent) {}
    override fun onEventCancelled(event: TripEvent) {}
    override fun onTripFinalData(report: TripReport) { reports += report }
    override fun onDetectorAngleChanged(angle: Double) {}
    override fun onDetectorStateChanged(state: Int) { events += "detector$state" }
    override fun onDistanceDrivenUpdated(distance: Double) {}
    override fun onSimulationStateChanged(isRunning: Boolean) { simulationStates += isRunning }
    override fun getTripDetectionNotification(): Notification = notification("Detecting trips")
    override fun getTripDetectionNotificationId() = 77
    override fun getTripStartedNotification(): Notification? = notification("Trip")
    override fun getTripStartedNotificationId() = 88
}

/**
 * Runs the main looper until condition holds; the engine works on its own thread.
 */
fun await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // Idles the main looper before each check so posted callbacks land, and sleeps 10 ms between
    // turns. It throws IllegalStateException once the deadline passes. A condition that already
    // holds returns after a single idle.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(10)
    }
}
