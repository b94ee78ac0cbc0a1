/*
 * The host app talks to the SDK through a single Driving object. The companion's initialize checks
 * the device and the licence, stores the user and settings once, and only then creates the
 * instance and binds DrivingService. Commands that must work without a live binding, such as
 * enabling detection, starting a trip or running a simulation, reach the service as start intents.
 * Queries and endTrip go through the binder and do nothing until onServiceConnected has set it.
 * The service reports back through serviceCallback, which forwards trip and event callbacks to the
 * registered listeners and takes its notifications from the host's NotificationProvider.
 */
package com.brilabex.driving

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.hardware.SensorManager
import android.location.Location
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import com.brilabex.driving.core.alarm.KeepAliveAlarmManager
import com.brilabex.driving.core.common.ExtensionsKt
import com.brilabex.driving.core.common.Logger
import com.brilabex.driving.core.common.Utils
import com.brilabex.driving.core.report.TripReporter
import com.brilabex.driving.core.telemetry.TelemetryManager
import com.brilabex.driving.core.user.UserManager
import com.brilabex.driving.data.TripEvent
import com.brilabex.driving.data.TripReport
import com.brilabex.driving.licensing.BrilabexLicense
import com.brilabex.driving.licensing.InvalidLicenseException
import com.brilabex.driving.licensing.LicenseProvider
import com.brilabex.driving.notification.NotificationProvider
import com.brilabex.driving.receivers.LocationProviderReceiver
import com.brilabex.driving.sensors.MotionSensors
import com.brilabex.driving.simulation.SimulationManager
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The SDK's entry point. Driving.initialize checks the device and the licence, logs the user in
 * and binds DrivingService; the instance then runs trip detection, trips and simulations in the
 * service and hands the service's events to its listeners on the main thread.
 */
