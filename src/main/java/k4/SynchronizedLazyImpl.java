package k4;

import java.io.Serializable;

final class SynchronizedLazyImpl implements e_2, Serializable {
    private v4.a_2 initializer;
    private volatile Object value;
    private final Object lock;

    public SynchronizedLazyImpl(v4.a_2 initializer, Object obj) {
        w4.k_2.e(initializer, "initializer");
        this.initializer = initializer;
        this.value = o_2.a;
        // With no lock object given, the instance itself is the monitor.
        this.lock = obj == null ? this : obj;
    }

    public /* synthetic */ SynchronizedLazyImpl(v4.a_2 initializer, Object obj, int mask, w4.g_2 marker) {
        // Bit 2 of mask means the lock argument was left out, so it falls back to null.
        this(initializer, (mask & 2) != 0 ? null : obj);
    }

    @Override
    public Object getValue() {
        Object obj;
        Object current = this.value;
        o_2 uninitialized = o_2.a;
        // Reads without locking first; value is volatile, so a result written under the lock is
        // seen here.
        if (current != uninitialized) {
            return current;
        }
        synchronized (this.lock) {
            obj = this.value;
            // Checks again under the lock so the initializer runs at most once, even when several
            // threads race here.
            if (obj == uninitialized) {
                v4.a_2 initializerFunction = this.initializer;
                w4.k_2.b(initializerFunction);
                obj = initializerFunction.invoke();
                this.value = obj;
                // Dropping the initializer lets it be collected once the value exists.
                this.initializer = null;
            }
        }
        return obj;
    }

    public boolean isInitialized() {
        return this.value != o_2.a;
    }

    @Override
    public String toString() {
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
