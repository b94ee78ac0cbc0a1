package app.coroutines

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CancellableContinuation

/**
 * Converts a completion state back into a [Result].
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any?.recoverResult(uCont: Continuation<T>): Result<T> =
        if (this is CompletedExceptionally)
            /**
             * uCont is not used; only CompletedExceptionally becomes a failure, and every other
             * state is cast to T.
             */
            Result.failure(cause)
        else
            Result.success(this as T)



/**
 * Converts a [Result] into a completion state.
 */
public fun <T> Result<T>.toState(caller: CancellableContinuation<*>): Any? = fold(
    { it },
    { CompletedExceptionally(it) }
)

/**
 * Converts a [Result] into a completion state, attaching [onCancellation] to a successful value.
 */
internal fun <T> Result<T>.toCancellableResult(onCancellation: ((cause: Throwable) -> Unit)? = null): Any? =
    fold(
        { if (onCancellation != null) CompletedWithCancellation(it, onCancellation) else it },
        { CompletedExceptionally(it) }
    )
