package app.coroutines

import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CoroutineJobsTest {
    /**
     * The two true flags are passed to AbstractCoroutine. onCancelled keeps the cause and the
     * handled flag as one pair, so one assertion can compare both.
     */
    private class Recorder(context: CoroutineContext) : AbstractCoroutine<String>(context, true, true) {
        var result: Any? = null
        override fun onCompleted(value: String) { result = value }
        override fun onCancelled(cause: Throwable, handled: Boolean) { result = cause to handled }
    }

    private class OtherMain : MainCoroutineDispatcher() {
        override val immediate: MainCoroutineDispatcher get() = this
        /**
         * Runs each block on the calling thread, so nothing is queued.
         */
        override fun dispatch(context: CoroutineContext, block: Runnable) = block.run()
    }

    /**
     * Checks coroutine jobs through small subclasses. Recorder keeps its body's value or what
     * cancelled it, and OtherMain dispatches inline. This test covers completion, failure, and a
     * parent that finishes only after its child.
     */
    @Test
    fun startedCoroutineCompletesOrIsCancelled() {
        val ok = Recorder(CoroutineName("load"))
        ok.start(CoroutineStart.DEFAULT, ok) { "done" }
        assertEquals("done", ok.result)
        assertSame(ok, ok.context[Job])
        // The name string starts with the CoroutineName in quotes, followed by the class name.
        assertTrue(ok.nameString(), ok.nameString().startsWith("\"load\":Recorder"))

        val boom = IOException("boom")
        val failed = Recorder(EmptyCoroutineContext)
        failed.start(CoroutineStart.DEFAULT, failed) { throw boom }
        // A failure that nothing handles arrives with handled false.
        assertEquals(boom to false, failed.result)

        val parent = Recorder(EmptyCoroutineContext)
        val child = ScopedCoroutine(parent.context) {}
        parent.start(CoroutineStart.DEFAULT, parent) { "parent" }
        // The parent's body has returned, but its result is held back while the child made in its
        // context has not run.
        assertNull(parent.result) // waits for its child
        child.start()
        assertEquals("parent", parent.result)
    }

    @Test
    fun scopedCoroutineAndStates() {
        var ran = false
        val scoped = ScopedCoroutine(EmptyCoroutineContext) { ran = true }
        // Creating a ScopedCoroutine neither runs its block nor makes it active. start does both
        // and returns true.
        assertFalse(ran || scoped.isActive)
        assertTrue(scoped.start())
        assertTrue(ran)

        val failure = CompletedExceptionally(IOException())
        // makeHandled succeeds only once for a given failure.
        assertTrue(failure.makeHandled())
        assertFalse(failure.makeHandled())
        val cont = Continuation<String>(EmptyCoroutineContext) {}
        assertEquals(Result.success("v"), "v".recoverResult(cont))
        assertSame(failure.cause, failure.recoverResult(cont).exceptionOrNull())
        val states = runBlocking {
            // toState gives the plain value for success, and a CompletedExceptionally holding the
            // same cause for failure.
            suspendCancellableCoroutine { c -> c.resume(Result.success("v").toState(c) to Result.failure<String>(failure.cause).toState(c)) }
        }
        assertEquals("v", states.first)
        assertSame(failure.cause, (states.second as CompletedExceptionally).cause)

        assertEquals("Empty{New}" to "Empty{Active}", EmptyState(false).toString() to EmptyState(true).toString())
        assertNull(EmptyState(true).list)
        val head = ListHead()
        // A ListHead counts as active and is its own list.
        assertTrue(head.isActive && head.list === head)

        val main = OtherMain()
        // With no toString of its own, OtherMain prints as its class name, an at sign and its
        // identity hash in hex.
        assertEquals("OtherMain@" + Integer.toHexString(System.identityHashCode(main)), main.toString())
    }
}
