package app.labelprinter;

import android.os.Handler;
import android.os.Looper;

import app.pipe.PipeStep;
import app.platform.views.ViewAdapter;
import app.labelprinter.model.ReadyEvent;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base for steps whose run only signals completion. taskState 2 marks a finished task.
 */
public abstract class AbstractIoTask implements PipeStep {
    public ViewAdapter listener;
    public boolean cancelled = false;
    public int taskState = 0;
    public final Object lock = new Object();

    public AbstractIoTask() {
        new Handler(Looper.getMainLooper());
    }

    /**
     * Both branches end with taskState 2 and one ReadyEvent sent to the listener, if one is
     * set. Only the path where taskState is not 4 takes the lock.
     */
    public void notifyCompletion() {
        if (taskState == 4) {
            taskState = 2;
            ViewAdapter cb = listener;
            if (cb != null) {
                cb.dispatch(new ReadyEvent());
                return;
            }
        } else {
            synchronized (this.lock) {
                taskState = 2;
            }

            ViewAdapter cb = listener;
            if (cb != null) {
                cb.dispatch(new ReadyEvent());
            }
        }
    }

    @Override
    public final void onStatus(int type) {
        // no-op
    }

    @Override
    public final void run(OutputStream output, InputStream input) {
        notifyCompletion();
    }
}
