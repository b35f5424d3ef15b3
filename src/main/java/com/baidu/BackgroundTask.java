package com.baidu;

/**
 * A job run on its own thread that reports to its callback; isIdle tells whether none runs.
 */
public abstract class BackgroundTask extends Thread {
    private static int running;

    protected final UiCallback callback;

    protected final int taskType;

    /** Set by start(); the job clears it once it runs. */
    protected boolean pending;

    private boolean counted;

    protected BackgroundTask(UiCallback callback, int taskType) {
        this.callback = callback;
        this.taskType = taskType;
    }

    public static final synchronized boolean isIdle() {
        return running == 0;
    }

    private static synchronized void count(int delta) {
        running += delta;
    }

    @Override
    public synchronized void start() {
        pending = true;
        counted = true;
        count(1);
        super.start();
    }

    /** Runs the job on the calling thread when called directly, on its own after start(). */
    @Override
    public final void run() {
        try {
            execute();
        } finally {
            if (counted) {
                counted = false;
                count(-1);
            }
        }
    }

    protected abstract void execute();
}
