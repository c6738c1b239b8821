package com.browserstack.utils;

/**
 * Static, thread-inheriting registry that records which Java thread is currently
 * "the owning thread" of a test. The test thread enrols itself via
 * {@link #markCurrentThreadAsOwner()}. Worker threads spawned from within that
 * test thread inherit {@link #ownerThreadId} from their parent thread
 * automatically thanks to {@link InheritableThreadLocal}.
 *
 * <p>Callers can then check {@link #getInheritedOwnerThreadId()} to detect
 * whether the current thread is a child of the test thread.
 */
public final class TestOwnerThread {
    // InheritableThreadLocal copies the parent's value to every Thread constructed
    // after this slot is set on the parent.
    private static final InheritableThreadLocal<Integer> ownerThreadId = new InheritableThreadLocal<Integer>();

    private TestOwnerThread() {
        // utility
    }

    /**
     * Mark the current thread as the "owning" thread of a test. Also, current
     * thread will become the parent thread of any thread created after this point.
     */
    public static void markCurrentThreadAsOwner() {
        // This must run before the worker threads are created; threads constructed earlier never
        // inherit the value.
        ownerThreadId.set(UtilityMethods.getCurrentThreadId());
    }

    /**
     * Returns the owning thread's id, propagated from an ancestor via
     * {@link InheritableThreadLocal}, or {@code null} when the caller is a real
     * test thread itself (or no test owner has been registered).
     *
     * <p>Specifically:
     * <ul>
     *   <li>For threads created <b>after</b> the test thread marked itself —
     *       returns the test thread's id (their captured parent value).</li>
     *   <li>For the test thread itself — returns {@code null} (a thread is not
     *       a descendant of itself).</li>
     *   <li>For threads that existed before the test thread marked itself, or
     *       were created without a parent (e.g. the JVM main thread) — returns
     *       {@code null}.</li>
     * </ul>
     *
     * @return the test-owner thread id when the caller is a strict descendant of
     * a marked test thread; otherwise {@code null}
     */
    public static Integer getInheritedOwnerThreadId() {
        Integer owner = ownerThreadId.get();
        if (owner == null) return null;
        // The marking thread reads its own id back, so an equal id is treated as "not a
        // descendant".
        if (owner.equals(UtilityMethods.getCurrentThreadId())) return null;
        return owner;
    }

    /**
     * Clear the test-owner thread registry, so the marked id is not passed on to
     * threads that the same thread later spawns for unrelated work.
     */
    public static void clear() {
        // Threads that already inherited the value keep it; only threads created after this call
        // lose it.
        ownerThreadId.remove();
    }
}
