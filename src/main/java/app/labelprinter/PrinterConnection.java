package app.labelprinter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

import app.bluetooth.LoggingThreadPoolExecutor;
import app.device.DeviceUtils;
import app.pipe.PipeStep;
import app.platform.views.ViewAdapter;
import app.ui.ViewRunnable;
import app.connection.ExecutorJob;
import app.protocol.ProtocolException;
import queue.QueueHolder;

// Holds the printer streams and the executors that feed the print queue

public final class PrinterConnection {
    public OutputStream output;
    public InputStream input;
    /**
     * Volatile because worker threads poll it: 1 means running, and 0 or 3 make the queue workers
     * return.
     */
    public volatile int state = 0;
    public LoggingThreadPoolExecutor printExecutor = null;

    public LoggingThreadPoolExecutor dataExecutor = null;

    public final LinkedBlockingDeque commandQueue = new LinkedBlockingDeque<>();
    public final Object lock = new Object();
    public boolean jobInFlight = false;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reset to 1 by reset and restart; each new request takes its current value as its code.
     */
    public final AtomicInteger counter = new AtomicInteger();

    public PrintEngineFactory factory;
    public final ViewAdapter dispatcher = new ViewAdapter(14, this);
    public ConnectionManager listener;

    public PrinterConnection() {
    }

    public PrinterConnection(OutputStream outputStream, InputStream inputStream, PrintEngineFactory factory, ConnectionManager connectionManager) {
        this.listener = connectionManager;
        this.factory = factory;
        this.output = outputStream;
        this.input = inputStream;
        this.state = 0;
    }

    // Resets connection and initializes communication executors
    public final void reset() {
        this.counter.set(1);
        // Queued commands are dropped before the old executor stops, so nothing stale reaches the
        // new one.
        this.commandQueue.clear();
        // Read once: the interrupted queue worker clears the field on its way out.
        final LoggingThreadPoolExecutor print = this.printExecutor;
        if (print != null) {
            // Wakes threads blocked on lock first so shutdownNow can end them.
            synchronized (this.lock) {
                this.lock.notifyAll();
            }
            print.shutdownNow();
            // Busy-waits in 10 ms steps until the executor reports shutdown.
            while (!print.isShutdown()) {
                SystemClock.sleep(10L);
            }
        }
        // State goes to 1 before the new task starts, so that task does not see 0 or 3 and exit.
        this.state = 1;
        this.printExecutor = DeviceUtils.createNamedExecutor("PrintQueue-" + UUID.randomUUID());
        this.printExecutor.execute(new ViewRunnable(9, this));
    }

    // Marks the connection busy, runs the handler once and shuts the executors down
    public final void stop() {
        // State 3 means a stop is already in progress or done, so a repeat call does nothing.
        if (this.factory == null || this.state == 3) {
            return;
        }
        // State 3 tells the queue workers to stop while the handler runs.
        this.state = 3;
        try {
            final PipeStep factoryProduct = this.factory.createHandler();
            factoryProduct.tryRun(this.output, this.input);
        } catch (ProtocolException ex) {
        } finally {
            this.state = 0;
        }
        synchronized (this.lock) {
            this.lock.notify();
        }
        // Read once: the interrupted queue worker clears the field on its way out.
        final LoggingThreadPoolExecutor print = this.printExecutor;
        if (print != null) {
            // reset starts only the print executor, so there may be no data executor.
            if (this.dataExecutor != null) {
                this.dataExecutor.shutdownNow();
            }
            print.shutdownNow();
            while (!print.isShutdown()) {
                SystemClock.sleep(10L);
                // shutdownNow is repeated on every wait step.
                print.shutdownNow();
            }
        }
        this.printExecutor = null;
    }

    // Recreates both executors and starts a new session on the current handler
    public final void restart() {
        this.counter.set(1);
        this.commandQueue.clear();
        // Cleared so the request producer does not wait on a job from the old session.
        this.jobInFlight = false;
        // Read once: the interrupted queue worker clears the field on its way out.
        final LoggingThreadPoolExecutor print = this.printExecutor;
        if (print != null) {
            synchronized (this.lock) {
                this.lock.notifyAll();
            }
            if (this.dataExecutor != null) {
                this.dataExecutor.shutdownNow();
            }
            print.shutdownNow();
            while (!print.isShutdown()) {
                SystemClock.sleep(10L);
            }
        }
        this.printExecutor = DeviceUtils.createNamedExecutor("PrintQueue-" + UUID.randomUUID());
        this.dataExecutor = DeviceUtils.createNamedExecutor("AppData-" + UUID.randomUUID());
        BaseSession sessionState;
        try {
            // If the handler is not a BaseSession, the call returns with state unchanged.
            sessionState = (BaseSession) this.factory.createHandler();
        } catch (Exception e) {
            return;
        }
        this.state = 1;
        sessionState.responseParser = new QueueHolder(this, sessionState);
        // Each createHandler call here must return the same object as sessionState, or the parser,
        // streams and print task end up on different sessions.
        this.factory.createHandler().runWith(this.dispatcher, this.input, this.output);
        Objects.toString(sessionState.input);
        Objects.toString(((PrinterSession) this.factory.createHandler()).input);
        // The print task starts last, after the session has its parser and streams.
        this.printExecutor.execute(new ExecutorJob(10, this, sessionState));
    }

    /**
     * Queues a page the app drew on a request for the session to send; the next request carries
     * the next code. A job that an error has paused or stopped (state other than 1) takes no more
     * pages, so none goes out after its end.
     */
    public final void commitData(Bitmap page) {
        synchronized (this.lock) {
            if (this.state != 1) {
                return;
            }
            this.commandQueue.add(new PageData(page, this.output, this.input));
            this.counter.incrementAndGet();
            this.jobInFlight = false;
        }
    }

    // Runs the handler's final exchange, then stops and clears both executors
    public final boolean finishSession() {
        // The final exchange runs while the executors are still alive; only afterwards does state
        // 3 stop the workers.
        final PipeStep factoryProduct = this.factory.createHandler();
        final boolean result = factoryProduct.tryRunWith(this.output, this.input);
        this.state = 3;
        // Each executor is shut down and awaited in turn before both references are dropped.
        // Read once: the interrupted queue worker clears the field on its way out.
        final LoggingThreadPoolExecutor print = this.printExecutor;
        if (print != null) {
            print.shutdownNow();
            while (!print.isShutdown()) {
                SystemClock.sleep(10L);
            }
        }
        // Read once: the interrupted request worker clears the field on its way out.
        final LoggingThreadPoolExecutor data = this.dataExecutor;
        if (data != null) {
            data.shutdownNow();
            while (!data.isShutdown()) {
                SystemClock.sleep(10L);
            }
        }
        if (this.dataExecutor != null) {
            this.dataExecutor = null;
        }
        this.printExecutor = null;
        return result;
    }
}
