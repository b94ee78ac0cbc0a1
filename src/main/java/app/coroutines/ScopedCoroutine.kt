/*
 * Coroutine that builds its block's continuation at construction, with itself as receiver and
 * completion, but runs it cancellably only from onStart.
 */
package app.coroutines

import app.coroutines.intrinsics.startCoroutineCancellable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlinx.coroutines.CoroutineScope

internal class ScopedCoroutine(
    context: CoroutineContext,
    block: suspend CoroutineScope.() -> Unit
) : StandaloneCoroutine(context, false) {
    private val deferred = block.createCoroutineUnintercepted(this, this)

    override fun onStart() {
        startCoroutineCancellable(deferred, this)
    }
}
