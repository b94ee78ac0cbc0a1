package app.coroutines

/**
 * Successful completion state that also carries a handler to run
 * when the [result] gets cancelled.
 */
internal data class CompletedWithCancellation(
    @JvmField val result: Any?,
    @JvmField val onCancellation: (cause: Throwable) -> Unit
)
