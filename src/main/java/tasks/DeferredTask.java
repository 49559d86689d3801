/*
 * Runnable that, when run, passes its payload to a BondStateMachine under event code 0x40000000.
 */
package tasks;

import app.dzprinter.BondStateMachine;

/** Kind 9: a printer's NFC tag was read; its address is connected to. */
public final class DeferredTask implements Runnable {
    public final int kind;
    public BondStateMachine receiver;
    public Object payload;

    public DeferredTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        // receiver must be set before run, or this throws NullPointerException.
        receiver.handleEvent(0x40000000, payload);
    }
}
