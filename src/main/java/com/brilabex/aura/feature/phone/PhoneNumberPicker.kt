/*
 * Lets a background thread ask the user for a phone number and wait for the answer.
 * pickPhoneNumberBlocking launches the contact picker and waits on a condition. onActivityResult,
 * fed from the activity's result, reads the chosen number and signals. The shared result field
 * carries the number between the two threads.
 */
package com.brilabex.aura.feature.phone

import android.app.Activity
import android.content.Intent
import android.provider.ContactsContract.CommonDataKinds
import com.brilabex.aura.BrilabexApplication
import com.brilabex.aura.BrilabexMain
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class PhoneNumberPicker {

    /**
     * Volatile so the waiting thread sees the value written by the result thread; an empty string
     * means no number.
     */
    @Volatile private var result = ""
    private val lock = ReentrantLock()
    private val condition = lock.newCondition()

    private fun setResult(result: String) {
        this.result = result

        // The result is stored before the lock is taken, so it is already in place when the waiter
        // wakes.
        lock.withLock { condition.signal() }
    }

    fun onActivityResult(resultCode: Int, intent: Intent?) {
        val activity = BrilabexMain.getActivity()

        // Cancellation, a missing intent or no activity all end with an empty result, so the
        // waiter is still released.
        if (resultCode == Activity.RESULT_OK && intent != null && activity != null) {
            try {
                val contactData = intent.data ?: return setResult("")
                val cursor = activity.contentResolver.query(contactData, null, null, null, null) ?: return setResult("")
                cursor.use {
                    cursor.moveToFirst()
                    // Reads the NUMBER column from the first row of the picked contact URI.
                    val number = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER))
                    setResult(number)
                }
            } catch (e: Exception) {
                setResult("")
                BrilabexApplication.logException(e)
            }
        } else {
            setResult("")
        }
    }

    /**
     * Blocks until signalled or until two minutes pass, so it must not run on the thread that
     * delivers onActivityResult; on timeout it returns the empty reset value.
     */
    fun pickPhoneNumberBlocking(): String {
        val activity = BrilabexMain.getActivity() ?: return ""
        val pickIntent = Intent(Intent.ACTION_PICK, CommonDataKinds.Phone.CONTENT_URI)

        // Started under the lock, so a result that comes at once still finds the caller waiting.
        return lock.withLock {
            // Cleared first so that a number from an earlier pick is never returned.
            result = ""
            activity.startActivityForResult(pickIntent, 228)
            condition.await(2, TimeUnit.MINUTES)
            result
        }
    }
}
