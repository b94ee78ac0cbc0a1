/*
 * Checks how UserManager keeps users on disk. Each client and user pair gets a folder under the
 * common directory, named by the SHA-1 hex of the client id followed by the user id, and holding
 * an encrypted user.json.enc. restart() clears the static currentUser by reflection, so the next
 * setCurrentUser must read back what writeUser stored. The tests also check which token and
 * authentication flags survive a change of user or client.
 */
package com.brilabex.driving.core

import com.brilabex.driving.LibSettings
import com.brilabex.driving.TestSdk
import com.brilabex.driving.UserType
import com.brilabex.driving.core.common.FileManager
import com.brilabex.driving.core.user.UserManager
import com.google.common.hash.Hashing
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserManagerTest {
    private val users = UserManager.INSTANCE
    private val context get() = TestSdk.context

    @Before
    fun setUp() = TestSdk.reset()

    /** A new process: only the stored files and settings are left. */
    private fun restart() = UserManager::class.java.getDeclaredField("currentUser").run {
        isAccessible = true
        set(null, null)
    }

    @Test
    fun storesUserEncryptedInItsFolderAndReadsItBack() {
        assertTrue(users.setCurrentUser(context, "c1", "u1", UserType.User))
        // The folder name is the SHA-1 hex of "c1u1", the client id followed by the user id.
        val dir = File(FileManager.getCommonDir(context), Hashing.sha1().hashString("c1u1", Charsets.UTF_8).toString())
        val file = File(dir, "user.json.enc")
        assertTrue(file.exists())
        assertFalse(File(dir, "user.json").exists())
        // Read as ISO-8859-1, every byte maps to one char, so the plain user id would show up if
        // the file were not encrypted.
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains("u1"))

        users.currentUser.token = "T"
        users.writeUser(users.currentUser)
        restart()
        // Returns false because the user already exists; the stored token is kept, while the user
        // type given here replaces the stored one.
        assertFalse(users.setCurrentUser(context, "c1", "u1", UserType.Device))
        assertEquals("T", users.currentUser.token)
        assertEquals(UserType.Device, users.currentUser.userType)
        assertEquals(dir.canonicalPath, users.currentUser.dirPath)

        // An old plain record of another version is dropped, so it resets no later login.
        File(dir, "user.json").writeText("""{"userId":"u1","clientId":"c1","token":"old"}""")
        restart()
        // The stale plain file is deleted at login, and the token written next comes back after a
        // restart.
        users.setCurrentUser(context, "c1", "u1", UserType.User)
        assertFalse(File(dir, "user.json").exists())
        users.currentUser.token = "T2"
        users.writeUser(users.currentUser)
        restart()
        users.setCurrentUser(context, "c1", "u1", UserType.User)
        assertEquals("T2", users.currentUser.token)
    }

    @Test
    fun anotherClientOrUserResetsTheTokenFlags() {
        fun signIn(clientId: String) {
            users.setCurrentUser(context, clientId, "u1", UserType.User)
            users.currentUser.apply {
                token = "T"
                shouldAuthenticateAtInit = false
                shouldAuthenticateAtRequest = false
            }
            users.writeUser(users.currentUser)
        }
        signIn("c1")
        // Switching to another user of the same client and back clears u1's token and requires
        // authentication at request, but not at init.
        users.setCurrentUser(context, "c1", "u2", UserType.User)
        users.setCurrentUser(context, "c1", "u1", UserType.User)
        users.currentUser.run {
            assertEquals("", token)
            assertTrue(shouldAuthenticateAtRequest)
            assertFalse(shouldAuthenticateAtInit)
        }

        signIn("c1")
        // Switching to another client and back clears the token and requires authentication both
        // at init and at request.
        users.setCurrentUser(context, "c2", "u1", UserType.User)
        users.setCurrentUser(context, "c1", "u1", UserType.User)
        users.currentUser.run {
            assertEquals("", token)
            assertTrue(shouldAuthenticateAtRequest)
            assertTrue(shouldAuthenticateAtInit)
        }

        signIn("c1")
        // A restart alone, with the same client and user, keeps the token and the flags.
        restart()
        users.setCurrentUser(context, "c1", "u1", UserType.User)
        assertEquals("T", users.currentUser.token)
        assertFalse(users.currentUser.shouldAuthenticateAtRequest)
    }

    @Test
    fun loginIfNeededLogsInFromLibSettings() {
        LibSettings.get(context).apply {
            clientId = "c9"
            userId = "u9"
            userType = UserType.Device
        }
        assertFalse(users.isCurrentUserSet)
        // With no current user yet, loginIfNeeded logs in with the client, user and type from
        // LibSettings and returns true.
        assertTrue(users.loginIfNeeded(context))
        users.currentUser.run {
            assertTrue(isUser("u9", "c9"))
            assertEquals(UserType.Device, userType)
        }
        assertEquals(listOf("u9"), users.getUsers(context).map { it.userId })
    }
}
