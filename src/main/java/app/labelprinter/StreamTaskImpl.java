/*
 * AbstractIoTask that waits for a finished flag, flushes the bridge's IoAction, and reports
 * readiness. runWith stores the listener, clears finished and cancelled, and sets taskState 1.
 * tryRun polls finished, flushes, resets taskState and wakes threads waiting on lock.
 * notifyCompletion overrides the base to also notify the lock and to dispatch the ReadyEvent while
 * holding it.
 */
package app.labelprinter;

import android.os.Handler;

import app.platform.views.ViewAdapter;
import app.labelprinter.model.ReadyEvent;
import app.task.TaskExecutor;

import java.io.InputStream;
import java.io.OutputStream;

public final class StreamTaskImpl extends AbstractIoTask {
    public boolean finished;
    public final int retryLimit;
    public final TaskExecutor bridge;

    public StreamTaskImpl(TaskExecutor bridge, BluetoothConnection transport) {
        super();
        new Handler();
        // Fixed at 0, so the wait loop in notifyCompletion never runs.
        this.retryLimit = 0;
        this.bridge = bridge;
    }

    @Override
    public final void onResult(Operation commandRun) {
        throw null;
    }

    @Override
    public final boolean tryRun(OutputStream output, InputStream input) {
        this.cancelled = true;
        this.taskState = 0;
        int result = 0;
        int maxWait = 6000;
        // wait up to 30 s for the finished flag
        for (int i = 0; i < maxWait; ++i) {
            if (this.finished) {
                break;
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException ignored) {
            }
            // result counts the polls made before finished became true.
            ++result;
        }
        try {
            ((IoAction) this.bridge.ioAction).flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        taskState = 0;
        synchronized (this.lock) {
            // Wakes every thread blocked in lock.wait().
            this.lock.notifyAll();
        }
        // For example, finished seen after 10 polls gives true; never seen gives result 6000 and
        // false.
        return result < maxWait;
    }

    @Override
    public final void runWith(ViewAdapter listener, InputStream input, OutputStream output) {
        this.listener = listener;
        this.finished = false;
        this.taskState = 1;
        this.cancelled = false;
    }

    @Override
    public final boolean tryRunWith(OutputStream output, InputStream input) {
        try {
            ((IoAction) this.bridge.ioAction).flush();
        } catch (Exception ignored) {
        }
        taskState = 0;

        return true;
    }

    @Override
    public final void notifyCompletion() {
        int counter = 0;
        if (taskState == 4) {
            taskState = 2;
            synchronized (this.lock) {
                // Wakes one thread waiting on the lock before the listener is told.
                this.lock.notify();
            }
            ViewAdapter cb1 = listener;
            if (cb1 != null) {
                cb1.dispatch(new ReadyEvent());
            }
        } else {
            // Only when retryLimit is 1: the pre-increment caps it at 6000 sleeps of 5 ms.
            while (retryLimit == 1 && ++counter <= 6000) {
                try {
                    Thread.sleep(5L);
                } catch (Exception ignored) {
                }
            }
            this.taskState = 2;
            synchronized (this.lock) {
                // Dispatches while holding the lock, unlike the state-4 branch above.
                ViewAdapter cb2 = this.listener;
                if (cb2 != null) {
                    cb2.dispatch(new ReadyEvent());
                }
            }
        }
    }
}
