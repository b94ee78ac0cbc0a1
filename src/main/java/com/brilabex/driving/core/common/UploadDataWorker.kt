/*
 * UploadDataWorker is the shared part of the WorkManager upload jobs. doWork logs in, then runs
 * the subclass's doWork(user) once per stored user and combines the results; a subclass calls
 * getAuthHeaders inside its per-user work to get the token headers for the user being uploaded. In
 * test mode it reports success without uploading, so WorkManager does not retry.
 */
package com.brilabex.driving.core.common

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import auth.Auth
import auth.AuthCallback
import auth.AuthErrorCode
import com.brilabex.driving.Configuration
import com.brilabex.driving.Driving
import com.brilabex.driving.core.auth.AuthBuildHeadersException
import com.brilabex.driving.core.auth.AuthHttpImpl
import com.brilabex.driving.core.auth.PreferencesStorage
import com.brilabex.driving.core.user.User
import com.brilabex.driving.core.user.UserManager
import com.brilabex.lib.auth.data.Client
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Base of the upload workers: logs the user in, then runs doWork(user) for every user kept on
 * the device. The first result other than success is the run's result. Nothing is sent in test
 * mode.
 */
abstract class UploadDataWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * This text names the data in the log messages.
     */
    abstract val dataDescription: String

    protected val configuration: Configuration by lazy { Configuration.getOrCreate(applicationContext) }

    /**
     * The field is set just before each per-user doWork, which is what lets getAuthHeaders know
     * whose headers to build.
     */
    private var user: User? = null

    abstract suspend fun doWork(user: User): Result

    override suspend fun doWork(): Result {
        if (Driving.isTestModeEnabled) {
            return Result.success()
        }
        if (!UserManager.INSTANCE.loginIfNeeded(applicationContext)) {
            Logger.logE("Uploading $dataDescription failed: no user")
            // A failed login gives failure rather than retry, so WorkManager does not run this
            // work again.
            return Result.failure()
        }
        var result = Result.success()
        // Every user is processed even after a failure. The first non-success result is kept; for
        // example, results success, retry, failure end as retry.
        for (user in UserManager.INSTANCE.getUsers(applicationContext)) {
            this.user = user
            val userResult = doWork(user)
            if (result == Result.success()) {
                result = userResult
            }
        }
        Logger.logD("Uploading $dataDescription finished: $result")
        return result
    }

    /**
     * The Authorization header for the user being uploaded, from the token library with the
     * session of the user's client.
     */
    protected suspend fun getAuthHeaders(): Map<String, String> {
        // The call throws when no user is set, that is, when it is made outside the per-user
        // doWork.
        val clientId = user?.clientId ?: throw AuthBuildHeadersException(AuthErrorCode.NotAuthenticated, "No user")
        val baseUrl = configuration.drivingServerUrl ?: "https://device-gateway.example/"
        val client = Client(clientId, null, applicationContext.packageName, ExtensionsKt.getDeviceId(applicationContext) ?: "")
        // The token URL is built by plain concatenation, so the server URL needs its trailing
        // slash. Each client has its own session preferences file.
        val auth = Auth(client, baseUrl + "oauth/token", PreferencesStorage(applicationContext, "Driving.Auth.$clientId"), AuthHttpImpl())
        // This suspends until the callback fires once: it resumes with the header map or throws
        // AuthBuildHeadersException with the library's error code.
        return suspendCancellableCoroutine { continuation ->
            auth.buildHeaders(object : AuthCallback {
                override fun onSuccess(values: Map<String, String>) = continuation.resume(values)

                override fun onError(errorCode: AuthErrorCode, errorMessage: String) =
                    continuation.resumeWithException(AuthBuildHeadersException(errorCode, errorMessage))
            })
        }
    }
}
