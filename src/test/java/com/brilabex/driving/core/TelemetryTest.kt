/*
 * Checks TelemetryManagerImpl's daily records: activity calls fold into one entry per user and
 * day, and switching the current user through UserManager starts a separate record. Only days
 * before today count as completed. The test opens the same Room database by name to read the raw
 * entries and to plant an older one, then checks that delete removes what
 * getCompletedUserTelemetryEntries returned.
 */
package com.brilabex.driving.core

import androidx.room.Room
import com.brilabex.driving.TestSdk
import com.brilabex.driving.UserType
import com.brilabex.driving.core.telemetry.TelemetryManagerImpl
import com.brilabex.driving.core.telemetry.db.ClientInfo
import com.brilabex.driving.core.telemetry.db.TelemetryDatabase
import com.brilabex.driving.core.telemetry.db.TelemetryEntry
import com.brilabex.driving.core.user.UserManager
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {

    @Test
    fun recordsActivityOncePerUserAndDayAndReturnsCompletedDays() = runBlocking {
        val context = TestSdk.loggedIn("client", "alice")
        val telemetry = TelemetryManagerImpl(context)
        telemetry.addBackgroundActivity()
        telemetry.addForegroundActivity()
        telemetry.addBackgroundActivity()
        // From here on, activity is recorded for bob, who gets his own user id.
        UserManager.INSTANCE.setCurrentUser(context, "client", "bob", UserType.User)
        telemetry.addTripActivity()

        val alice = telemetry.getUser("alice", "client")!!
        val bob = telemetry.getUser("bob", "client")!!
        assertNotEquals(alice.id, bob.id)
        // Today's entries are not complete yet.
        assertEquals(emptyList<TelemetryEntry>(), telemetry.getCompletedUserTelemetryEntries(alice).entries)

        // The same database as the app opens it, with an entry of yesterday added.
        val database = Room.databaseBuilder(context, TelemetryDatabase::class.java, "telemetry_db").build()
        val yesterday = Date(System.currentTimeMillis() - 86_400_000)
        val today = database.telemetryDao().getLatestUserTelemetryEntry(alice.id, Date(0))!!
        // Alice's two background calls and one foreground call leave a single entry with both
        // flags set and no trip.
        assertEquals(listOf(false, true, true), today.run { listOf(tripRecorded, foregroundActivity, backgroundActivity) })
        val bobsDay = database.telemetryDao().getLatestUserTelemetryEntry(bob.id, Date(0))!!
        // Bob's only call, addTripActivity, leaves both tripRecorded and backgroundActivity set.
        assertEquals(listOf(true, false, true), bobsDay.run { listOf(tripRecorded, foregroundActivity, backgroundActivity) })
        val tomorrow = Date(System.currentTimeMillis() + 86_400_000)
        // With tomorrow as the date argument, the DAO counts today's entry as completed; the
        // manager's own query above, run today, returned none.
        assertEquals(1, database.telemetryDao().getCompletedUserTelemetryEntries(alice.id, tomorrow).size)
        database.telemetryDao().insert(TelemetryEntry(0, alice.id, yesterday, false, true, false, ClientInfo("2.3.3", null, null)))

        val completed = telemetry.getCompletedUserTelemetryEntries(alice)
        assertEquals(alice, completed.user)
        // Only the planted entry is returned; today's stays out.
        assertEquals(listOf(yesterday), completed.entries.map { it.date })
        telemetry.delete(completed.entries)
        assertEquals(emptyList<TelemetryEntry>(), telemetry.getCompletedUserTelemetryEntries(alice).entries)
    }
}