class Driving private constructor(
    private val context: Context,
    private val notificationProvider: NotificationProvider
) {
    /**
     * Only the events a listener overrides reach it.
     */
    interface EventListener {
        fun onTripStarted() {}
        fun onTripEnded() {}
        /**
         * The reason code comes from the engine and is passed on unchanged.
         */
        fun onTripDiscarded(reason: Int) {}
        fun onEventStarted(event: TripEvent) {}
        fun onEventEnded(event: TripEvent) {}
        fun onEventUpdated(event: TripEvent) {}
        fun onEventCancelled(event: TripEvent) {}
        fun onTripFinalData(report: TripReport) {}
        fun onTripUploaded(result: UploadTripResult) {}
    }

    /**
     * A device passes only with both sensors; for example, an accelerometer without a gyroscope
     * gives isGyroscopeMissing true and isCompatible false.
     */
    class CompatibilityResult(val isAccelerometerMissing: Boolean, val isGyroscopeMissing: Boolean) {
        val isCompatible: Boolean
            get() = !isAccelerometerMissing && !isGyroscopeMissing
    }

    /**
     * initialize reads every value once; only the applicationContext of the given context is kept.
     */
    class Initializer(
        val context: Context,
        val clientId: String,
        val userId: String,
        val license: BrilabexLicense,
        val userType: UserType,
        val notificationProvider: NotificationProvider,
        val configuration: Configuration,
        val vehicleSettings: VehicleSettings,
        val countryIso: String
    )

    /**
     * initialize returns Initialized also when an instance already exists, so a second call with
     * other values changes nothing.
     */
    sealed class InitState {
        object Initialized : InitState()
        object Uninitialized : InitState()
        object IncompatibleHardware : InitState()
        data class InvalidLicense(val error: String) : InitState()
        data class Failed(val error: String) : InitState()
    }

    private val libSettings = LibSettings.get(context)
    /**
     * Binder callbacks iterate this list while the app may add listeners from another thread;
     * copy-on-write avoids ConcurrentModificationException, and adding the same listener twice
     * delivers every event to it twice.
     */
    private val listeners = CopyOnWriteArrayList<EventListener>()
    /**
     * Only onTripUploaded posts through this handler; the binder callbacks call listeners on the
     * thread the service calls them on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * This is null before onServiceConnected and after a disconnect, so every binder call here is
     * written with ?.
     */
    private var service: IDriverBehaviourService? = null

    val simulationManager = SimulationManager(this)

    /**
     * The receiver is created on the first read of isLocationProviderEnabledLiveData.
     */
    private val locationProviderReceiver by lazy { LocationProviderReceiver(context) }

    /**
     * Whether GPS or fused location is switched on, kept current.
     */
    val isLocationProviderEnabledLiveData: LiveData<Boolean>
        get() = locationProviderReceiver.isLocationProviderEnabledLiveData()

    /**
     * The empty overrides are service reports that are not passed to listeners.
     */
    private val serviceCallback = object : IServiceCallback.Stub() {
        override fun onSystemRelativeAltitude(relativeAltitude: Double, pressure: Double, timestamp: Double) {}
        override fun onSystemGps(location: Location) {}
        override fun onTripPossiblyStarted(timestamp: Double, location: Location) {}
        override fun onTripStarted(timestamp: Double, location: Location) = listeners.forEach { it.onTripStarted() }
        override fun onTripStartCancelled(timestamp: Double) {}
        override fun onTripEnded(timestamp: Double, location: Location) = listeners.forEach { it.onTripEnded() }
        override fun onTripDiscarded(reason: Int) = listeners.forEach { it.onTripDiscarded(reason) }
        override fun onEventStarted(event: TripEvent) = listeners.forEach { it.onEventStarted(event) }
        override fun onEventEnded(event: TripEvent) = listeners.forEach { it.onEventEnded(event) }
        override fun onEventUpdated(event: TripEvent) = listeners.forEach { it.onEventUpdated(event) }
        override fun onEventCancelled(event: TripEvent) = listeners.forEach { it.onEventCancelled(event) }
        override fun onTripFinalData(report: TripReport) = listeners.forEach { it.onTripFinalData(report) }
        override fun onDetectorAngleChanged(angle: Double) {}
        override fun onDetectorStateChanged(state: Int) {}
        override fun onDistanceDrivenUpdated(distance: Double) {}
        // Simulation state goes to simulationManager rather than to the listeners.
        override fun onSimulationStateChanged(isRunning: Boolean) = simulationManager.setSimulationRunning(isRunning)
        // The service's foreground notifications and their ids come from the host's provider.
        override fun getTripDetectionNotification(): Notification = notificationProvider.getTripDetectionNotification()
        override fun getTripDetectionNotificationId(): Int = notificationProvider.getTripDetectionNotificationId()
        override fun getTripStartedNotification(): Notification? = notificationProvider.getTripStartedNotification()
        override fun getTripStartedNotificationId(): Int = notificationProvider.getTripStartedNotificationId()
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // asInterface yields null for a binder that is not an IDriverBehaviourService, and
            // service then stays null. The callback is registered on every connection, so a
            // service that the system brings back gets the callback again.
            service = IDriverBehaviourService.Stub.asInterface(binder)?.apply { registerCallback(serviceCallback) }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Until the system reconnects, binder commands are dropped and isTripRunning reads
            // false.
            service = null
        }
    }

    private fun serviceIntent(action: String) = Intent(context, DrivingService::class.java).setAction(action)

    private fun bind() {
        // BIND_AUTO_CREATE creates the service when none is running, and the binding keeps it
        // alive.
        context.bindService(Intent(context, DrivingService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    private fun unbind() {
        context.unbindService(connection)
        // unbindService does not call onServiceDisconnected, so the reference is cleared here.
        service = null
    }

    /**
     * The service starts its detection sensors and is woken by the keep-alive alarm from now on,
     * also after a restart of the phone.
     */
    fun enableTripDetection() {
        // The flag is stored in preferences, so it outlives this process.
        libSettings.automaticTripDetectionEnabled = true
        ContextCompat.startForegroundService(context, serviceIntent(DrivingService.ACTION_START_AUTOMATIC_DETECTION))
        KeepAliveAlarmManager.setUp(context)
    }

    /**
     * Without a running trip the service stops, and as this instance still binds it, it is made
     * anew without sensors. A running trip goes on until it ends.
     */
    fun disableTripDetection() {
        libSettings.automaticTripDetectionEnabled = false
        KeepAliveAlarmManager.cancel(context)
        // The engine is told to stop detecting, while a trip in progress goes on.
        service?.enableTripDetection(false)
        if (!isTripRunning()) {
            // Unbinding comes before stopService because a service held by an auto-create binding
            // is not destroyed by stopService; bind then creates a fresh instance.
            service?.stopService()
            unbind()
            context.stopService(Intent(context, DrivingService::class.java))
            bind()
        }
    }

    /**
     * A trip with manual end runs until endTrip; otherwise the engine also ends it itself.
     */
    fun startTrip(isManualEnd: Boolean = false) {
        // ContextCompat uses a plain startService below Android O.
        ContextCompat.startForegroundService(
            context,
            serviceIntent(DrivingService.ACTION_START_TRIP).putExtra(DrivingService.EXTRA_START_TRIP_IS_MANUAL_END, isManualEnd)
        )
    }

    fun endTrip() {
        // The call is dropped when the service is not connected.
        service?.endTrip()
    }

    fun addEventListener(listener: EventListener) {
        listeners += listener
    }

    fun setConfiguration(configuration: Configuration) {
        // The configuration is stored, published to observers, and uploads are then scheduled
        // again with it.
        configuration.save(context)
        ObservableConfiguration.value = configuration
        TelemetryManager.getInstance(context).scheduleUploading(context)
    }

    fun setVehicleSettings(vehicleSettings: VehicleSettings) {
        vehicleSettings.save(context)
        ObservableVehicleSettings.value = vehicleSettings
    }

    /**
     * This is false while no binder is connected, even if the service is running a trip.
     */
    fun isTripRunning(): Boolean = service?.isTripRunning == true

    fun runSimulation(fileName: String, dirPath: String, speed: Float) {
        ContextCompat.startForegroundService(
            context,
            serviceIntent(DrivingService.ACTION_START_SIMULATION)
                .putExtra(DrivingService.EXTRA_SIMULATION_TRIP_NAME, fileName)
                .putExtra(DrivingService.EXTRA_SIMULATION_TRIP_DIR, dirPath)
                .putExtra(DrivingService.EXTRA_SIMULATION_SPEED, speed)
        )
    }

    fun stopSimulation() {
        // A plain start is used, so no foreground start is promised for this intent.
        context.startService(serviceIntent(DrivingService.ACTION_STOP_SIMULATION))
    }

    internal fun onTripUploaded(result: UploadTripResult) {
        // Upload results are posted to the main thread.
        mainHandler.post { listeners.forEach { it.onTripUploaded(result) } }
    }

    companion object {
        @Volatile
        private var instance: Driving? = null

        /**
         * Test mode records no telemetry and saves and uploads no trips.
         */
        internal var isTestModeEnabled = false

        fun checkCompatibility(context: Context): CompatibilityResult {
            // An `as?` cast that fails passes a null SensorManager on to MotionSensors.
            val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            return CompatibilityResult(
                MotionSensors.findAccelerometer(sensorManager) == null,
                MotionSensors.findGyroscope(sensorManager) == null
            )
        }

        /**
         * Nothing starts unless the hardware fits and the licence is valid for this app.
         */
        @Synchronized
        fun initialize(initializer: Initializer): InitState {
            // The first successful call decides user, licence and settings; later calls only
            // report Initialized.
            if (instance != null) {
                return InitState.Initialized
            }
            // The application context is used so that the singleton never holds an Activity.
            val context = initializer.context.applicationContext
            if (!checkCompatibility(context).isCompatible) {
                return InitState.IncompatibleHardware
            }
            try {
                // A licence without a payload is turned into the same exception, so both cases end
                // in InvalidLicense.
                val license = LicenseProvider.INSTANCE.parseLicense(initializer.license.read(context))
                    ?: throw InvalidLicenseException("License has no payload.")
                // The licence must match this app's package name; other exception types are not
                // caught here and propagate.
                license.check(context.packageName)
            } catch (e: InvalidLicenseException) {
                return InitState.InvalidLicense(e.message ?: "")
            }

            // The log file is set up before the user is set, so a failure to set the user is
            // written to it.
            Logger.initIfNeeded(context)
            try {
                UserManager.INSTANCE.setCurrentUser(context, initializer.clientId, initializer.userId, initializer.userType)
            } catch (e: Exception) {
                Logger.logE("Failed to set user: ${e.message}")
                // On this path nothing after the user step has been stored and no instance exists,
                // so initialize can be tried again.
                return InitState.Failed(e.message ?: e.toString())
            }
            // Country, configuration and vehicle settings are stored and then published, in that
            // order, for each one.
            LibSettings.get(context).countryIso = initializer.countryIso
            initializer.configuration.save(context)
            ObservableConfiguration.value = initializer.configuration
            initializer.vehicleSettings.save(context)
            ObservableVehicleSettings.value = initializer.vehicleSettings
            Utils.INSTANCE.setUserAgent(ExtensionsKt.getUserAgent(context))

            val telemetryManager = TelemetryManager.getInstance(context)
            telemetryManager.scheduleUploading(context)
            // Fire and forget: initialize does not wait for this coroutine.
            CoroutineScope(Dispatchers.IO).launch { telemetryManager.addForegroundActivity() }
            TripReporter(context).sendReports()

            // The instance is bound before it is published; binding completes asynchronously, so
            // service is still null when initialize returns.
            return Driving(context, initializer.notificationProvider).also {
                it.bind()
                instance = it
            }.let { InitState.Initialized }
        }

        fun isInitialized(): Boolean = instance != null

        fun getInstance(): Driving = instance ?: throw IllegalStateException("Driving is not initialized.")

        fun getNullableInstance(): Driving? = instance

        @Synchronized
        fun deinitialize() {
            // Once instance is cleared, initialize can build a new instance.
            instance?.unbind()
            instance = null
        }
    }
}
