/*
 * Implements a job that leaves its EmptyState and takes its final state exactly once, and links
 * parent and child jobs so that a parent holds back its own completion until its children are
 * done. A child registers with initParentJob under the parent's lock. makeCompletingOnce then
 * either stores the final state or parks it in a Completing wrapper. Each child's completed calls
 * childCompleted on its parent, and the last child to finish lets the parent publish the parked
 * state, run its hooks and notify its own parent in turn. The state field and the children set are
 * only written while holding the owning job's monitor.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package app.coroutines

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.handleCoroutineException
import kotlin.coroutines.cancellation.CancellationException

/** A job in a coroutine context: what [AbstractCoroutine] links to and puts in its context. */
public interface Job : CoroutineContext.Element {
    /**
     * The key under which a job is stored in a CoroutineContext and looked up again;
     * JobSupport.key returns it for every subclass.
     */
    public companion object Key : CoroutineContext.Key<Job>

    public val isActive: Boolean

    /** Starts a job created as not active; false if it was already started or is complete. */
    public fun start(): Boolean
}

/** State of a job or coroutine that has not reached its final state. */
public interface Incomplete {
    public val isActive: Boolean
    public val list: ListHead?
}

/** Returned by makeCompletingOnce while the job still waits for its children. */
internal val COMPLETING_WAITING_CHILDREN: Any = object {
    override fun toString() = "COMPLETING_WAITING_CHILDREN"
}

internal fun classSimpleName(any: Any): String = any::class.java.simpleName

internal fun hexAddress(any: Any): String = Integer.toHexString(System.identityHashCode(any))

internal fun coroutineName(context: CoroutineContext): String? = context[CoroutineName]?.name

/**
 * A job that is New or Active until it is completed once with its final state; a job with
 * children keeps its proposed state until the last child has completed.
 */
public abstract class JobSupport(active: Boolean) : Job {
    final override val key: CoroutineContext.Key<*> get() = Job

    /**
     * Parks the proposed final state while children still run. It counts as active and Incomplete,
     * so isActive stays true and initParentJob still accepts new children until the last child
     * finishes.
     */
    private class Completing(val proposed: Any?) : Incomplete {
        override val isActive: Boolean get() = true
        override val list: ListHead? get() = null
    }

    @Volatile
    private var state: Any? = EmptyState(active)
    private var parent: JobSupport? = null
    /**
     * Children that have not completed yet; they are added and removed only under this job's
     * monitor.
     */
    private val children = HashSet<JobSupport>()

    /**
     * False once the final state is stored, even when that final state is null.
     */
    public override val isActive: Boolean get() = (state as? Incomplete)?.isActive == true

    /** Makes this job a child of [parent]: the parent does not complete before it. */
    protected fun initParentJob(parent: Job?) {
        // Any other Job implementation cannot track children, so no link is made and this job
        // never reports to it.
        if (parent !is JobSupport) return
        synchronized(parent) {
            // A parent that already holds its final state takes no more children; this job then
            // keeps parent null.
            if (parent.state !is Incomplete) return
            parent.children += this
            this.parent = parent
        }
    }

    public final override fun start(): Boolean {
        synchronized(this) {
            val current = state
            // Only a not-yet-active EmptyState can be started; an active, waiting or completed job
            // returns false.
            if (current !is EmptyState || current.isActive) return false
            state = EmptyState(true)
        }
        // onStart runs after the lock is released, so an override that calls back into this job
        // does not run while holding the monitor.
        onStart()
        return true
    }

    /** Called when a job created as not active is started. */
    protected open fun onStart() {}

    protected open fun cancellationExceptionMessage(): String = "Job was cancelled"

    /**
     * Completes this job with [proposedUpdate], or returns [COMPLETING_WAITING_CHILDREN] while
     * children still run; completing a job a second time throws.
     */
    protected fun makeCompletingOnce(proposedUpdate: Any?): Any? {
        synchronized(this) {
            // Only an EmptyState can be completed, so a second call, or a call while waiting for
            // children, throws IllegalStateException. A job that was never started can still be
            // completed directly.
            check(state is EmptyState) { "Job $this is already complete or completing, but is being completed with $proposedUpdate" }
            if (children.isNotEmpty()) {
                state = Completing(proposedUpdate)
                return COMPLETING_WAITING_CHILDREN
            }
            // Without children, the proposed value becomes the final state at once, and completed
            // runs after the lock is released.
            state = proposedUpdate
        }
        completed(proposedUpdate)
        return proposedUpdate
    }

    /**
     * Removing the child and checking for Completing happen under one lock, so exactly one call,
     * the last child's, publishes the parked state. Example: with two children and a parked value,
     * the first call removes its child and returns; the second finds the set empty and stores the
     * value.
     */
    private fun childCompleted(child: JobSupport) {
        val finalState = synchronized(this) {
            children -= child
            val current = state
            // While the parent is still an EmptyState, the removal alone is enough: a later
            // makeCompletingOnce sees fewer children.
            if (current !is Completing || children.isNotEmpty()) return
            current.proposed.also { state = it }
        }
        completed(finalState)
        // Only this path calls afterCompletion, because the caller of makeCompletingOnce got
        // COMPLETING_WAITING_CHILDREN instead of the final state.
        afterCompletion(finalState)
    }

    private fun completed(finalState: Any?) {
        try {
            onCompletionInternal(finalState)
        } catch (e: Throwable) {
            handleOnCompletionException(e)
        }
        // The parent is told last, after this job's own hook, so a parent never counts a child as
        // finished before that child's onCompletionInternal has run.
        parent?.childCompleted(this)
    }

    /** Called with the final state when completion had to wait for children. */
    protected open fun afterCompletion(state: Any?) {}

    /** Called with the final state once this job is complete. */
    protected open fun onCompletionInternal(state: Any?) {}

    /** Receives what [onCompletionInternal] threw. */
    protected open fun handleOnCompletionException(exception: Throwable) {
        throw exception
    }

    protected open fun nameString(): String = classSimpleName(this)

    /**
     * By default this is the simple class name, "@" and the identity hash in hex; for example, a
     * class Foo with hash 255 prints Foo@ff.
     */
    override fun toString(): String = "${nameString()}@${hexAddress(this)}"
}

/** A coroutine nobody awaits: a failure it ends with goes to the context's exception handler. */
internal open class StandaloneCoroutine(
    parentContext: CoroutineContext,
    active: Boolean
) : AbstractCoroutine<Unit>(parentContext, true, active) {
    /**
     * When handled is false, any cause other than a CancellationException goes to
     * handleCoroutineException with this coroutine's context; ordinary cancellations stay quiet.
     */
    override fun onCancelled(cause: Throwable, handled: Boolean) {
        if (!handled && cause !is CancellationException) handleCoroutineException(context, cause)
    }
}
