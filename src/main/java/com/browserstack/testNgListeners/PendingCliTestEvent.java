package com.browserstack.testNgListeners;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.testng.ITestContext;
import org.testng.ITestResult;

/**
 * Holds an {@link ITestResult} for a {@code @Test} method that has already finished
 * executing but whose CLI {@code LOG_REPORT} + {@code TEST} POST events have been
 * <em>deferred</em> until after its {@code @AfterMethod} configs run on the same
 * worker thread.
 *
 * <p>{@link com.browserstack.testNgListeners.InvokedMethodListener#afterInvocation}
 * calls {@link #decrementAndGet()} after each {@code @AfterMethod} and emits the
 * deferred events once the count reaches zero.
 */
public final class PendingCliTestEvent {

    /**
     * Both ThreadLocals are set and removed together; pendingByThread mirrors them so other
     * threads can find leftover stashes.
     */
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(PendingCliTestEvent.class);

    // Per-thread: the stashed test result and the number of @AfterMethod configs
    // still to run for it.
    private static final ThreadLocal<ITestResult> pendingResult = new ThreadLocal<>();
    private static final ThreadLocal<Integer> remainingAfterMethods = new ThreadLocal<>();

    // Thread id -> stashed result, so leftovers on other threads can be found.
    private static final Map<Long, ITestResult> pendingByThread = new ConcurrentHashMap<>();

    private PendingCliTestEvent() {
        // Utility class — no instances.
    }

    /**
     * Defer the CLI {@code LOG_REPORT} + {@code TEST} POST events for the given
     * test until {@link #decrementAndGet()} has been called
     * {@code afterMethodCount} times on the <em>same</em> thread.
     *
     * @param result           The test result to defer.
     * @param afterMethodCount Number of {@code @AfterMethod}s that will fire for
     *                         this result.
     */
    public static void stash(ITestResult result, int afterMethodCount) {
        // Stashing again on the same thread overwrites the earlier result, which is then never
        // flushed.
        pendingResult.set(result);
        remainingAfterMethods.set(afterMethodCount);
        pendingByThread.put(Thread.currentThread().getId(), result);
    }

    /**
     * @return the stashed {@link ITestResult} for the current thread, or {@code null}
     *         when no test result is pending.
     */
    public static ITestResult getResult() {
        return pendingResult.get();
    }

    /**
     * Decrement the remaining-{@code @AfterMethod} counter for the current thread.
     *
     * @return the new remaining count, never below {@code 0}; {@code 0} means the
     *         caller should flush the deferred events. {@link Integer#MAX_VALUE}
     *         when nothing is stashed on this thread.
     */
    public static int decrementAndGet() {
        Integer current = remainingAfterMethods.get();
        // MAX_VALUE is always above zero, so callers treat a missing stash as not ready and never
        // flush.
        if (current == null) {
            // No stashed test on this thread — nothing to decrement, nothing to flush.
            return Integer.MAX_VALUE;
        }
        // The count is clamped at zero, so extra calls keep returning 0; a stash made with count 0
        // gives 0 on the first call.
        int next = Math.max(0, current - 1);
        remainingAfterMethods.set(next);
        return next;
    }

    /**
     * Drop any pending state for the current thread.
     */
    public static void clear() {
        // remove() rather than set(null) avoids keeping the result alive on pooled worker threads.
        pendingResult.remove();
        remainingAfterMethods.remove();
        pendingByThread.remove(Thread.currentThread().getId());
    }

    /**
     * Report stashed tests on <em>other</em> worker threads that were never flushed,
     * and remove them from {@link #pendingByThread}.
     *
     * @param context when non-null, only consider stashes whose result belongs to this
     *                {@link org.testng.ITestContext}. When null, consider all entries.
     * @param source  label prefixed to the warning.
     */
    public static void reportStrandedOnOtherThreads(org.testng.ITestContext context, String source) {
        final long callerId = Thread.currentThread().getId();
        // Iterating a ConcurrentHashMap is weakly consistent, so entries added during the loop may
        // or may not be seen.
        for (Map.Entry<Long, ITestResult> entry : pendingByThread.entrySet()) {
            long threadId = entry.getKey();
            // The caller's own stash is skipped; the caller flushes it through its own ThreadLocal
            // state.
            if (threadId == callerId) {
                continue;
            }
            ITestResult stranded = entry.getValue();
            // The context is compared by identity, not by equals.
            if (context != null && stranded.getTestContext() != context) {
                continue;
            }
            // remove(key, value) only succeeds if that same result is still mapped, so a stash
            // replaced or cleared in the meantime is not reported. Only the map entry goes; the
            // owning thread's ThreadLocals stay.
            if (pendingByThread.remove(threadId, stranded)) {
                logger.warn(
                    "{}: deferred test event for {}.{} was never flushed on its worker thread; "
                        + "its TestRunFinished and @AfterMethod media/tags were not reported",
                    source,
                    stranded.getTestClass().getName(),
                    stranded.getMethod().getMethodName());
            }
        }
    }
}
