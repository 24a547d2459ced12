package k4

import org.junit.Assert.*
import org.junit.Test
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class K4Test {
    /** A success is boxed as the value itself; only a Failure is a failure, equal by its exception. */
    @Test fun resultBoxing() {
        val v = "x"
        assertSame(v, Result.constructorImpl(v))
        assertFalse(Result.isFailure(v)); assertNull(Result.exceptionOrNull(v)); assertNull(Result.exceptionOrNull(null))
        val e = IllegalStateException()
        val f = Result.constructorImpl(Result.Failure(e))
        assertTrue(Result.isFailure(f)); assertSame(e, Result.exceptionOrNull(f))
        assertEquals(Result.Failure(e), f); assertNotEquals(Result.Failure(IllegalStateException()), f)
    }

    /** Threads racing on the value wait for the given lock and the initializer runs once. */
    @Test fun lazyComputedOnce() {
        val calls = AtomicInteger(); val lock = Any(); val seen = ConcurrentLinkedQueue<Any>()
        val lazy = SynchronizedLazyImpl({ Thread.sleep(50); "v" + calls.incrementAndGet() }, lock)
        assertFalse(lazy.isInitialized()); assertEquals("Lazy value not initialized yet.", lazy.toString())
        val threads = synchronized(lock) {
            List(6) { thread { seen.add(lazy.value) } }.also { Thread.sleep(100); assertEquals(0, calls.get()) }
        }
        threads.forEach { it.join() }
        assertEquals(1, calls.get()); assertEquals(List(6) { "v1" }, seen.toList())
        assertTrue(lazy.isInitialized()); assertEquals("v1", lazy.toString())
    }
}
