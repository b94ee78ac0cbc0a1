/*
 * Runs a first-run flow in which a ten-second countdown or a tap on the continue button calls
 * requestPermissions, which either finishes at once or asks the system for startup permissions.
 * onRequestPermissionsResult sorts the answers into approved and rejected sets, then either
 * finishes or redraws the screen to explain the rejected groups, and may open the app settings
 * page when a denial comes back very quickly. finishActivity moves a preinstalled resource
 * directory found in onCreate before closing. onDestroy logs one analytics event built from the
 * shared flags and sets.
 */
package com.brilabex.aura.frw

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

import com.brilabex.aura.R
import com.brilabex.aura.BrilabexMain
import com.brilabex.aura.BrilabexPreferences
import com.brilabex.aura.analytics.AnalyticsLogger
import com.brilabex.aura.utils.FileUtils
import com.brilabex.aura.utils.PermissionsUtils
import com.brilabex.aura.utils.Utils

import java.io.File
import kotlin.math.abs

/**
 * First-run screen: asks for startup permissions, counts down to an automatic request, and moves
 * preinstalled resources into the Brilabex directory before returning RESULT_OK.
 */
class WelcomeActivity : AppCompatActivity() {
    private var tvTitle: TextView? = null
    private var tvSubtitle: TextView? = null
    private var tvPhonePermission: TextView? = null
    private var tvStoragePermission: TextView? = null
    private var btnContinue: Button? = null
    /**
     * Hold only the answers from the latest permission result, cleared at its start; the analytics
     * event reads them to name rejected groups.
     */
    private val rejectedPermissions = HashSet<String?>()
    private val approvedPermissions = HashSet<String?>()
    /**
     * Only ever set to true, once a path concludes nothing is left to grant; it decides the
     * analytics outcome.
     */
    private var allPermissionsGranted = false
    /**
     * True once any result contained a rejection, which separates first-time from repeated
     * outcomes in the analytics event.
     */
    private var hasRejectedPermissions = false
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Drops by one each second from 10; the label shows the count from 5 down to 0, and reaching 0
     * fires the request after ten seconds.
     */
    private var autoCloseCounter = 10
    private lateinit var timerTask: Runnable
    /**
     * Original label captured before the countdown, so each tick appends the count to it, not to
     * the previous suffix.
     */
    private lateinit var buttonText: String
    /**
     * Time of the latest permission request in milliseconds; a denial arriving within 400 ms of it
     * is taken as one given without a prompt. Zero makes that test fail.
     */
    private var askPermissionsTime: Long = 0
    /**
     * Null when nothing preinstalled was found, in which case finishing skips any move.
     */
    private var preinstalledResDir: File? = null

    /**
     * Every branch ends with RESULT_OK; only a preinstalled directory outside the Brilabex
     * directory delays that until its move completes.
     */
    private fun finishActivity() {
        if (preinstalledResDir != null) {
            // The API 30+ branch of requestPermissions reaches here without having initialized the
            // path, so it is initialized here too.
            BrilabexPreferences.initializeBrilabexDirPath(this)
            val brilabexDirPath = BrilabexPreferences.getBrilabexDirPath(this)
            // Resources already inside the Brilabex directory need no move.
            if (preinstalledResDir!!.startsWith(brilabexDirPath)) {
                setResult(RESULT_OK)
                finish()
            } else {
                // Copied into a non-null local because the coroutine cannot smart-cast the mutable
                // field.
                val preinstalledDir = preinstalledResDir!!
                // Runs on the activity's lifecycle scope on the main thread, so the dialog and
                // toast are shown directly, and the job is cancelled if the activity is destroyed.
                lifecycleScope.launch {
                    val progress = ProgressDialog(this@WelcomeActivity)
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    progress.setMessage(
                        Utils.getBrilabexString(
                            this@WelcomeActivity,
                            R.string.com_brilabex_message_copying_res
                        )
                    )
                    // The dialog cannot be dismissed and the button is disabled so no second
                    // request starts while files move.
                    progress.setCancelable(false)
                    progress.show()
                    btnContinue?.isEnabled = false
                    // A rename is tried first to move the directory whole; only when it returns
                    // false does the slower copy run.
                    var success = preinstalledDir.renameTo(File(brilabexDirPath))
                    if (!success) {
                        // The copy runs on the IO dispatcher; the source is deleted only after a
                        // successful copy, so a failed copy leaves the original files in place.
                        success = withContext(Dispatchers.IO) {
                            val result = FileUtils.copyDirs(preinstalledDir, brilabexDirPath)
                            if (result) {
                                preinstalledDir.deleteRecursively()
                            }
                            result
                        }
                    }

                    val message =
                        if (success) {
                            R.string.com_brilabex_preinstalled_success
                        } else {
                            R.string.com_brilabex_preinstalled_fail
                        }
                    Toast.makeText(this@WelcomeActivity, message, Toast.LENGTH_LONG).show()

                    // let other pending work run before closing
                    yield()
                    progress.dismiss()
                    btnContinue?.isEnabled = true
                    // Set after both outcomes; success or failure shows only through the toast.
                    setResult(RESULT_OK)
                    finish()
                }
            }
        } else {
            setResult(RESULT_OK)
            finish()
        }
    }

