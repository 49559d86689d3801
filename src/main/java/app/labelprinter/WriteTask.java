/*
 * Queued by BluetoothPrinter.tryRun to perform one write and report back through the shared flag
 * and latch. A failed handshake sets the flag false. Otherwise it sets state 1 while tryRunWith
 * transmits, clears the seen tags and the queue, returns to state 0 and sets the flag true. The
 * latch is counted down on both paths, which releases a thread waiting in tryRun.
 */
package app.labelprinter;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.io.InputStream;
import java.io.OutputStream;

public final class WriteTask
extends AbstractRunnableTask {
    public final BluetoothPrinter printer;
    public final OutputStream output;
    public final InputStream input;
    public final AtomicBoolean done;
    public final CountDownLatch latch;

    public WriteTask(BluetoothPrinter bluetoothPrinter, OutputStream outputStream, InputStream inputStream, AtomicBoolean atomicBoolean, CountDownLatch countDownLatch) {
        this.printer = bluetoothPrinter;
        this.output = outputStream;
        this.input = inputStream;
        this.done = atomicBoolean;
        this.latch = countDownLatch;
    }

    @Override
    public final void run() {
        if (this.printer.sendInit()) {
            this.printer.state.set(1);
            this.printer.getClass();
            // The result of tryRunWith is not kept; done records only that the handshake
            // succeeded.
            this.printer.tryRunWith(this.output, this.input);
            StateHolder.getInstance().active = true;
            this.printer.seenTags.clear();
            ReadSession readSession = this.printer;
            readSession.getClass();
            readSession.commandQueue.clear();
            this.printer.state.set(0);
            this.done.set(true);
        } else {
            this.done.set(false);
        }
        this.latch.countDown();
    }
}
