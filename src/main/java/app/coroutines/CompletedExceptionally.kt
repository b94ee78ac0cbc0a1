package app.coroutines

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

/**
 * State of a job that completed with an exception.
 *
 * @param cause the exception the job completed with.
 * @param handled whether the exception is already handled.
 */
public open class CompletedExceptionally(
    @JvmField public val cause: Throwable,
    handled: Boolean = false
) {
    // Updated through handledUpdater, which looks the field up by name
    @Volatile
    private var _handled: Int = if (handled) 1 else 0

    /**
     * Any non-zero value counts as handled; makeHandled only ever writes 1.
     */
    public val handled: Boolean get() = _handled != 0

    /** Marks the exception as handled; returns false if it already was. */
    public fun makeHandled(): Boolean = handledUpdater.compareAndSet(this, 0, 1)

    public override fun toString(): String = "${classSimpleName(this)}[$cause]"

    private companion object {
        /**
         * The field must stay a volatile Int named _handled, or this lookup fails when the class
         * initialises.
         */
        private val handledUpdater =
            AtomicIntegerFieldUpdater.newUpdater(CompletedExceptionally::class.java, "_handled")
    }
}
