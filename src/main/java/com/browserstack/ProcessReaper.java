package com.browserstack;

// Waits for the given process to finish.
class ProcessReaper implements Runnable {
    /**
     * The process whose completion this runnable waits for.
     */
    private final Process process;
    
    ProcessReaper(final Process process) {
        this.process = process;
    }
    
    /**
     * Blocks until the process exits; an interrupt ends the wait quietly, without restoring the
     * thread's interrupt flag.
     */
    @Override
    public void run() {
        try {
            // Waits with no timeout; a process that never exits keeps this thread blocked until it
            // is interrupted.
            this.process.waitFor();
        }
        catch (InterruptedException ex) {}
    }
}
