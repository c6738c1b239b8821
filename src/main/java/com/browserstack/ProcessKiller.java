package com.browserstack;

// Forcibly stops the given process if it is still running.
class ProcessKiller implements Runnable {
    private final Process process;
    
    ProcessKiller(final Process process) {
        this.process = process;
    }
    
    /**
     * Only kills a process that is still alive; a finished process is left untouched.
     */
    @Override
    public void run() {
        // destroyForcibly only requests termination and returns without waiting for the exit.
        if (this.process.isAlive()) {
            this.process.destroyForcibly();
        }
    }
}
