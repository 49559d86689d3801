/*
 * Runs a cancellable print job against a printer bridge and turns printer error names into numeric
 * error events for a view listener. runWith resets the per-job flags and sets taskState to 1.
 * tryRun cancels through the bridge and waits briefly for finished. reportError sets taskState to
 * 4, and notifyCompletion later reads that value to choose between an immediate ready event and a
 * wait on retryCount. Every event goes to listener, and the shared lock wakes threads waiting on
 * the job.
 */
package app.labelprinter;

import app.platform.views.ViewAdapter;
import app.printer.bridge.PrinterJsBridge;
import app.labelprinter.model.PrintErrorEvent;
import app.labelprinter.model.ReadyEvent;
import java.io.InputStream;
import java.io.OutputStream;

public final class AbortableJob
extends AbstractIoTask {
    /**
     * Polled by tryRun to learn that the job ended; runWith clears it, and nothing in this class
     * sets it to true.
     */
    public boolean finished;
    public int timeoutMs = 8;
    /**
     * reportError resets this to 0; while it is 1, notifyCompletion holds back its ready event.
     */
    public int retryCount = 0;
    public final PrinterJsBridge cancelSource;

    public AbortableJob(PrinterJsBridge printerJsBridge) {
        this.cancelSource = printerJsBridge;
    }

    @Override
    public final void onResult(Operation op) {
        throw null;
    }

    /**
     * Marks the job cancelled and cancels through the bridge, then polls finished every 10 ms up
     * to 100 times, about one second. It then wakes every thread waiting on lock whatever
     * happened, and returns true only if finished was seen within that window.
     */
    @Override
    public final boolean tryRun(OutputStream outputStream, InputStream inputStream) {
        int n;
        this.cancelled = true;
        this.cancelSource.cancel();
        this.taskState = 0;
        boolean finishedInTime = false;
        for (n = 0; n < 100; ++n) {
            if (this.finished) {
                finishedInTime = true;
                break;
            }
            try {
                Thread.sleep(10L);
            }
            catch (InterruptedException interruptedException) {}
        }
        this.taskState = 0;
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
        n = LogFlags.LOG_LEVEL;
        this.cancelled = true;
        return finishedInTime;
    }

    /**
     * Starting a job clears finished and cancelled so a previous cancel does not carry into this
     * run; taskState 1 marks it running.
     */
    @Override
    public final void runWith(ViewAdapter viewAdapter, InputStream inputStream, OutputStream outputStream) {
        this.listener = viewAdapter;
        this.finished = false;
        this.taskState = 1;
        this.cancelled = false;
    }

    /**
     * Ends the job through the bridge and returns true without checking any result.
     */
    @Override
    public final boolean tryRunWith(OutputStream outputStream, InputStream inputStream) {
        this.cancelSource.endJob();
        this.taskState = 0;
        return true;
    }

    /**
     * State 4 means reportError ran, so the job moves to state 2, one waiter on lock is woken and
     * a ready event goes out at once. In any other state it first waits up to 3000 polls of 10 ms,
     * about 30 seconds, while retryCount is 1. It then sets state 2 and dispatches the ready event
     * while holding lock.
     */
    @Override
    public final void notifyCompletion() {
        if (this.taskState == 4) {
            this.taskState = 2;
            synchronized (this.lock) {
                this.lock.notify();
            }
            ViewAdapter listener = this.listener;
            if (listener != null) {
                listener.dispatch(new ReadyEvent());
            }
        } else {
            int n;
            n = 0;
            while (this.retryCount == 1 && ++n <= 3000) {
                try {
                    Thread.sleep(10L);
                }
                catch (Exception exception) {}
            }
            this.taskState = 2;
            synchronized (this.lock) {
                ViewAdapter listener = this.listener;
                if (listener != null) {
                    listener.dispatch(new ReadyEvent());
                }
            }
        }
    }

    /* Maps the printer's error name to an error code and reports it to the listener. */
    public final void reportError(Object object) {
        int n;
        // Zeroing retryCount ends any wait in notifyCompletion. State 4 is set even with no
        // listener, so notifyCompletion still takes its error branch.
        this.retryCount = 0;
        this.taskState = 4;
        if (this.listener == null) {
            return;
        }
        String string = object.toString();
        // The name first becomes an index, and the index then picks the code sent. Unknown names
        // give -1 and so the default code 65280; "Other" gives 16, which has no case of its own
        // and also ends at 65280.
        switch (string) {
            default: {
                n = -1;
                break;
            }
            case "VolTooLow": {
                n = 0;
                break;
            }
            case "VolTooHigh": {
                n = 1;
                break;
            }
            case "TphTooHot": {
                n = 2;
                break;
            }
            case "TphTooCold": {
                n = 3;
                break;
            }
            case "TphNotFound": {
                n = 4;
                break;
            }
            case "TphOpened": {
                n = 5;
                break;
            }
            case "CoverOpened": {
                n = 6;
                break;
            }
            case "No_Paper": {
                n = 7;
                break;
            }
            case "No_Ribbon": {
                n = 8;
                break;
            }
            case "Unmatched_Ribbon": {
                n = 9;
                break;
            }
            case "Usedup_Ribbon": {
                n = 10;
                break;
            }
            case "Usedup_Ribbon2": {
                n = 11;
                break;
            }
            case "Cancelled": {
                n = 12;
                break;
            }
            case "Timeout": {
                n = 13;
                break;
            }
            case "Other": {
                n = 16;
                break;
            }
            case "IsRotating": {
                n = 15;
                break;
            }
            case "IsPrinting": {
                n = 14;
            }
        }
        // Example: "No_Paper" gives index 7 and sends 514; both ribbon-used-up names share 3842.
        switch (n) {
            default: {
                this.sendError(65280);
                break;
            }
            case 0: {
                this.sendError(770);
                break;
            }
            case 1: {
                this.sendError(1026);
                break;
            }
            case 2: {
                this.sendError(1794);
                break;
            }
            case 3: {
                this.sendError(2818);
                break;
            }
            case 4: {
                this.sendError(2562);
                break;
            }
            case 5: {
                this.sendError(3074);
                break;
            }
            case 6: {
                this.sendError(256);
                break;
            }
            case 7: {
                this.sendError(514);
                break;
            }
            case 8: {
                this.sendError(3330);
                break;
            }
            case 9: {
                this.sendError(3584);
                break;
            }
            case 10: 
            case 11: {
                this.sendError(3842);
                break;
            }
            // A cancel is reported at most once: if tryRun or an earlier error already marked the
            // job cancelled, no event is sent.
            case 12: {
                if (!this.cancelled) {
                    this.sendError(1280);
                }
                this.cancelled = true;
                break;
            }
            case 13: {
                this.sendError(5632);
                break;
            }
            case 14: {
                this.sendError(2307);
                break;
            }
            case 15: {
                this.sendError(2305);
            }
        }
        // Every handled error leaves the job cancelled, so a later "Cancelled" report stays silent
        // until runWith clears the flag.
        this.cancelled = true;
    }

    /**
     * Sends the code as a PrintErrorEvent message. Does nothing when there is no listener.
     */
    public final void sendError(int n) {
        ViewAdapter listener = this.listener;
        if (listener != null) {
            PrintErrorEvent printErrorEvent = new PrintErrorEvent();
            printErrorEvent.code = n;
            listener.dispatch(printErrorEvent);
        }
    }
}
