/*
 * Sets up process-wide state at app start, but only in the main app process, so the crash handler,
 * the traffic counter and the security provider are set up once per app rather than once per
 * process. WorkManager reads its configuration from FcdHelper on demand through
 * Configuration.Provider. The static logException is the shared error sink: it prints the trace
 * and also forwards it to the system feature when one exists.
 */
package com.brilabex.aura

import android.app.ActivityManager
import android.os.Build
import androidx.multidex.MultiDexApplication
import androidx.work.Configuration
import com.brilabex.aura.errorhandling.BrilabexUncaughtExceptionHandler
import com.brilabex.aura.feature.http.TrafficCounter
import com.brilabex.aura.helpers.FcdHelper
import java.security.Security
import org.conscrypt.Conscrypt

class BrilabexApplication : MultiDexApplication(), Configuration.Provider {

    var mExcHandler: BrilabexUncaughtExceptionHandler? = null

    /**
     * If the activity service, the process list or an entry with this pid is missing, the name
     * compared is null, so the result is false and onCreate skips all setup.
     */
    private fun isMainAppProcess(): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as? ActivityManager
        val processes = manager?.runningAppProcesses
        val process = processes?.firstOrNull { it.pid == android.os.Process.myPid() }
        return packageName == process?.processName
    }

    override fun getWorkManagerConfiguration(): Configuration {
        return FcdHelper.workManagerConfiguration
    }

    override fun onCreate() {
        super.onCreate()

        if (!isMainAppProcess()) {
            return
        }

        mExcHandler = BrilabexUncaughtExceptionHandler(applicationContext)

        TrafficCounter.getInstance().init()

        // Below API 27, Conscrypt is placed at position 1, making it the first-preferred security
        // provider.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            Security.insertProviderAt(Conscrypt.newProvider(), 1)
        }
    }

    companion object {
        /**
         * Common entry point for exception logging
         */
        @JvmStatic
        fun logException(throwable: Throwable) {
            throwable.printStackTrace()

            // Forwarding happens only when both the feature and its systemFeature are non-null;
            // otherwise the printed stack trace is the only output.
            val feature = BrilabexMain.getFeature()
            feature?.systemFeature?.logException(throwable)
        }
    }
}
