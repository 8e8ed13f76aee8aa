/*
 * Thread-local whose instances register themselves in a per-thread weak map whenever they are set,
 * so Transmitter can snapshot every value set in one thread and apply it in another. capture
 * copies the values, replay installs a snapshot and returns the previous values, and restore
 * reapplies that backup. The calls run as capture on the submitting thread, then replay before and
 * restore after the task on the running thread.
 */
package com.meituan.mtrace.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A ThreadLocal whose value is carried to the thread that runs a task (see TraceContextHandler).
 */
public class TransmissibleThreadLocal<T> extends ThreadLocal<T> {
    /**
     * The instances that hold a value in the current thread.
     */
    private static final ThreadLocal<Map<TransmissibleThreadLocal<?>, Boolean>> holder =
            new ThreadLocal<Map<TransmissibleThreadLocal<?>, Boolean>>() {
                @Override
                protected Map<TransmissibleThreadLocal<?>, Boolean> initialValue() {
                    // Weak keys let an instance that is no longer referenced elsewhere drop out of
                    // the registry instead of being kept alive by it.
                    return new WeakHashMap<TransmissibleThreadLocal<?>, Boolean>();
                }
            };

    @Override
    public void set(T value) {
        super.set(value);
        // Only set registers the instance, so capture sees only instances that were set on this
        // thread.
        holder.get().put(this, Boolean.TRUE);
    }

    @Override
    public void remove() {
        super.remove();
        // Unregistering keeps a removed value out of later captures.
        holder.get().remove(this);
    }

    public static class Transmitter {
        private Transmitter() {
        }

        /**
         * Takes the values of every TransmissibleThreadLocal set in the current thread.
         */
        public static Object capture() {
            Map<TransmissibleThreadLocal<?>, Object> captured = new HashMap<TransmissibleThreadLocal<?>, Object>();
            // Values are read on the capturing thread; a value set to null is captured as null.
            for (TransmissibleThreadLocal<?> threadLocal : holder.get().keySet()) {
                captured.put(threadLocal, threadLocal.get());
            }
            return captured;
        }

        /**
         * Makes the captured values the only ones of the current thread and returns its previous
         * values for restore.
         */
        @SuppressWarnings("unchecked")
        public static Object replay(Object captured) {
            Map<TransmissibleThreadLocal<Object>, Object> values = (Map<TransmissibleThreadLocal<Object>, Object>) captured;
            // The backup is taken before anything changes, so restore can bring back exactly this
            // thread's earlier values.
            Object backup = capture();
            // Iterates over a copy of the keys because remove changes the registry during the
            // loop.
            for (TransmissibleThreadLocal<?> threadLocal : new ArrayList<TransmissibleThreadLocal<?>>(holder.get().keySet())) {
                if (!values.containsKey(threadLocal)) {
                    // Values set here but absent from the snapshot are removed, so the task sees
                    // only the captured values.
                    threadLocal.remove();
                }
            }
            for (Map.Entry<TransmissibleThreadLocal<Object>, Object> entry : values.entrySet()) {
                // set also registers each instance in this thread's registry.
                entry.getKey().set(entry.getValue());
            }
            return backup;
        }

        /**
         * Puts back the values that replay returned.
         */
        public static void restore(Object backup) {
            // Restoring is a replay of the backup; the snapshot this replay returns is discarded.
            replay(backup);
        }
    }
}
