package com.brilabex.driving

import android.content.Context
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkManager
import com.brilabex.driving.core.common.FileManager
import com.brilabex.driving.core.telemetry.TelemetryManager
import com.brilabex.driving.core.user.UserManager
import java.io.File
import java.util.concurrent.Executor

/**
 * Test set-up: each test starts as a new process of the app would (no user, no SDK instance, no
 * telemetry manager), logged in or not. WorkManager is initialised once with a task executor that
 * keeps the work it is given, so nothing is uploaded (uploads are another issue's tests).
 */
object TestSdk {
    val context: Context get() = RuntimeEnvironment.getApplication()
    val scheduledWork = mutableListOf<Runnable>()
    private var workManagerReady = false

    fun reset() {
        for (field in listOf("currentUser", "encryption")) {
            UserManager::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        TelemetryManager.Companion::class.java.declaredFields.plus(TelemetryManager::class.java.declaredFields)
            .filter { it.name == "INSTANCE" && it.type == TelemetryManager::class.java }
            .forEach { it.isAccessible = true; it.set(null, null) }
        FileManager.userDirName = ""
        Driving.deinitialize()
        ObservableConfiguration.deleteObservers()
        ObservableVehicleSettings.deleteObservers()
        if (!workManagerReady) {
            WorkManager.initialize(context, androidx.work.Configuration.Builder().setTaskExecutor(Executor { scheduledWork += it }).build())
            workManagerReady = true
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
        check(UserManager.INSTANCE.loginIfNeeded(context))
        return context
    }
}
