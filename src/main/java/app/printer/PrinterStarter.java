/*
 * Starts the driver in two steps: kind 0 moves the work onto a new background thread, where a kind
 * 1 instance calls DriverConfig.start.
 */
package app.printer;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class PrinterStarter implements Runnable {
    public final int kind;
    public final Context context;

    public PrinterStarter(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Hand the actual work to a single background thread.
                new ThreadPoolExecutor(0, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()).execute(new PrinterStarter(this.context, 1));
                return;
            default:
                DriverConfig.start(this.context, new TaskExecutor(), DriverConfig.DEFAULT_CALLBACK, false);
                return;
        }
    }
}
