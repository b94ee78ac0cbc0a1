/*
 * Starts a freshly created coroutine through the ContinuationInterceptor of its context, so its
 * first step runs the way its dispatcher decides. Anything thrown while resuming or dispatching
 * goes to completion instead of back to the caller.
 */
package app.coroutines.intrinsics

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Runs the created coroutine [start] on the dispatcher of its context; if dispatching fails,
 * [completion] is resumed with the failure.
 */
internal fun startCoroutineCancellable(start: Continuation<Unit>, completion: Continuation<*>) {
    try {
        start.intercepted().resume(Unit)
    } catch (e: Throwable) {
        completion.resumeWithException(e)
    }
}
