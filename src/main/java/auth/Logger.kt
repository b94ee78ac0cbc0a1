/*
 * Auth writes sign-in state changes at INFO and failed token requests at WARNING, each tagged
 * "Auth".
 */
package auth

/**
 * Sink for log output; each implementation decides what to do per LogLevel.
 */
interface Logger {
    fun log(logLevel: LogLevel, tag: String, message: String)
    enum class LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }
}
