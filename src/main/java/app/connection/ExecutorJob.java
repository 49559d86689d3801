/*
 * One runnable type covers several SDK jobs, chosen by kind in run. owner and job hold different
 * types for each kind and are cast there, so a caller must pair each kind with matching objects:
 * ConnectionState and CommandResult for 0, a ViewAdapter and PluginUtils for 11, and a BaseSession
 * in job for every other kind.
 */
package app.connection;

import app.command.CommandResult;
import app.permissions.PluginUtils;
import app.platform.views.ViewAdapter;
import app.dzprinter.BluetoothStateReceiver;
import app.dzprinter.LeScanListener;
import app.dzprinter.OperationStatus;
import app.labelprinter.BaseSession;

/**
 * A job for an SDK executor: kind 0 prints on the connected printer, kind 10 starts a session,
 * kind 11 hands a result event to a job's dispatcher, kinds 7 and 8 report a printer found by a
 * BLE scan or by discovery.
 */
public final class ExecutorJob implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object job;
    /** Kinds 7 and 8: the scan listener or receiver that found a printer, and its address. */
    public Object source;
    public Object value;

    public ExecutorJob(int kind, Object owner, Object job) {
        this.kind = kind;
        this.owner = owner;
        this.job = job;
    }

    public ExecutorJob(int kind) {
        this(kind, null, null);
    }

    public ExecutorJob(ViewAdapter listener, Object result, int kind, boolean unused) {
        this(kind, listener, result);
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                ConnectionState state = (ConnectionState) owner;
                // Kind 0 with no printer connected does nothing, and the job is dropped without a
                // report.
                if (state.printer != null) {
                    state.printer.print((CommandResult) job);
                }
                return;
            // Kinds 7 and 8 need source and value set after construction; the address that was
            // found goes out as a Success notification through the finder's owner.
            case 7:
                ((LeScanListener) source).owner.notifyListeners(OperationStatus.Success, value);
                return;
            case 8:
                ((BluetoothStateReceiver) source).owner.notifyListeners(OperationStatus.Success, value);
                return;
            case 11:
                ((ViewAdapter) owner).dispatch((PluginUtils) job);
                return;
            // Any kind not listed here, 10 included, starts the session held in job.
            default:
                ((BaseSession) job).startSession();
                return;
        }
    }
}
