package auth

/**
 * Discards every message at every level.
 */
class NoOpLogger : Logger2 {
    override fun log(logLevel: Logger2.LogLevel, tag: String, message: String) {
        // No-op
    }
}
