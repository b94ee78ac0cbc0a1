/*
 * Logger whose log method ignores every level, tag and message.
 */
package auth

class NoOpLogger : Logger {
    override fun log(logLevel: Logger.LogLevel, tag: String, message: String) {
        // No-op
    }
}
