/*
 * Room queries for the users table: look up a user by its pair of ids, or add one.
 */
package com.brilabex.driving.core.telemetry.db

interface UserDao {
    suspend fun getUser(userId: String, clientId: String): User?

    /**
     * Returns the new row's id.
     */
    suspend fun insert(user: User): Long
}
