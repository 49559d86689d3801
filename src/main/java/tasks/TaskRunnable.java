/*
 * Runs a Function0 on the calling thread and reports the outcome to a Flutter Result through a
 * main-looper Handler, because Flutter results are answered on the main thread.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;
import app.plugins.InstallException;
import kotlin.jvm.functions.Function0;
import io.flutter.plugin.common.MethodChannel.Result;

/**
 * An update job on ApkInstaller's executor. Its value, or its InstallException's code and
 * message, is answered on the main thread; any other failure answers UPDATE_ERROR.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Function0 task;
    public final Result result;

    public TaskRunnable(int kind, Function0 task, Result result) {
        this.kind = kind;
        this.task = task;
        this.result = result;
    }

    @Override
    public void run() {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            Object value = task.invoke();
            main.post(() -> result.success(value));
        } catch (Throwable error) {
            if (error instanceof InstallException) {
                InstallException failure = (InstallException) error;
                main.post(() -> result.error(failure.code, failure.message, null));
            } else {
                // String.valueOf turns a null message into the text "null".
                main.post(() -> result.error("UPDATE_ERROR", String.valueOf(error.getMessage()), null));
            }
        }
    }
}
