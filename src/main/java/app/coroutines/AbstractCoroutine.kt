@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package app.coroutines

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.handleCoroutineException
import kotlin.coroutines.CoroutineContext

public abstract class AbstractCoroutine<in T>(
        parentContext: CoroutineContext,
        initParentJob: Boolean,
        active: Boolean
) : JobSupport(active), Continuation<T>, CoroutineScope {

    /**
     * This runs before context is assigned below, so parentContext is read directly.
     */
    init {
        /*
         * Links this coroutine to the parent job found in the context.
         */
        if (initParentJob) initParentJob(parentContext[Job])
    }

    /**
     * The context of this coroutine, which includes this coroutine itself.
     */
    public final override val context: CoroutineContext = parentContext + this

    /**
     * Because context contains this coroutine, coroutineContext[Job] returns this coroutine, not
     * the parent.
     */
    public override val coroutineContext: CoroutineContext get() = context

    /**
     * Whether this coroutine is still active.
     */
    public override val isActive: Boolean get() = super.isActive

    override fun cancellationExceptionMessage(): String = "${classSimpleName(this)} was cancelled"

    /**
     * Called with the new state after [resumeWith] completed this coroutine.
     */
    protected open fun afterResume(state: Any?) {
        afterCompletion(state)
    }

    /**
     * Starts this coroutine with the given [block] and [receiver] in the given [start] mode.
     */
    public fun <R> start(start: CoroutineStart, receiver: R, block: suspend R.() -> T) {
        start.invoke(block, receiver, this)
    }

    final override fun handleOnCompletionException(exception: Throwable) {
        handleCoroutineException(context, exception)
    }

    // for nicer debugging
    public override fun nameString(): String {
        // With a name "load" in the context, the result is "load" in quotes, a colon, then the
        // base name string.
        val coName = coroutineName(context) ?: return super.nameString()
        return "\"$coName\":${super.nameString()}"
    }

    /**
     * Completes execution of this with coroutine with the specified result.
     */
    public final override fun resumeWith(result: Result<T>) {
        val state = makeCompletingOnce(result.toCancellableResult())
        // While children are still running, afterResume is skipped for this call.
        if (state === COMPLETING_WAITING_CHILDREN) return
        afterResume(state)
    }

    /**
     * Called when this coroutine completed successfully with [value].
     */
    protected open fun onCompleted(value: T) { }

    /**
     * Called when this coroutine completed with the exception [cause].
     * @param handled is `true` if the exception was already handled
     */
    protected open fun onCancelled(cause: Throwable, handled: Boolean) { }

    protected final override fun onCompletionInternal(state: Any?) {
        // Failed completions carry a CompletedExceptionally; any other state, including null, is
        // the successful value.
        if (state is CompletedExceptionally) {
            onCancelled(state.cause, state.handled)
        } else {
            @Suppress("UNCHECKED_CAST")
            onCompleted(state as T)
        }
    }
}
