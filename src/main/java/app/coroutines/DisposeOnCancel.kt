/*
 * Cancel handler that disposes the wrapped handle whenever it is invoked or notified of
 * cancellation, whatever the cause.
 */
package app.coroutines

import kotlinx.coroutines.DisposableHandle

internal class DisposeOnCancel(private val handle: DisposableHandle) : CancelHandler() {
    override fun onCancel(cause: Throwable?) {
        handle.dispose()
    }
    override fun invoke(cause: Throwable?) = onCancel(cause)
    override fun toString() = "DisposeOnCancel[$handle]"
}
