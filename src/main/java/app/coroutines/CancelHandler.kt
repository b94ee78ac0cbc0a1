@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package app.coroutines

/**
 * Linked list node that handles the cause a job completed with.
 */
public abstract class CancelHandler : kotlinx.coroutines.internal.LockFreeLinkedListNode(), (Throwable?) -> Unit {
    /**
     * Subclasses implement onCancel with the cause, which may be null.
     */
    public abstract fun onCancel(cause: Throwable?)
}
