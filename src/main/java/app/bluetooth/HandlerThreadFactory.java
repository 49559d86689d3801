/*
 * Supplies threads whose setup depends on kind: kind 0 yields a plain Thread carrying a
 * ThreadExceptionHandler, and every other value yields a WorkerThread around the runnable.
 */
package app.bluetooth;

import java.util.concurrent.ThreadFactory;

import worker.WorkerThread;

public final class HandlerThreadFactory implements ThreadFactory {
    // 0 creates plain threads with an uncaught exception handler, anything else worker threads
    public final int kind;

    /**
     * Not validated, so negative values also select WorkerThread.
     */
    public HandlerThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {

    switch (kind) {
        case 0: {
            Thread thread = new Thread(runnable);
            thread.getName();
            thread.setUncaughtExceptionHandler(new ThreadExceptionHandler());
            return thread;
        }
        default: {
            return new WorkerThread(runnable);
        }
    }
}
}
