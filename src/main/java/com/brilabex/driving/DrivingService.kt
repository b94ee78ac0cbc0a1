/*
 * Hosts the native driving engine in an Android service and feeds it platform events: each start
 * command is dispatched by its action to a handler that passes locations, activity results or
 * geofence exits to the engine's service handler, while the AIDL binder lets a bound client query
 * trip state and send commands. Trip listener callbacks switch the foreground notification between
 * a trip-started one and a trip-detection one, both supplied by the client's registered callback,
 * and a saved backup notification is used when neither is available. Three flags hold shared
 * state: serviceRunning decides whether a start command keeps the service alive, isBound decides
 * whether simulation starts run now or wait for registerCallback, and isStartedForeground stops
 * each start command from re-selecting a notification.
 */
package com.brilabex.driving

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import com.brilabex.driving.core.alarm.KeepAliveAlarmManager
import com.brilabex.driving.core.common.Logger
import com.brilabex.driving.core.common.SparseLauncher
import com.brilabex.driving.core.common.asMutableFlag
import com.brilabex.driving.core.report.TripReporter
import com.brilabex.driving.core.telemetry.TelemetryManager
import com.brilabex.driving.core.user.UserManager
import com.brilabex.driving.jni.DrivingInterface
import com.brilabex.driving.jni.DrivingNative
import com.brilabex.driving.mobile_services.MobileServicesWrapper
import com.brilabex.driving.notification.BackupNotification
import com.brilabex.driving.receivers.GeofenceReceiver
import com.brilabex.driving.simulation.SimulationPlayer
import java.util.Observer
import java.util.concurrent.TimeUnit

class DrivingService : Service() {

    companion object {

        // Intent actions
        const val ACTION_LOCATION_UPDATE = "Driving.LocationUpdate"
        const val ACTION_ACTIVITY_RECOGNITION = "Driving.ActivityRecognition"
        const val ACTION_PHONE_BOOT = "Driving.PhoneBoot"
        const val ACTION_START_AUTOMATIC_DETECTION = "Driving.StartService"
        const val ACTION_START_TRIP = "Driving.StartTrip"
        const val ACTION_GEOFENCE = "Driving.Geofence"
        const val ACTION_WAKE_UP = "Driving.WakeUp"
        const val ACTION_START_SIMULATION = "Driving.StartSimulation"
        const val ACTION_STOP_SIMULATION = "Driving.StopSimulation"
        const val ACTION_ACTIVITY_TRANSITION = "Driving.ActivityTransition"

        // Intent extras for simulation
        const val EXTRA_SIMULATION_TRIP_NAME = "Driving.SimulationTripName"
        const val EXTRA_SIMULATION_TRIP_DIR = "Driving.SimulationTripDir"
        const val EXTRA_SIMULATION_SPEED = "Driving.SimulationSpeed"

        // Intent extras
        const val EXTRA_START_TRIP_IS_MANUAL_END = "Driving.Extra.StartTrip.IsManualEnd"

        /**
         * Every service pending intent uses request code 0, so different actions are kept apart
         * only by the intent action, and FLAG_UPDATE_CURRENT replaces the extras of an existing
         * matching intent.
         */
        private fun getPendingIntent(context: Context, action: String): PendingIntent {
            return Intent(context, DrivingService::class.java)
                .setAction(action)
                .let {
                    PendingIntent.getService(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT.asMutableFlag())
                }
        }

        /**
         * Unlike the other helpers, this one targets the GeofenceReceiver broadcast rather than
         * this service, and it sets no action.
         */
        fun getGeofencingPendingIntent(context: Context): PendingIntent {
            return Intent(context, GeofenceReceiver::class.java)
                .let { intent ->
                    PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT.asMutableFlag())
                }
        }

        /**
         * Building the intent with the same action again yields a matching PendingIntent, so an
         * earlier registration can later be updated or removed.
         */
        fun getLocationUpdatesPendingIntent(context: Context): PendingIntent {
            return getPendingIntent(context.applicationContext, ACTION_LOCATION_UPDATE)
        }

