/*
 * Shows a modal choice between internal memory and SD card, each labelled with its free space, and
 * blocks the calling thread until the user presses OK. The dialog runs on the UI thread. Its OK
 * handler writes the chosen path and permission flag into local variables, then signals the
 * condition the caller waits on. showBlocking then packs them into a Result.
 */
package com.brilabex.aura.feature.system

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.brilabex.aura.R
import com.brilabex.aura.BrilabexApplication
import com.brilabex.aura.utils.FileUtils
import com.brilabex.aura.utils.FormatUtils
import com.brilabex.aura.utils.Utils
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class StorageChooserDialog(
        private val internalPath: String,
        private val externalPath: String,
        private val activity: Activity) {

    private val lock = ReentrantLock()
    private val condition = lock.newCondition()

    fun showBlocking(): Result {
        var requiresPermission = false
        val path = StringBuilder()

        val appInternal = activity.getString(R.string.com_brilabex_choose_storage_internal_memory)
        val sdCard = activity.getString(R.string.com_brilabex_choose_storage_sd_card)

        val internalFree = FileUtils.getFreeDriveSpace(internalPath)
        val externalFree = FileUtils.getFreeDriveSpace(externalPath)

        // Free space is added in parentheses only when it is above zero; zero or a negative value
        // leaves the bare label.
        val internal = "$appInternal${if (internalFree > 0) " (" + FormatUtils.formatFileSize(internalFree) + ")" else ""}"
        val external = "$sdCard${if (externalFree > 0) " (" + FormatUtils.formatFileSize(externalFree) + ")" else ""}"

        val choices = arrayOf<CharSequence>(internal, external)

        // If the activity is finishing or destroyed no dialog is shown, and the Result has an
        // empty path and requiresPermission false.
        if (!activity.isFinishing() && !activity.isDestroyed())
        {
            activity.runOnUiThread {
                // Item 0 (internal memory) starts checked and the dialog cannot be cancelled, so
                // OK is the only way to release the waiting thread.
                AlertDialog.Builder(activity)
                        .setTitle(R.string.com_brilabex_choose_storage_install)
                        .setSingleChoiceItems(choices, 0, null)
                        .setCancelable(false)
                        .setPositiveButton(R.string.com_brilabex_button_ok) { dialog, _ ->
                            val alertDialog = dialog as AlertDialog
                            // Choosing internal memory leaves requiresPermission false; choosing
                            // the SD card sets it to true.
                            if (alertDialog.listView.checkedItemPosition == 0) {
                                requiresPermission = false
                                path.append(internalPath)
                            } else {
                                requiresPermission = true
                                path.append(externalPath)
                            }
                            // Path is the chosen root, a separator, then the Brilabex directory name.
                            path.append(File.separatorChar)
                            path.append(Utils.getBrilabexDirName())

                            // Signals under the same lock the caller holds while awaiting.
                            lock.withLock { condition.signal() }
                        }
                        .show()
            }

            // Block the calling thread until the user confirms a choice
            lock.withLock {
                try {
                    // After an interrupt is logged, the method returns whatever path has been
                    // built so far, which may be empty.
                    condition.await()
                } catch (e: InterruptedException) {
                    BrilabexApplication.logException(e)
                }
            }
        }

        // For example, choosing internal memory with internalPath "/a" gives "/a/" followed by the
        // Brilabex directory name.
        return Result(path.toString(), requiresPermission)
    }

    /**
     * Holds the chosen install root and whether the SD card option was picked, which is flagged as
     * requiring permission.
     */
    class Result(val path: String, val requiresPermission: Boolean)
}
