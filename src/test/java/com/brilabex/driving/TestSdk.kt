/*
 * Puts the SDK's process-wide state back to a fresh start before tests. Reflection clears the user
 * and telemetry singletons, and static settings and observers are reset. A WorkManager is then
 * installed whose executor either keeps tasks in scheduledWork or runs them at once. loggedIn and
 * uploadingTo build on reset, runWorker and storedReports let tests wait for background results,
 * and drivingInstance plants a Driving object directly.
 */
package com.brilabex.driving

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowApplication
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.brilabex.driving.core.common.FileManager
import com.brilabex.driving.core.telemetry.TelemetryManager
import com.brilabex.driving.core.user.UserManager
import com.brilabex.driving.notification.NotificationProvider
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

/**
 * Test set-up: each test starts as a new process of the app would (no user, no SDK instance, no
 * telemetry manager), logged in or not. Each test gets a new WorkManager (database in memory) whose
 * task executor keeps the work it is given, so nothing is uploaded unless a test asks (uploadingTo).
 */
object TestSdk {
    val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Tasks that WorkManager hands over after reset wait here and run only if a test runs them.
     */
    val scheduledWork = mutableListOf<Runnable>()

    fun reset() {
        // Sets static fields of UserManager to null by reflection, which drops the logged-in user.
        for (field in listOf("currentUser", "encryption")) {
            UserManager::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // TelemetryManager's INSTANCE may sit on the companion or on the class itself, so both
        // field lists are searched and every match of that type is set to null.
        TelemetryManager.Companion::class.java.declaredFields.plus(TelemetryManager::class.java.declaredFields)
            .filter { it.name == "INSTANCE" && it.type == TelemetryManager::class.java }
            .forEach { it.isAccessible = true; it.set(null, null) }
        FileManager.userDirName = ""
        Driving.isTestModeEnabled = false
        Driving.deinitialize()
        ObservableConfiguration.deleteObservers()
        ObservableVehicleSettings.deleteObservers()
        workManager { scheduledWork += it }
    }

    private fun workManager(executor: Executor) {
        // Clears the static Trackers instance before the new WorkManager is built.
        Trackers::class.java.getMethod("setInstance", Trackers::class.java).invoke(null, null)
        // Its schedulers act in the app's default process only.
        ShadowApplication.setProcessName(context.packageName)
        val configuration = androidx.work.Configuration.Builder().setTaskExecutor(executor)
            .setDefaultProcessName(context.packageName).build()
        // setDelegate makes WorkManager.getInstance return this instance, whose task executor
        // wraps the given executor.
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, configuration, WorkManagerTaskExecutor(executor), true))
    }

    /**
     * Logged in, uploading to serverUrl: WorkManager runs its tasks at once and the workers as it
     * runs them (startWork on the main looper, which await turns).
     */
    fun uploadingTo(serverUrl: String): Context = loggedIn().also {
        // loggedIn runs reset, which installs the holding WorkManager, so the running one must be
        // installed after it.
        Configuration.Builder().drivingServerUrl(serverUrl).build().save(it)
        workManager { it.run() }
    }

    /**
     * Enqueues a run of worker, as its scheduled work would run it, and waits until it finishes.
     */
    fun runWorker(worker: Class<out ListenableWorker>): WorkInfo {
        val request = OneTimeWorkRequest.Builder(worker).build()
        WorkManager.getInstance(context).enqueue(request)
        var info: WorkInfo? = null
        // Polls the request's WorkInfo while await idles the main looper, keeping the last one
        // read so the finished state can be returned.
        await { WorkManager.getInstance(context).getWorkInfoById(request.id).get().also { info = it }.state.isFinished }
        return info!!
    }

    /**
     * The instance Driving.initialize leaves behind (no licence passes here); returns the upload
     * results that reach its listener.
     */
    fun drivingInstance(): List<UploadTripResult> {
        // Calls Driving's constructor by reflection with no notification provider and stores the
        // object in its static instance field.
        val driving = Driving::class.java.getDeclaredConstructor(Context::class.java, NotificationProvider::class.java)
            .apply { isAccessible = true }.newInstance(context, null)
        Driving::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, driving)
        // A copy-on-write list lets the listener add results while the test reads them.
        return CopyOnWriteArrayList<UploadTripResult>().also { results ->
            driving.addEventListener(object : Driving.EventListener {
                override fun onTripUploaded(result: UploadTripResult) { results += result }
            })
        }
    }

    /**
     * Report folders TripReporter has finished (trip.info is written last, and read once it holds its text).
     */
    fun storedReports(): List<File> =
        File(FileManager.getUserDir(context), "reports").listFiles()?.filter { File(it, "trip.info").length() > 0 } ?: emptyList()

    /**
     * The state Driving.initialize leaves behind: the user's ids in LibSettings.
     */
    fun loggedIn(clientId: String = "client", userId: String = "user"): Context {
        reset()
        LibSettings.get(context).apply {
            this.clientId = clientId
            this.userId = userId
            userType = UserType.User
        }
        // check throws if the login does not succeed.
        check(UserManager.INSTANCE.loginIfNeeded(context))
        return context
    }
}
