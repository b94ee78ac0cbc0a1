/*
 * Fetches the install referrer once and caches it in the default shared preferences, so later
 * instances load it in their init block and skip reconnecting. checkInstallReferrer starts an
 * asynchronous connection with this object as listener; onInstallReferrerSetupFinished then reads
 * the referrer, keeps it in memory and on disk, and closes the connection.
 */
package com.brilabex.aura.feature.system.referrer

import android.content.Context
import android.content.SharedPreferences
import android.os.RemoteException
import android.preference.PreferenceManager

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.brilabex.aura.BrilabexApplication

class ReferrerClient(val context: Context) : InstallReferrerStateListener {
    private var client: InstallReferrerClient? = null
    private val prefs: SharedPreferences
    /**
     * Null until a referrer was saved by an earlier instance or by the callback; readable from
     * outside but set only here.
     */
    var installReferrer: String? = null
        private set

    companion object {
        private const val KEY_REFERRER = "KEY_REFERRER"
    }

    init {
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
        installReferrer = getFromPreferences()
    }

    private fun getFromPreferences(): String? {
        return prefs.getString(KEY_REFERRER, null)
    }

    private fun saveToPreferences(installReferrer: String) {
        prefs.edit().putString(KEY_REFERRER, installReferrer).apply()
    }

    fun checkInstallReferrer() {
        // A cached value skips the connection, so the service is asked again only while nothing
        // has been saved.
        if (installReferrer != null) return

        val client = InstallReferrerClient.newBuilder(context).build()
        try {
            client.startConnection(this)
        } catch (ex: Exception) {
            BrilabexApplication.logException(ex)
        }
        // Kept so the callback can read the referrer details and end this connection.
        this.client = client
    }

    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        try {
            if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                // Connection established
                client?.installReferrer?.let {
                    val referrer = it.installReferrer
                    referrer?.let { referrer ->
                        this.installReferrer = referrer
                        saveToPreferences(referrer)
                    }
                }
            }
            // Runs for every response code, not only OK, so the connection is closed after one
            // callback.
            client?.endConnection()
        } catch (ex: RemoteException) {
            BrilabexApplication.logException(ex)
        }
    }

    override fun onInstallReferrerServiceDisconnected() {
    }
}
