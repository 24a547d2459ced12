/*
 * Computes a value on first request and caches it, using double-checked locking. value starts as
 * the UNINITIALIZED_VALUE sentinel. getValue reads the volatile field without a lock; only while
 * it still holds the sentinel does it lock, check again, run the initializer, store the result and
 * drop the initializer. The monitor is either the caller's object or the instance itself.
 */
package k4;

import java.io.Serializable;

final class SynchronizedLazyImpl implements kotlin.Lazy, Serializable {
    private kotlin.jvm.functions.Function0 initializer;
    private volatile Object value;
    private final Object lock;

    public SynchronizedLazyImpl(kotlin.jvm.functions.Function0 initializer, Object obj) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this.value = kotlin.UNINITIALIZED_VALUE.INSTANCE;
        this.lock = obj == null ? this : obj;
    }

    public /* synthetic */ SynchronizedLazyImpl(kotlin.jvm.functions.Function0 initializer, Object obj, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        // Bit 2 of mask marks the lock argument as omitted. For example, mask 2 discards obj and
        // passes null, so the instance locks on itself.
        this(initializer, (mask & 2) != 0 ? null : obj);
    }

    @Override
    public Object getValue() {
        Object obj;
        Object current = this.value;
        Object uninitialized = kotlin.UNINITIALIZED_VALUE.INSTANCE;
        if (current != uninitialized) {
            return current;
        }
        synchronized (this.lock) {
            // The field is read again under the lock, because another thread may have finished
            // initialization between the first check and acquiring the lock.
            obj = this.value;
            if (obj == uninitialized) {
                kotlin.jvm.functions.Function0 initializerFunction = this.initializer;
                kotlin.jvm.internal.Intrinsics.checkNotNull(initializerFunction);
                obj = initializerFunction.invoke();
                this.value = obj;
                // Clearing the initializer lets whatever it captured be collected. Later calls
                // never need it again because value no longer holds the sentinel.
                this.initializer = null;
            }
        }
        return obj;
    }

    public boolean isInitialized() {
        return this.value != kotlin.UNINITIALIZED_VALUE.INSTANCE;
    }

    @Override
    public String toString() {
        // getValue is called only when the value is initialized, so toString never triggers the
        // initializer.
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
