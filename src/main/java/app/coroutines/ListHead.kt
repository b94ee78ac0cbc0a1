package app.coroutines

/**
 * Incomplete state that is always active and keeps its nodes in a linked list.
 */
public class ListHead() : kotlinx.coroutines.internal.LockFreeLinkedListHead(), Incomplete {

    override val isActive: Boolean get() = true
    /**
     * Serves as its own node list and is always active, unlike EmptyState.
     */
    override val list: ListHead get() = this

    override fun toString() = super.toString()
}
