/*
 * Does one of two jobs on a PrinterConnection reached through a QueueHolder, chosen by mode. Mode
 * 0 hands one Operation to the session's onMessage, taking it from the holder's pending list first
 * and otherwise polling the connection's commandQueue. Any other mode loops until interrupted or
 * until the connection state is 0 or 3. In that loop, whenever no job is in flight and at most
 * four commands are queued, it marks a job in flight and dispatches a BufferFreeEvent carrying the
 * counter's value.
 */
package app.labelprinter;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.labelprinter.model.BufferFreeEvent;
import queue.QueueHolder;

// Runnable for processing message queue
public final class QueueWorker implements Runnable {
    public final int mode;
    public final QueueHolder state;
    public QueueWorker(QueueHolder holder, int i) {
        this.mode = i;
        this.state = holder;
    }

    @Override
    public final void run() {
        Operation op = null;
        switch (this.mode) {
            case 0:
                try {
                    ((PrinterConnection) this.state.connection).commandQueue.size();
                    this.state.pending.size();
                    if (this.state.pending.size() > 0) {
                        // The oldest pending entry at index 0 is removed before delivery, so it is
                        // handed out only once.
                        op = (Operation) this.state.pending.get(0);
                        this.state.pending.remove(0);
                        ((BaseSession) this.state.session).onMessage(op);
                        return;
                    }
                    // Waits up to four 2-second polls, about 8 seconds, for an operation, leaving
                    // early when the connection state is 0 or 3.
                    for (int i = 0; i < 4; i++) {
                        if (((PrinterConnection) this.state.connection).state == 0 || ((PrinterConnection) this.state.connection).state == 3) {
                            return;
                        }
                        op = (Operation) ((PrinterConnection) this.state.connection).commandQueue.poll(2L, TimeUnit.SECONDS);
                        if (op != null) {
                            break;
                        }
                    }
                    ((BaseSession) this.state.session).onMessage(op);
                    return;
                } catch (Exception e) {
                    // Any failure is printed and swallowed, and this run ends without a retry.
                    e.printStackTrace();
                    e.getMessage();
                    return;
                }
            default:
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        // While a job is in flight the loop spins with 1 ms sleeps; this class
                        // only ever sets jobInFlight to true, so no further event is sent until it
                        // is cleared.
                        if (((PrinterConnection) this.state.connection).jobInFlight) {
                            if (((PrinterConnection) this.state.connection).state == 0 || ((PrinterConnection) this.state.connection).state == 3) {
                                return;
                            }
                            Thread.sleep(1L);
                        } else if (((PrinterConnection) this.state.connection).state == 0 || ((PrinterConnection) this.state.connection).state == 3) {
                            return;
                        } else {
                            // The size check and the setting of jobInFlight happen while the
                            // connection's lock is held; with at most four queued commands and a
                            // state other than 3, one event is sent.
                            synchronized (((PrinterConnection) this.state.connection).lock) {
                                if (((PrinterConnection) this.state.connection).commandQueue.size() <= 4 && ((PrinterConnection) this.state.connection).state != 3) {
                                    ((PrinterConnection) this.state.connection).commandQueue.size();
                                    final BufferFreeEvent job = new BufferFreeEvent();
                                    job.code = ((PrinterConnection) this.state.connection).counter.get();
                                    ((PrinterConnection) this.state.connection).jobInFlight = true;
                                    ((PrinterConnection) this.state.connection).dispatcher.dispatch(job);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including an interruption during the 1 ms sleep, ends the
                    // loop and sets the connection's dataExecutor to null.
                    e.printStackTrace();
                    ((PrinterConnection) this.state.connection).dataExecutor = null;
                }
                return;
        }
    }
}
