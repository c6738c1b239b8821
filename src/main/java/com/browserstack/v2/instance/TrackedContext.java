package com.browserstack.v2.instance;

import com.browserstack.utils.UtilityMethods;

/**
 * Identity of a tracked object: the target's hash code, plus the thread and process it was last
 * seen on, and the target's class name.
 */
public class TrackedContext {
    /**
     * id and className are fixed, while threadId and processId can be refreshed later.
     */
    private final int id;
    /**
     * These fields are volatile because an update on one thread has to be visible to readers on
     * others.
     */
    private volatile int threadId;
    private volatile int processId;
    private final String className;

    public TrackedContext(int id, Integer threadId, int processId, String className) {
        this.id = id;
        // A null threadId takes the id of the thread building the context.
        this.threadId = (threadId != null) ? threadId : UtilityMethods.getCurrentThreadId();
        this.processId = processId;
        this.className = className;
    }

    public int getId() {
        return id;
    }

    public int getThreadId() {
        return threadId;
    }

    public int getProcessId() {
        return processId;
    }

    public String getClassName() {
        return className;
    }

    /** Re-reads the id of the calling thread. */
    public void updateThreadId() {
        // Afterwards getThreadId reports the thread that last called this, not the creating
        // thread.
        this.threadId = UtilityMethods.getCurrentThreadId();
    }

    /** Re-reads the id of the current process. */
    public void updateProcessId() {
        this.processId = UtilityMethods.getCurrentProcessId();
    }

    @Override
    public String toString() {
        return "TrackedContext{id=" + id + ", threadId=" + threadId + ", processId=" + processId
                + ", className=" + className + "}";
    }
}