    /**
     * Opens this app's system details page so the user can grant permissions there; returning
     * lands in onActivityResult under RC_APP_SETTINGS.
     */
    private fun goToSettings() {
        val i = Intent()
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        i.setData(Uri.fromParts("package", getPackageName(), null))
        try {
            startActivityForResult(i, RC_APP_SETTINGS)
        } catch (ex: Exception) {
            // If starting the settings page throws, the screen closes as cancelled.
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Builds one event from orientation, an approvedAll value chosen by the two flags, and, for
     * mixed answers, a '+'-joined list of short names. For example, approving storage while
     * rejecting phone gives approvedAll=no and rejected=phone.
     */
    private fun logFlurryEvent() {
        val eventMap: MutableMap<String?, String?> = HashMap<String?, String?>()
        eventMap.put(
            "display",
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                "portrait"
            else
                "landscape"
        )
        if (!hasRejectedPermissions) {
            if (allPermissionsGranted) {
                eventMap.put("approvedAll", "first_time_yes")
            } else {
                // With no rejection seen and not all granted, the screen closed before any result,
                // recorded as exit.
                eventMap.put("approvedAll", "exit")
            }
        } else {
            if (allPermissionsGranted) {
                eventMap.put("approvedAll", "repeated_yes")
            } else {
                eventMap.put("approvedAll", "no")
                // No approvals alongside rejections means every requested permission was denied.
                if (approvedPermissions.isEmpty()) {
                    eventMap.put("rejected", "all")
                } else {
                    val rejectedList = ArrayList<String>()
                    // Only these three permissions have short names; a rejected
                    // READ_EXTERNAL_STORAGE alone leaves the list empty and yields N/A.
                    if (rejectedPermissions.contains(WRITE_EXTERNAL_STORAGE)) {
                        rejectedList.add("files")
                    }
                    if (rejectedPermissions.contains(READ_PHONE_STATE)) {
                        rejectedList.add("phone")
                    }
                    if (rejectedPermissions.contains(ACCESS_FINE_LOCATION)) {
                        rejectedList.add("loc")
                    }
                    eventMap.put(
                        "rejected",
                        if (rejectedList.isEmpty()) "N/A" else TextUtils.join(
                            "+",
                            rejectedList
                        )
                    )
                }
            }
        }

        // When BrilabexMain.exists() is false nothing is logged.
        if (BrilabexMain.exists()) {
            BrilabexMain.getFeature().getSystemFeature()
                .logEvent("permissions", eventMap, AnalyticsLogger.EventType.Event)
        }
    }

    private fun requestPermissions() {
        // Stops the countdown so a tap during it does not trigger a second request later.
        handler.removeCallbacksAndMessages(null)
        askPermissionsTime = System.currentTimeMillis()
        // From API 30 on, nothing is requested and the screen finishes as if all were granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            allPermissionsGranted = true
            finishActivity()
            return
        }
        BrilabexPreferences.initializeBrilabexDirPath(this)
        val brilabexDirPath = BrilabexPreferences.getBrilabexDirPath(this)
        val permissions = PermissionsUtils.getStartupPermissions(this)
        // Moving resources from outside the Brilabex directory needs write access, so it is added
        // when the startup list lacks it.
        if (preinstalledResDir != null &&
            !preinstalledResDir!!.startsWith(brilabexDirPath) &&
            !permissions.contains(WRITE_EXTERNAL_STORAGE)
        ) {
            permissions.add(WRITE_EXTERNAL_STORAGE)
        }

        val handled = PermissionsUtils.requestPermissions(
            permissions.toTypedArray(),
            this,
            RC_PERMISSIONS
        )
        // When the utility returns 0 the screen finishes here instead of waiting for
        // onRequestPermissionsResult.
        if (handled == 0) {
            allPermissionsGranted = true
            finishActivity()
        }
    }

    /**
     * The runnable reposts itself every second until the counter hits 0;
     * removeCallbacksAndMessages in requestPermissions and onDestroy stops it early.
     */
    private fun startAutoCloseTimer() {
        buttonText = btnContinue?.getText().toString()
        timerTask = Runnable {
            --autoCloseCounter
            if (autoCloseCounter <= 5) {
                btnContinue?.setText(
                    buttonText + " (" + autoCloseCounter + ")"
                )
            }
            if (autoCloseCounter == 0) {
                requestPermissions()
            } else {
                handler.postDelayed(timerTask, 1000)
            }
        }
        handler.postDelayed(timerTask, 1000)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RC_APP_SETTINGS) {
            // Re-requests after returning from settings, so permissions granted there finish the
            // screen. A denial of this request was kept in the settings, so it does not open them
            // again.
            requestPermissions()
            askPermissionsTime = 0
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cancelled is the default result, so closing before any path finishes reports
        // cancellation; only finishActivity sets RESULT_OK.
        setResult(RESULT_CANCELED)
        setContentView(R.layout.activity_welcome)

        btnContinue = findViewById<Button?>(R.id.btnContinue)
        btnContinue!!.setOnClickListener(View.OnClickListener { view: View? -> requestPermissions() })
        tvTitle = findViewById<TextView?>(R.id.tvTitle)
        tvSubtitle = findViewById<TextView?>(R.id.tvSubtitle)
        tvPhonePermission = findViewById<TextView?>(R.id.tvPhonePermission)
        tvStoragePermission = findViewById<TextView?>(R.id.tvStoragePermission)

        // Looked up before the countdown starts, since requestPermissions uses it to decide
        // whether write access is added.
        preinstalledResDir = FileUtils.findPreinstalledResources(this)
        if (preinstalledResDir != null) {
            Toast.makeText(this, R.string.com_brilabex_preinstalled_found, Toast.LENGTH_SHORT).show()
        }
        startAutoCloseTimer()
    }

    override fun onDestroy() {
        // Drops the pending countdown tick so it cannot call requestPermissions on a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null)
        // Logging here covers every exit, including a screen closed before any permission result.
        logFlurryEvent()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Cleared each time so the sets describe only this result.
        rejectedPermissions.clear()
        approvedPermissions.clear()
        // Other request codes, or an empty grantResults from an interrupted request, leave both
        // sets empty, which the check below treats as all granted.
        if (requestCode == RC_PERMISSIONS) {
            for (i in grantResults.indices) {
                val permission = permissions[i]
                when (grantResults[i]) {
                    PackageManager.PERMISSION_GRANTED -> approvedPermissions.add(permission)
                    PackageManager.PERMISSION_DENIED -> {
                        rejectedPermissions.add(permission)
                        // Any denial resets the result to cancelled; a later successful request
                        // sets RESULT_OK through finishActivity.
                        setResult(RESULT_CANCELED)
                        // attempt to detect "Don't ask again"; the settings open once per request
                        if (abs(System.currentTimeMillis() - askPermissionsTime) < 400) {
                            // Zeroing it makes the 400 ms test fail for the remaining entries of
                            // this loop.
                            askPermissionsTime = 0
                            goToSettings()
                        }
                    }
                }
            }
        }
        if (rejectedPermissions.isEmpty()) {
            allPermissionsGranted = true
            finishActivity()
        } else {
            // The screen stays open with the intro texts hidden and only the explanations for
            // rejected groups shown; the button now starts another request.
            hasRejectedPermissions = true
            tvTitle?.setVisibility(View.GONE)
            tvSubtitle?.setVisibility(View.GONE)
            // Storage help appears when either storage permission was rejected; no view explains a
            // rejected ACCESS_FINE_LOCATION.
            tvStoragePermission?.setVisibility(
                if (rejectedPermissions.contains(READ_EXTERNAL_STORAGE) ||
                    rejectedPermissions.contains(WRITE_EXTERNAL_STORAGE)
                )
                    View.VISIBLE
                else
                    View.GONE
            )
            tvPhonePermission?.setVisibility(
                if (rejectedPermissions.contains(READ_PHONE_STATE))
                    View.VISIBLE
                else
                    View.GONE
            )
            // Replaces the countdown label, since the timer was stopped when the request began.
            btnContinue?.setText(getText(R.string.com_brilabex_welcome_allow_permissions))
        }
    }

    companion object {
        /**
         * The two codes separate the permission dialog answer from the return from the settings
         * page.
         */
        private const val RC_PERMISSIONS = 102
        private const val RC_APP_SETTINGS = 101
    }
}
