/*
 * Base for main-thread dispatchers that exposes an immediate variant and names itself in toString.
 */
package app.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Base class of the dispatcher used as [Dispatchers.Main].
 */
public abstract class MainCoroutineDispatcher : CoroutineDispatcher() {

    public abstract val immediate: MainCoroutineDispatcher

    /**
     * Matches by identity against Dispatchers.Main and its immediate variant; if asking for
     * immediate throws UnsupportedOperationException, only the first match is possible.
     */
    protected fun describeMain(): String? {
        val main = Dispatchers.Main
        if (this === main) return "Dispatchers.Main"
        val immediate = try {
            main.immediate
        } catch (e: UnsupportedOperationException) {
            null
        }
        if (this === immediate) return "Dispatchers.Main.immediate"
        return null
    }

    override fun toString(): String = describeMain() ?: "${classSimpleName(this)}@${hexAddress(this)}"

}
