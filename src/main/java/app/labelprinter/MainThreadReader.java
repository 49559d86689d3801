/*
 * Gives the print pipeline only a handler step. createHandler returns an AbortableJob that wraps a
 * PrinterJsBridge, while the printer and status-reader factories return null. The constructor
 * stores the engine, builds a ViewAdapter bound to this object, and prepares a Looper on the
 * calling thread if none exists. It creates the bridge and job in a finally block, so the final
 * job field is set even when preparing the Looper throws. handler posts to the main looper.
 */
package app.labelprinter;

import android.os.Handler;
import android.os.Looper;

import app.pipe.PipeHandler;
import app.pipe.PipeOutput;
import app.pipe.PipeStep;
import app.platform.views.ViewAdapter;
import app.printer.bridge.PrinterJsBridge;
import app.dzprinter.ConnectionState;
import printer.PrinterEngine;

import java.util.Objects;

public final class MainThreadReader extends PrintEngineFactory {
    public final ViewAdapter listener;
    public final AbortableJob job;
    public PrinterEngine radioGroup;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public PrinterJsBridge bridge;
    public String otpMode = "";
    public ConnectionState connectionState;

    public MainThreadReader(PrinterEngine printerEngine) {
        this.radioGroup = printerEngine;
        Objects.toString(printerEngine);
        this.listener = new ViewAdapter(16, this);
        try {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.bridge = new PrinterJsBridge(this.listener);
            this.job = new AbortableJob(this.bridge);
        }
    }

    @Override
    public final PipeHandler createPrinter() {
        return null;
    }

    @Override
    public final PipeOutput createStatusReader() {
        return null;
    }

    @Override
    public final PipeStep createHandler() {
        return this.job;
    }
}
