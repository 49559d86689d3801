package app.pipe;

import java.io.InputStream;
import java.io.OutputStream;

import app.platform.views.ViewAdapter;
import app.labelprinter.Operation;

/**
 * Step over a stream pair; runWith alone takes the input stream before the output stream.
 */
public interface PipeStep {
    boolean tryRunWith(OutputStream out, InputStream in);
    void runWith(ViewAdapter adapter, InputStream in, OutputStream out);
    boolean tryRun(OutputStream out, InputStream in);
    void onStatus(int status);
    void onResult(Operation operation);

    void run(OutputStream out, InputStream in);

    /** Sets the job (copies) for sessions that take one; others ignore it. */
    default void setSessionMode(int mode) {
    }

}
