/*
 * Incomplete job state without a handler list, active or new as constructed.
 */
package app.coroutines

internal class EmptyState(private val active: Boolean) : Incomplete {
    override val isActive: Boolean get() = active
    override val list: ListHead? get() = null
    override fun toString(): String = "Empty{${if (isActive) "Active" else "New"}}"
}
