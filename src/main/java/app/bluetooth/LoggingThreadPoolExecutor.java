/*
 * Runs tasks on a ThreadPoolExecutor and, after each one, works out the throwable that ended it.
 * It looks inside a finished Future because submit wraps task failures there instead of throwing
 * them.
 */
package app.bluetooth;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LoggingThreadPoolExecutor extends ThreadPoolExecutor {
    public LoggingThreadPoolExecutor(int i, int i2, long j, TimeUnit timeUnit, BlockingQueue blockingQueue, ThreadFactory threadFactory) {
        super(i, i2, j, timeUnit, blockingQueue, threadFactory);
    }

    @Override
    public final void afterExecute(Runnable runnable, Throwable th) {
        super.afterExecute(runnable, th);
        Throwable th2 = th;
        // Failures of submitted tasks are only visible through the completed Future
        if (th2 == null && (runnable instanceof Future)) {
            try {
                Future future = (Future) runnable;
                // get runs only on a done future, so it cannot block the worker; an unfinished
                // future leaves th2 null.
                if (future.isDone()) {
                    future.get();
                }
            } catch (CancellationException e) {
                th2 = e;
            } catch (InterruptedException interrupted) {
                // Restores the interrupt status cleared by the thrown exception so the worker
                // still sees it.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e2) {
                // Unwraps the task's own exception.
                th2 = e2.getCause();
            }
        }
        if (th2 != null) {
            new Exception(th2);
        }
    }
}
