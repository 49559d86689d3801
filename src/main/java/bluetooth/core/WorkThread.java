/*
 * Runnable for a dedicated worker thread. run prepares a Looper, installs a Handler backed by
 * MessageHandler mode 1, and signals anyone waiting on lock. It then builds the BondStateMachine's
 * two state machines and Bluetooth receiver, and loops until the looper stops, then calls onQuit.
 * The send and post methods read the handler under lock and do nothing, or return false, before
 * run has set it or after quit has cleared it.
 */
package bluetooth.core;

import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.dzprinter.BluetoothStateReceiver;
import app.dzprinter.BondFsmAdapter;
import app.dzprinter.BondStateMachine;
import app.dzprinter.PrinterMainFsm;
import app.ui.ViewRunnable;
import util.ApiCompat;
import app.command.CommandResult;

public abstract class WorkThread implements Runnable {
    public static final Logger LOG = Logger.of("DzWorkThread");
    public Handler handler = null;
    /**
     * Guards handler and also serves as the readiness signal whose resultCode run updates.
     */
    public final CommandResult lock = new CommandResult(2, false);

    public final void postDelayed(Runnable runnable, long j) {
        synchronized (this.lock) {
            Handler handler = this.handler;
            if (handler == null) {
                return;
            }
            handler.postDelayed(runnable, j);
        }
    }

    public final boolean sendMessage(int i, Object obj) {
        synchronized (this.lock) {
            Handler handler = this.handler;
            if (handler == null) {
                return false;
            }
            // The nested lock in sendMessageSafe is the same monitor, so re-entering it does not
            // block.
            return sendMessageSafe(handler.obtainMessage(i, obj));
        }
    }

    public final boolean sendEmptyMessage(int i) {
        synchronized (this.lock) {
            Handler handler = this.handler;
            if (handler == null) {
                return false;
            }
            return sendMessageSafe(handler.obtainMessage(i));
        }
    }

    public final boolean sendMessageSafe(Message message) {
        if (message == null) {
            return false;
        }
        synchronized (this.lock) {
            Handler handler = this.handler;
            if (handler == null) {
                return false;
            }
            return handler.sendMessage(message);
        }
    }

    public void quit() {
        synchronized (this.lock) {
            Handler handler = this.handler;
            if (handler != null) {
                Looper looper = handler.getLooper();
                Handler handler2 = this.handler;
                // The ViewRunnable carrying the looper is posted through the handler, so it runs
                // on the worker thread after the messages already queued.
                ViewRunnable viewRunnable = new ViewRunnable(7);
                viewRunnable.target = looper;
                handler2.post(viewRunnable);
                // Cleared inside the lock, so sends made after quit return false instead of
                // queuing.
                this.handler = null;
            }
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The Looper must exist on this thread before a Handler can be created here.
        Looper.prepare();
        Logger logger = LOG;
        logger.debug("WorkThread.init()");
        MessageHandler messageHandler = new MessageHandler(1);
        messageHandler.owner = this;
        this.handler = new Handler(messageHandler);
        CommandResult commandResult = this.lock;
        synchronized (commandResult) {
            int i = commandResult.resultCode;
            // The first signal sets resultCode to 1 and wakes threads waiting on the lock. A
            // positive value is incremented instead, without notifying.
            if (i > 0) {
                commandResult.resultCode = i + 1;
            } else {
                commandResult.resultCode = 1;
                commandResult.notifyAll();
            }
        }
        // run works only when the subclass is a BondStateMachine.
        BondStateMachine bondStateMachine = (BondStateMachine) this;
        logger.debug("WorkThread.init2()");
        bondStateMachine.machine = new PrinterMainFsm(bondStateMachine);
        bondStateMachine.bondAdapter = new BondFsmAdapter(bondStateMachine);
        // Both machines are set to state 16777216 before the loop starts, so no message sees them
        // unset.
        bondStateMachine.machine.setState(16777216);
        bondStateMachine.bondAdapter.setState(16777216);
        BluetoothStateReceiver bluetoothStateReceiver = new BluetoothStateReceiver(bondStateMachine, 1);
        bondStateMachine.stateReceiver = bluetoothStateReceiver;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        intentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        intentFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        ApiCompat.registerExportedReceiver(bondStateMachine.context, bluetoothStateReceiver, intentFilter);
        // Blocks until the looper stops; onQuit then runs on this same thread.
        Looper.loop();
        onQuit();
    }

    public abstract void onQuit();
}
