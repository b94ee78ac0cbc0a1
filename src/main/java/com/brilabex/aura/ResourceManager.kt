package com.brilabex.aura

import android.content.Context
import android.os.Handler
import android.util.Log
import com.brilabex.aura.downloader.Downloader
import com.brilabex.aura.utils.FileUtils
import com.brilabex.aura.utils.Utils
import java.io.File
import java.io.FileWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Helper class for extracting bundled resources into the Brilabex directory.
 *
 * This class supports asynchronous call that will call result on UI thread.
 */
class ResourceManager constructor(
        private val context: Context,
        parentDir: File? = null
) {
    companion object {
        private const val TAG = "ResourceManager"
        private const val VERSION_FILE = "version.txt"

        const val RESULT_OK = 0

        const val ERROR_CREATE_DIR = 1
        const val ERROR_RESOURCES_NOT_INCLUDED = 2
        const val ERROR_UNZIPPING_RESOURCES = 3
        const val ERROR_MISSING_PERMISSION = 4
    }

    /**
     * Interface you have to implement if you want to be notified about the result
     */
    interface OnResultListener {
        fun onSuccess()
        fun onError(code: Int, message: String)
    }

    private val handler = Handler(context.mainLooper)
    val brilabexLibDir: File

    init {
        // Resolve parent dir in order of priority: the given dir, the parent of the stored
        // Brilabex dir, the data dir, the external sandbox dir.
        val baseDir = parentDir
            ?: BrilabexPreferences.getBrilabexDirFile(context)?.parentFile
            ?: FileUtils.getDataDir(context)
            ?: Utils.getExternalSandboxDir(context)

        // Fails in the constructor so later steps can rely on the parent directory existing.
        if (!baseDir.exists()) {
            if (!baseDir.mkdirs()) throw IllegalArgumentException("Failed to create directory: ${baseDir.canonicalPath}")
        } else if (!baseDir.isDirectory) throw IllegalArgumentException("Parent dir must be a directory: ${baseDir.canonicalPath}")

        // Only the path is fixed here; ensureBrilabexDirExists creates the directory itself.
        brilabexLibDir = File(baseDir, Utils.getBrilabexDirName())

        Log.d(TAG, "BrilabexLib dir is set to ${brilabexLibDir.canonicalPath}")
    }

    private fun createVersionFile() {
        val inidir = File(brilabexLibDir, Utils.getIniFilesDir())
        val versionFile = File(inidir, VERSION_FILE)

        FileWriter(versionFile, false).use {
            // Must match the value compared in shouldUpdateResources, or resources are
            // re-extracted on every call.
            it.write(BuildConfig.VERSION_NAME)
        }

        Log.d(TAG, "version file (${versionFile.canonicalPath}) created")
    }

    private fun ensureBrilabexDirExists(): Int {
        // The result of mkdirs() is ignored and existence is checked again, so a directory created
        // in the meantime still counts as success.
        return if (brilabexLibDir.exists()) RESULT_OK
        else {
            try {
                brilabexLibDir.mkdirs()
                @Suppress("CascadeIf")
                if (brilabexLibDir.exists()) RESULT_OK
                else ERROR_CREATE_DIR
            } catch (e: SecurityException) {
                // Caught before Throwable so a permission problem gets its own error code.
                e.printStackTrace()
                ERROR_MISSING_PERMISSION
            } catch (e: Throwable) {
                e.printStackTrace()
                ERROR_CREATE_DIR
            }
        }
    }

    private suspend fun extractResources(): Int {
        val assets = context.assets

        val files = withContext(Dispatchers.IO) {
            assets.list("resmin")
        }

        // A null listing and a listing without the zip both mean the resources are not bundled.
        if (files == null || !files.contains("resmin.zip")) {
            Log.e(TAG, "Failed to extract resources: Resources are not included in library. " +
                    "Are you sure you are using 'embedded-with-res' Maven artifact?")
            return ERROR_RESOURCES_NOT_INCLUDED
        }

        val result = withContext(Dispatchers.IO) {
            Downloader.unzipResources(arrayListOf("resmin/resmin.zip"), assets, brilabexLibDir.path)
        }

        if (!result) {
            Log.e(TAG, "Failed to extract resources: Error occurred while unzipping resources.")
            return ERROR_UNZIPPING_RESOURCES
        }

        // Runs only after a successful unzip; the stored path is what the init block prefers on
        // the next construction.
        createVersionFile()
        BrilabexPreferences.setBrilabexDirPath(context, brilabexLibDir.canonicalPath)

        return RESULT_OK
    }

    private fun postOnErrorResult(listener: OnResultListener, errorCode: Int) {
        val message = when (errorCode) {
            ERROR_CREATE_DIR -> "Failed to create directory: ${brilabexLibDir.canonicalPath}"
            ERROR_RESOURCES_NOT_INCLUDED -> "Resources are not included in library."
            ERROR_UNZIPPING_RESOURCES -> "Error occurred while unzipping resources."
            ERROR_MISSING_PERMISSION -> "Permission 'android.permission.WRITE_EXTERNAL_STORAGE' is not granted."
            else -> "Unknown error occurred while extracting resources."
        }

        // Results are always posted, even from the main thread, so the listener never runs inside
        // updateResources.
        handler.post { listener.onError(errorCode, message) }
    }

    private fun postOnSuccessResult(listener: OnResultListener) {
        handler.post { listener.onSuccess() }
    }

    fun shouldUpdateResources(): Boolean {
        val iniDir = File(brilabexLibDir, Utils.getIniFilesDir())
        if (!iniDir.exists()) return true

        val versionFile = File(iniDir, VERSION_FILE)
        if (!versionFile.exists()) return true

        // Any first line other than "140", or none, triggers re-extraction.
        val version = versionFile.bufferedReader().use { it.readLine()?.trim() }
        return version != BuildConfig.VERSION_NAME
    }

    /**
     * This method will call result listener on UI thread once the result is ready.
     *
     * @param resultListener Listener to be notified once the process is done.
     * @param forceUpdate Extracts the resources even if they are up to date; you don't want to force
     *                    initialization unless you have a reason to.
     */
    @JvmOverloads
    fun updateResources(resultListener: OnResultListener, forceUpdate: Boolean = false) {
        // This check runs on the caller's thread, before any coroutine starts.
        val dirState = ensureBrilabexDirExists()
        if (dirState != RESULT_OK) {
            postOnErrorResult(resultListener, dirState)
            return
        }

        if (forceUpdate || shouldUpdateResources()) {
            // The coroutine runs on Main; extractResources moves to IO only for listing and
            // unzipping, so the version file is written on Main.
            MainScope().launch(Dispatchers.Main) {
                val result = extractResources()
                if (result == RESULT_OK) postOnSuccessResult(resultListener)
                else postOnErrorResult(resultListener, result)
            }
        } else postOnSuccessResult(resultListener)
    }
}
