/*
 * An uncaught exception handler that writes the thread's name and the stack trace under the
 * PrinterSdk log tag and does nothing else.
 */
package app.bluetooth;

import android.util.Log;

/** Logs what a printer SDK thread throws instead of ending the process. */
public final class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        Log.e("PrinterSdk", "Uncaught exception in " + thread.getName(), error);
    }
}
