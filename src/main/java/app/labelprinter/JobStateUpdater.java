/*
 * Rewrites a PrintErrorEvent in place and passes it to the listener of the PrinterConnection held
 * as the adapter's target. The code is shifted right by 8 bits, a result of 0xFF becomes -1, and
 * subCode is set to 1 for kind 0 or to 2 for any other kind.
 */
package app.labelprinter;

import app.platform.views.ViewAdapter;
import app.labelprinter.model.PrintErrorEvent;

// Turns an event's code into its status byte and hands it to the connection's listener
public final class JobStateUpdater implements Runnable {
    public final PrintErrorEvent job;
    public final ViewAdapter holder;
    public final int kind;

    public JobStateUpdater(ViewAdapter adapter, PrintErrorEvent job, int i) {
        this.kind = i;
        this.holder = adapter;
        this.job = job;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                PrintErrorEvent job = this.job;
                // 0x1600 becomes 0x16 and 0xFF00 becomes 0xFF, which is then mapped to -1; because
                // the event itself is changed, running this twice shifts the code again.
                job.code >>= 8;
                if (job.code == 0xFF) {
                    job.code = -1;
                }
                job.subCode = 1;
                ((PrinterConnection) this.holder.target).listener.dispatch(job);
                return;
            default:
                PrintErrorEvent job2 = this.job;
                job2.code >>= 8;
                if (job2.code == 0xFF) {
                    job2.code = -1;
                }
                job2.subCode = 2;
                ((PrinterConnection) this.holder.target).listener.dispatch(job2);
        }
    }
}
