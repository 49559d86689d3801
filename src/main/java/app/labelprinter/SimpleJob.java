/*
 * A minimal AbstractIoTask. runWith stores the listener and sets state 1, tryRun resets the state
 * to 0 and marks the task cancelled while holding lock, and tryRunWith does no I/O and returns
 * true.
 */
package app.labelprinter;

import app.platform.views.ViewAdapter;
import java.io.InputStream;
import java.io.OutputStream;

public final class SimpleJob extends AbstractIoTask {
    @Override
    public final void onResult(Operation op) {
        if (!op.isComplete() && this.taskState == 1) {
            synchronized (this.lock) {
                throw null;
            }
        }
    }

    @Override
    public final boolean tryRun(OutputStream outputStream, InputStream inputStream) {
        // Holding lock means threads that synchronize on it see the state and cancelled changes
        // together.
        synchronized (this.lock) {
            this.taskState = 0;
            this.cancelled = true;
        }
        return true;
    }

    @Override
    public final void runWith(ViewAdapter viewAdapter, InputStream inputStream, OutputStream outputStream) {
        this.listener = viewAdapter;
        this.taskState = 1;
    }

    @Override
    public final boolean tryRunWith(OutputStream outputStream, InputStream inputStream) {
        return true;
    }
}