        fun getActivityRecognitionPendingIntent(context: Context): PendingIntent {
            return getPendingIntent(context.applicationContext, ACTION_ACTIVITY_RECOGNITION)
        }

        fun getActivityTransitionPendingIntent(context: Context): PendingIntent {
            return getPendingIntent(context.applicationContext, ACTION_ACTIVITY_TRANSITION)
        }
    }

    /**
     * Null before a successful login in onCreate and after stopService or onDestroy; every access
     * is null-safe, so engine calls do nothing while it is null.
     */
    private var nativeInterface: DrivingNative? = null

    /**
     * Set by registerCallback; it supplies the notifications for foreground state and receives
     * simulation state changes.
     */
    var serviceCallback: IServiceCallback? = null

    /**
     * Becomes true only in registerCallback, not in onBind, and is cleared in onUnbind.
     */
    private var isBound = false
    /**
     * Set by the wake-up, geofence, boot, automatic-detection, start-trip and start-simulation
     * actions; location, activity, transition and stop-simulation intents leave it alone, so on a
     * fresh service they end in stopSelf after being handled.
     */
    private var serviceRunning = false
    /**
     * Read only by the error log in startForegroundInternal.
     */
    private var lastIntentAction: String? = null
    /**
     * Cleared when a trip ends and in onDestroy, which lets the next start command pick a
     * foreground notification again.
     */
    private var isStartedForeground = false

    private val postBindActions = arrayListOf<() -> Unit>()

    /**
     * Actions queued here run in the order they were added, when registerCallback next runs.
     */
    private fun doWhenBound(action: () -> Unit) {
        if (isBound) {
            action()
        } else {
            postBindActions += action
        }
    }

    /**
     * Built on first access with whatever nativeInterface holds at that moment; reassigning
     * nativeInterface later does not reach the player. Each state change goes to the callback
     * registered at that time.
     */
    private val simulationPlayer by lazy {
        SimulationPlayer(nativeInterface) { state ->
            serviceCallback?.onSimulationStateChanged(state)
        }
    }

    /**
     * SupervisorJob keeps one failed telemetry coroutine from cancelling the others; the scope is
     * cancelled in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Wraps the background-activity telemetry launch in onStartCommand.
     */
    private val sparseLauncher = SparseLauncher(1, TimeUnit.MINUTES)

    private val binder = object : IDriverBehaviourService.Stub() {

        // Without an engine the getters return 0 for states, -1.0 for start time and distance, and
        // false for isTripRunning.
        override fun getDetectorState(): Int = nativeInterface?.detectorState ?: 0

        override fun setDeveloperMode(isEnabled: Boolean) {
            nativeInterface?.setDeveloperMode(isEnabled)
        }

        override fun setLoggingLevel(level: Int) {
            nativeInterface?.setLoggingLevel(level)
        }

        override fun setRoadLimit(value: Double) {
            nativeInterface?.setRoadLimit(value)
        }

        override fun setTailgatingTimeDistance(value: Double) {
            nativeInterface?.setTailgatingTimeDistance(value)
        }

        override fun startTrip() {
            nativeInterface?.manualStartTrip()
        }

        override fun startTripWithManualEnd() {
            nativeInterface?.manualStartTripWithManualEnd()
        }

        override fun endTrip() {
            nativeInterface?.manualEndTrip()
        }

        override fun enableTripDetection(isEnabled: Boolean) {
            nativeInterface?.enableTripDetection(isEnabled)
        }

        override fun enableDashcam(isEnabled: Boolean, usedForAI: Boolean) {
            nativeInterface?.enableDashcam(isEnabled, usedForAI)
        }

        override fun getTripState(): Int = nativeInterface?.tripState ?: 0

        override fun getTripStartTime(): Double = nativeInterface?.tripStartTime ?: -1.0

        override fun getTripDrivenDistance(): Double = nativeInterface?.tripDrivenDistance ?: -1.0

        override fun isTripRunning(): Boolean = nativeInterface?.isTripStarted == true

        // Clears serviceRunning and destroys the engine but does not call stopSelf, so the service
        // stays alive and later start commands find no engine.
        override fun stopService() {
            simulationPlayer.stop()
            serviceRunning = false
            nativeInterface?.destroy()
            nativeInterface = null
        }

        // Also attaches the callback to the native driving interface, then marks the service bound
        // and runs any queued simulation starts; a second call replaces the first callback.
        override fun registerCallback(callback: IServiceCallback) {
            serviceCallback = callback
            nativeInterface?.drivingInterface?.serviceCallback = callback
            isBound = true
            if (postBindActions.isNotEmpty()) {
                postBindActions.forEach { it.invoke() }
                postBindActions.clear()
            }
        }
    }

    private val tripEventsListener = object : DrivingInterface.TripListener {
        // The result is ignored, so if no client callback supplies a trip-started notification,
        // the current foreground state stays as it is.
        override fun onTripStarted() {
            startTripRunningForeground()
        }

        // Trip telemetry is recorded asynchronously on the main dispatcher, while the foreground
        // change happens at once.
        override fun onTripEnded() {
            serviceScope.launch {
                telemetryManager.addTripActivity()
            }
            stopTripRunningForeground()
        }

        override fun onTripDiscarded() {
            stopTripRunningForeground()
        }
    }

    // Added in onCreate and removed in onDestroy, so no destroyed service stays observing.
    private val configurationObserver = Observer { _, _ ->
        TripReporter(this).sendReports()
    }

    /**
     * Assigned in onCreate only after login succeeds. Reading it on the failed login path throws
     * UninitializedPropertyAccessException, so start commands check it first.
     */
    lateinit var telemetryManager: TelemetryManager

    /**
     * Intents without a recognition result are dropped.
     */
    private fun handleActivityRecognitionIntent(intent: Intent) {
        val result = MobileServicesWrapper.getMotionActivityResult(intent)
        if (result != null) {
            nativeInterface?.platformInterface?.serviceHandler?.onActivityRecognition(result)
        }
    }

    /**
     * Only the in-vehicle entered transition reaches the engine; other transitions are ignored.
     */
    private fun handleActivityTransitionIntent(intent: Intent) {
        if (MobileServicesWrapper.isActivityInVehicleEnteredResult(intent)) {
            nativeInterface?.platformInterface?.serviceHandler?.onActivityInVehicleDetected()
        }
    }

    private fun handleGeofencingIntent(intent: Intent) {
        val location = MobileServicesWrapper.getGeofenceExitLocation(intent)
        if (location != null) {
            nativeInterface?.platformInterface?.serviceHandler?.onGeofenceExit(location)
        }
    }

    /**
     * Tries the mobile services batch first and falls back to a single LocationManager fix wrapped
     * in a one-element list; any exception is logged and swallowed, so a malformed intent does not
     * end the start command.
     */
    private fun handleLocationIntent(intent: Intent) {
        try {
            var locations = MobileServicesWrapper.getLocations(intent)
            if (locations == null && intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
                val location = intent.getParcelableExtra<Location>(LocationManager.KEY_LOCATION_CHANGED)
                if (location != null)
                    locations = listOf(location)
            }

            if (locations != null) {
                nativeInterface?.platformInterface?.serviceHandler?.onLocations(locations)
            }
        } catch (e: Exception) {
            Logger.logE("Failed to parse locations from intent: ${e.message}")
        }
    }

    /**
     * Both a name and a directory are required, and a missing one returns silently. For example,
     * name and dir with no speed extra lead to start(name, dir, 1f), run at once if a callback is
     * registered or queued until one is.
     */
    private fun handleStartSimulationIntent(intent: Intent) {
        val extras = intent.extras
        if (extras != null
            && extras.containsKey(EXTRA_SIMULATION_TRIP_NAME)) {
            val name = extras.getString(EXTRA_SIMULATION_TRIP_NAME) ?: return
            if (extras.containsKey(EXTRA_SIMULATION_TRIP_DIR)) {
                val dir = extras.getString(EXTRA_SIMULATION_TRIP_DIR) ?: return
                // Extract speed if it's available in the Intent extras, otherwise fallback to 1.0 multiplier
                val speed = if (extras.containsKey(EXTRA_SIMULATION_SPEED)) {
                    // Bundle.getFloat returns 0f if the key holds a value of another type.
                    extras.getFloat(EXTRA_SIMULATION_SPEED)
                } else { 1f }

                doWhenBound {
                    simulationPlayer.start(
                        name,
                        dir,
                        speed
                    )
                }
            }
        }
    }

    /**
     * Returns doing nothing when no engine exists, even though onStartCommand has already set
     * serviceRunning.
     */
    private fun handleStartTripIntent(intent: Intent) {
        val nativeInterface = nativeInterface ?: return

        nativeInterface.platformInterface.apply {
            startLocationSensor()
            pushLastKnownLocation()
        }

        // Missing extras or a missing key read as false, which selects the ordinary manual start.
        if (intent.extras?.getBoolean(EXTRA_START_TRIP_IS_MANUAL_END) == true) {
            nativeInterface.manualStartTripWithManualEnd()
        } else {
            nativeInterface.manualStartTrip()
        }
    }

    private fun handleStopSimulationIntent() {
        simulationPlayer.stop()
    }

    /**
     * Every bind gets the same binder; the service counts as bound only after the client calls
     * registerCallback.
     */
    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * The logger is set up first so that the login outcome can be logged.
     */
    override fun onCreate() {
        super.onCreate()

        Logger.initIfNeeded(applicationContext)
        Logger.logD("Service created", true)

        // On this path telemetryManager stays uninitialized, nativeInterface stays null and no
        // configuration observer is added.
        if (!UserManager.INSTANCE.loginIfNeeded(this)) {
            KeepAliveAlarmManager.cancel(this)
            stopSelf()
            return
        }

        telemetryManager = TelemetryManager.getInstance(this)

        // The trip listener is attached before any start command can reach the engine.
        nativeInterface = DrivingNative(this)
            .apply {
                drivingInterface.setTripListener(tripEventsListener)
            }

        // When configuration changes, send trip reports
        ObservableConfiguration.addObserver(configurationObserver)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null)  {
            lastIntentAction = intent.action

            when (intent.action) {
                ACTION_WAKE_UP -> {
                    Logger.logD("DrivingService WAKE_UP intent received.")
                    serviceRunning = true
                }
                // Detection sensors start only on the first geofence event while not running; the
                // exit location is forwarded every time.
                ACTION_GEOFENCE -> {
                    if (!serviceRunning) {
                        serviceRunning = true
                        nativeInterface?.platformInterface?.startTripDetectionSensors()
                    }
                    handleGeofencingIntent(intent)
                }
                ACTION_PHONE_BOOT -> {
                    serviceRunning = true
                    nativeInterface?.platformInterface?.startTripDetectionSensors()
                }
                // Differs from phone boot only in also enabling trip detection in the engine.
                ACTION_START_AUTOMATIC_DETECTION -> {
                    serviceRunning = true
                    nativeInterface?.platformInterface?.startTripDetectionSensors()
                    nativeInterface?.enableTripDetection(true)
                }
                ACTION_START_TRIP -> {
                    serviceRunning = true
                    handleStartTripIntent(intent)
                }
                ACTION_LOCATION_UPDATE -> {
                    handleLocationIntent(intent)
                }
                ACTION_ACTIVITY_RECOGNITION -> {
                    handleActivityRecognitionIntent(intent)
                }
                ACTION_START_SIMULATION -> {
                    serviceRunning = true
                    handleStartSimulationIntent(intent)
                }
                ACTION_STOP_SIMULATION -> {
                    handleStopSimulationIntent()
                }
                ACTION_ACTIVITY_TRANSITION -> {
                    handleActivityTransitionIntent(intent)
                }
            }

            // For example, a fresh service that receives only a location update forwards it and
            // then stops itself; once a wake-up has set serviceRunning, later location intents
            // keep it in the foreground.
            if (!serviceRunning) {
                stopSelf()
            } else {
                startForegroundInternal()

                // add activity to usage stats
                sparseLauncher.launch {
                    // The isInitialized check covers the failed-login path, where telemetryManager
                    // was never assigned.
                    serviceScope.launch {
                        if (::telemetryManager.isInitialized) telemetryManager.addBackgroundActivity()
                    }
                }
            }
        }

        // Service's default result is START_STICKY, and after a sticky restart the intent is null,
        // which skips all handling above.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Chooses, in order, the trip-started notification if a trip is running, then the
     * trip-detection one, then the saved backup. The flag is set even when none was shown, so
     * start commands do not retry until a trip ends or the service is destroyed.
     */
    private fun startForegroundInternal() {
        if (isStartedForeground) {
            return
        }

        // If trip is detected use trip started notification
        val isTripForegroundVisible = if (nativeInterface?.isTripStarted == true) {
            startTripRunningForeground()
        } else false

        // If trip started notification was not visible, use trip detection notification (if enabled)
        val isDetectionForegroundVisible = if (!isTripForegroundVisible) {
            startTripDetectionForeground()
        } else false

        // If notification still isn't visible use backup notification from previous service life
        if (!isTripForegroundVisible && !isDetectionForegroundVisible) {
            // restore returns null when no earlier detection notification was saved, and then no
            // foreground call is made.
            BackupNotification.INSTANCE.restore(this)?.let { (notification, id) ->
                startForegroundInternal(notification, id) { "WakeKilled" }
            }
        }

        isStartedForeground = true
    }

    /**
     * Start given notification as foreground
     */
    private fun startForegroundInternal(
        notification: Notification,
        notificationId: Int,
        traceTag: () -> String
    ): Boolean {
        // Android rejects startForeground with ID 0, so such a request is logged and reported as
        // false.
        if (notificationId == 0) {
            Logger.logE("Cannot set foreground notification: ${traceTag()} notification ID must not be 0")
            return false
        }

        try {
            // Returns true even when startForeground throws, because the exception is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            } else {
                startForeground(notificationId, notification)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.logE("Error while starting service. action: $lastIntentAction message:" + e.message)
        }

        return true
    }

    /**
     * Start trip detection notification if is available
     *
     * @return true on success, otherwise false
     */
    private fun startTripDetectionForeground(): Boolean {
        // Returns false unless a registered callback supplies both the notification and its ID.
        val notification = serviceCallback?.tripDetectionNotification
            ?: return false
        val notificationId = serviceCallback?.tripDetectionNotificationId
            ?: return false

        // Store as backup to prevent wake kill case
        BackupNotification.INSTANCE.save(this, notification, notificationId)

        return startForegroundInternal(notification, notificationId) { "TripDetection" }
    }

    /**
     * Start trip detected notification if is available
     *
     * @return true on success, otherwise false
     */
    private fun startTripRunningForeground(): Boolean {
        // Shown only while a trip runs; it is never saved as the backup.
        val notification = serviceCallback?.tripStartedNotification
            ?: return false
        val notificationId = serviceCallback?.tripStartedNotificationId
            ?: return false

        return startForegroundInternal(notification, notificationId) { "TripStarted" }
    }

    /**
     * Stop all running foreground notification, stop foreground state and start trip detection
     * foreground if is enabled.
     */
    private fun stopTripRunningForeground() {
        // isStartedForeground stays false even when the detection notification is shown below, so
        // the next start command runs the full selection again.
        stopForeground(true)
        isStartedForeground = false

        // When automatic detection is off, ending a trip ends the service.
        if (LibSettings.get(this).automaticTripDetectionEnabled) {
            startTripDetectionForeground()
        } else {
            stopSelf()
        }
    }

    /**
     * Returning false means onRebind is never called; simulation starts arriving after this are
     * queued until the next registerCallback.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        isBound = false
        return false
    }

    /**
     * The simulation is stopped while the engine it was built with still exists. The engine is
     * then destroyed and cleared, so later binder calls do nothing, and cancelling the scope drops
     * pending telemetry coroutines.
     */
    override fun onDestroy() {
        simulationPlayer.stop()
        nativeInterface?.destroy()
        nativeInterface = null
        ObservableConfiguration.deleteObserver(configurationObserver)
        serviceScope.cancel()
        isStartedForeground = false
        Logger.logD("Service destroyed", true)
        super.onDestroy()
    }
}
