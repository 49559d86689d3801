/*
 * Drives a printer connection through a table of integer-coded states, from connecting and setup,
 * through command-protocol detection and init, into a connected idle loop that pulls queued jobs
 * and runs them. handleEvent switches first on type, whose values are the same codes passed to
 * setState and transition, and then on value, the event within that state. All the state it uses
 * lives on the shared BondStateMachine held in printer, on its machine (timers, counter, handler)
 * and on static classes such as PrinterCommand and CoreApplication. Bitmap jobs are rendered into
 * a chain of OutputChunk objects and sent one chunk at a time, using printer.offset as a send
 * credit that must cover each chunk's position before it goes out. dispatch cancels work and
 * forwards some events to bondAdapter before handing every event to the base machine.
 */
package app.dzprinter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import app.labelprint.PlatformHandler;
import bluetooth.BluetoothUtils;
import bluetooth.StateSnapshot;
import bluetooth.core.ByteStrings;
import bluetooth.core.CoreApplication;
import bluetooth.core.StateMachine;
import bluetooth.core.Visibility;

import java.util.ArrayList;

/**
 * Has no fields besides printer, so two instances built over the same BondStateMachine would read
 * and write exactly the same state, including the static PrinterCommand settings.
 */
public final class PrinterMainFsm extends StateMachine {

    /**
     * Target of every read and write in handleEvent and dispatch; it is final and is set once in
     * the constructor.
     */
    public final BondStateMachine printer;

    public PrinterMainFsm(BondStateMachine printer) {
        // The string given to the base StateMachine is this machine's name; nothing else is set up
        // here.
        super("DzPrinter.MainFsm");
        this.printer = printer;
    }

    /**
     * Returns a small integer code (0 to 4) chosen per case; any state or event code with no case
     * falls through to a default that returns 0.
     */
    @Override
    public final int handleEvent(Object arg, int type, int value, int count) {
        BondStateMachine printer = this.printer;
        switch (type) {
            // While disconnected, queued work is rejected rather than kept: results are reported
            // back, transfers are marked Failed, and jobs finish as Failed.
            case 16777216: {
                // Disconnected
                switch (value) {
                    case 4:
                    case 16:
                        if (arg instanceof IntResult) {
                            // The second argument is 1 only when value is 16 and count is
                            // non-zero: for example value 16 with count 5 gives 1, value 4 with
                            // count 5 gives 0, and value 16 with count 0 gives 0.
                            printer.onIntResult((IntResult) arg, value == 16 && count != 0 ? 1 : 0);
                            return 3;
                        }
                        return 4;
                    // Only a BundleResult argument can be reported as a failed transfer, because
                    // its value is what notifyTransfer names; any other argument is dropped, and
                    // the case still returns 4.
                    case 256: {
                        PrinterAddress address = printer.printerAddress;
                        if (address != null && arg instanceof BundleResult) {
                            printer.notifyTransfer(address, ((BundleResult) arg).value, TransferState.Failed, PrinterStatus.Other);
                        }
                        return 4;
                    }
                    // finishJob is skipped when no address is known, for example after the entry
                    // teardown below has nulled printerAddress.
                    case 1024: {
                        PrinterAddress address = printer.printerAddress;
                        if (address != null) {
                            printer.finishJob(address, OperationStatus.Failed);
                        }
                        return 4;
                    }
                    case 2048:
                        return 4;
                    case 2130706676:
                        // Drains the pending buffer with a limit of 65535 and the flag true; the
                        // 10 ms alt timer armed during entry leads here.
                        printer.drainBuffer(65535, true);
                        return 1;
                    // Teardown on entry removes the app-state listener under the cache monitor,
                    // the same monitor the Connected state holds when it adds the listener, so
                    // adding and removing never interleave.
                    case 2130706673: {
                        PlatformHandler cache = CoreApplication.cache;
                        AppStateListener listener = printer.appStateListener;
                        synchronized (cache) {
                            if (listener != null) {
                                ((ArrayList) cache.target).remove(listener);
                            }
                        }
                        // The connection state is published before the address is cleared, and
                        // retryCount goes back to 0 so the next connect attempt starts its count
                        // afresh.
                        printer.setConnectionState(ConnectionState.Disconnected);
                        printer.printerAddress = null;
                        printer.retryCount = 0;
                        // The 10 ms alt timer leads back into the drain case above, so anything
                        // queued while disconnecting is flushed soon after entry.
                        printer.machine.sendDelayedAlt(10L);
                        return 0;
                    }
                    case 2130706674:
                        printer.machine.cancelAlt();
                        return 0;
                    default:
                        return 0;
                }
            }
            case 33554432:
                // Both this state and the next hand their events to helpers on BondStateMachine
                // and return whatever the helper returns.
                return printer.handleConnect(value, count, arg);
            case 268435456:
                return printer.handleSetup(value, count, arg);
            // Setup after connecting: it asks for the device name, waits up to 65 s for the
            // answer, and picks the next stage from linkType.
            case 268500992: {
                switch (value) {
                    case 5242880:
                        // A non-zero count means the name arrived: a fresh StateSnapshot is filled
                        // from the shown name, and its count later picks the command protocol, the
                        // sendInit argument and the renderer mode. A zero count goes back to
                        // 33554432.
                        if (count != 0) {
                            StateSnapshot snapshot = printer.snapshot = new StateSnapshot();
                            BluetoothUtils.classifyDeviceName(printer.printerAddress.shownName, snapshot);
                            // linkType 2 goes to 269484032 (handleConfigure); any other value goes
                            // to 268566528 (handleDataReady).
                            if (printer.linkType == 2) {
                                printer.machine.setState(269484032);
                                return 1;
                            }
                            printer.machine.setState(268566528);
                            return 1;
                        }
                        printer.machine.setState(33554432);
                        return 1;
                    case 2130706673:
                        // With linkType 2 the name query is skipped; bondAdapter is moved through
                        // two transitions instead, the first one reporting Cancelled.
                        if (printer.linkType == 2) {
                            printer.bondAdapter.transition(16777216, 0, OperationStatus.Cancelled);
                            printer.bondAdapter.transition(33554432, 33554432, null);
                        } else {
                            String name = printer.printerAddress.shownName;
                            // A query is posted only when the shown name is non-empty and canQuery
                            // agrees; otherwise the state just waits for the 65 s timer.
                            if (!TextUtils.isEmpty(name) && printer.canQuery()) {
                                printer.postRequest(65536, new NameRequest(name));
                            }
                        }
                        printer.machine.sendDelayedDefault(65000L);
                        return 0;
                    case 2130706674:
                        printer.machine.cancelDefault();
                        // On leaving, the 65 s timer is cancelled, and if needsReset reports true
                        // bondAdapter is also sent to state 16777216.
                        if (printer.needsReset()) {
                            printer.bondAdapter.setState(16777216);
                            return 0;
                        }
                        return 0;
                    case 2130706675:
                        // When the 65 s timer fires, the machine falls back to 33554432.
                        printer.machine.setState(33554432);
                        return 1;
                    default:
                        return 0;
                }
            }
            case 268566528:
                return printer.handleDataReady(value, arg);
            case 269484032:
                return printer.handleConfigure(value, arg);
            case 270532608: {
                // Detect the command protocol
                switch (value) {
                    case 536870912:
                        // Only a reply code of -128 moves on to init; any other reply leaves the
                        // state waiting until the 6 s default timer sends it to Disconnected.
                        if (printer.lastReply.code == -128) {
                            printer.machine.setState(272629760);
                            return 1;
                        }
                        return 0;
                    case 2130706673:
                        // On entry two timers start, a 6 s overall limit and a 10 ms alt timer
                        // that makes the protocol choice below, and the send credit in offset is
                        // reset to 0.
                        printer.machine.sendDelayedDefault(6000L);
                        printer.machine.sendDelayedAlt(10L);
                        printer.offset = 0;
                        return 0;
                    case 2130706674:
                        printer.machine.cancelDefault();
                        printer.machine.cancelAlt();
                        return 0;
                    case 2130706675:
                        printer.machine.setState(16777216);
                        return 1;
                    case 2130706676:
                        // The choice writes static PrinterCommand fields that later states read:
                        // commandHead 31 selects the second init stage, RLE rendering and the
                        // sendInit argument 255. A snapshot count of 16 selects the 31/31 enabled
                        // framing and goes to handleRetry.
                        if (printer.snapshot.count == 16) {
                            PrinterCommand.commandHead = 31;
                            PrinterCommand.commandTail = 31;
                            PrinterCommand.commandEnabled = true;
                            printer.machine.setState(271581184);
                            return 1;
                        }
                        // In legacy mode the framing becomes -86/-69 with commands disabled, and a
                        // one-byte probe is sent; the state then waits for the -128 reply handled
                        // above.
                        if (BondStateMachine.legacyFlag) {
                            PrinterCommand.commandHead = -86;
                            PrinterCommand.commandTail = -69;
                            PrinterCommand.commandEnabled = false;
                            OutputChunk buffer = new OutputChunk(0, (byte) 0);
                            // If the probe byte cannot be written into the chunk, or consume fails
                            // to send it, the machine goes to Disconnected at once instead of
                            // waiting for the timer.
                            if (!buffer.accepts((byte) -128) || !printer.consume(buffer)) {
                                printer.machine.setState(16777216);
                            }
                            return 1;
                        }
                        // Otherwise the 31/31 framing is used with commands disabled, and no probe
                        // is sent before init.
                        PrinterCommand.commandHead = 31;
                        PrinterCommand.commandTail = 31;
                        PrinterCommand.commandEnabled = false;
                        printer.machine.setState(272629760);
                        return 1;
                    default:
                        return 0;
                }
            }
            case 271581184:
                return printer.handleRetry(value);
            // First init stage: it snapshots the settings, sends sendInit(1) on the alt timer, and
            // on the reply either starts printing or, for head 31, moves to a second init stage.
            case 272629760: {
                switch (value) {
                    case 268435456:
                        // commandHead is the static value chosen during protocol detection; only
                        // head 31 needs the second stage.
                        if (PrinterCommand.commandHead == 31) {
                            printer.machine.setState(273678336);
                            return 1;
                        }
                        printer.clearState();
                        printer.startPrint();
                        return 1;
                    case 2130706673:
                        // Commands are disabled again here, so a session that went through
                        // handleRetry still starts init with commandEnabled false.
                        PrinterCommand.commandEnabled = false;
                        // The settings are cloned under printer.lock, the same monitor the idle
                        // loop and 539033600 use, so the copy never mixes old and new fields.
                        synchronized (printer.lock) {
                            printer.settingsCopy = printer.params.clone();
                        }
                        printer.machine.sendDelayedDefault(6000L);
                        printer.machine.sendDelayedAlt(10L);
                        return 0;
                    case 2130706674:
                        printer.machine.cancelDefault();
                        printer.machine.cancelAlt();
                        return 0;
                    case 2130706675:
                        printer.machine.setState(16777216);
                        return 1;
                    case 2130706676:
                        // A failed send goes to Disconnected at once rather than waiting for the 6
                        // s timer.
                        if (!printer.sendInit(1)) {
                            printer.machine.setState(16777216);
                        }
                        return 1;
                    default:
                        return 0;
                }
            }
            // Second init stage, used only with head 31: sendInit(2). Its failure and its 6 s
            // timeout go to the idle loop, not to Disconnected as in the first stage.
            case 273678336: {
                switch (value) {
                    case 268435456:
                        printer.clearState();
                        printer.startPrint();
                        return 1;
                    case 2130706673:
                        printer.machine.sendDelayedDefault(6000L);
                        printer.machine.sendDelayedAlt(10L);
                        return 0;
                    case 2130706674:
                        printer.machine.cancelDefault();
                        printer.machine.cancelAlt();
                        return 0;
                    case 2130706675:
                        // On timeout, clearState runs before moving to idle, just as it does
                        // before startPrint on a normal reply.
                        printer.clearState();
                        printer.machine.setState(536936448);
                        return 1;
                    case 2130706676:
                        if (!printer.sendInit(2)) {
                            printer.machine.setState(536936448);
                            return 1;
                        }
                        return 1;
                    default:
                        return 0;
                }
            }
            // Connected state: link-level events end the session here, and events whose bits all
            // fall within 0xFF00 get return code 2.
            case 536870912: {
                // Connected
                switch (value) {
                    case 4:
                        return 1;
                    case 8:
                    // Events 8 and 3145728 both go to Disconnected with return 1; event 16 below
                    // does the same with return 2.
                    case 3145728:
                        printer.machine.setState(16777216);
                        return 1;
                    case 16:
                        printer.machine.setState(16777216);
                        return 2;
                    case 9437184:
                        // Only a result that isMatchingResult accepts sends the machine back to
                        // 33554432; other results are ignored with return 0.
                        if (printer.isMatchingResult(arg)) {
                            printer.machine.setState(33554432);
                            return 1;
                        }
                        return 0;
                    case 2130706673:
                        printer.setConnectionState(ConnectionState.Connected);
                        printer.retryCount = 0;
                        // Receivers and the listener are registered only when bluetoothLe is set;
                        // the contains check stops repeated entries from adding the same listener
                        // twice.
                        if (BondStateMachine.bluetoothLe) {
                            AppStateListener listener = printer.appStateListener;
                            CoreApplication.registerReceivers();
                            PlatformHandler cache = CoreApplication.cache;
                            synchronized (cache) {
                                if (listener != null && !((ArrayList) cache.target).contains(listener)) {
                                    ((ArrayList) cache.target).add(listener);
                                }
                            }
                            return 0;
                        }
                        return 0;
                    case 2130706674:
                        // Leaving calls resetSession, which the background-suspended state also
                        // calls on its entry.
                        printer.resetSession();
                        return 0;
                    default:
                        // True when value has no bits outside 0xFF00: 512 & 0xFF00 is 512, so it
                        // matches, while 4 & 0xFF00 is 0, so it does not. A value of 0 also
                        // matches.
                        if ((value & 0xFF00) == value) {
                            return 2;
                        }
                        return 0;
                }
            }
            // Idle loop: it polls every second, drains queued work, suspends when the app leaves
            // the foreground, and sends job and result events on to 537919744.
            case 536936448: {
                // Idle loop
                switch (value) {
                    case 4:
                        if (arg instanceof IntResult) {
                            IntResult result = (IntResult) arg;
                            PrinterAddress currentAddress;
                            // printerAddress is read under printer.lock, so the comparison below
                            // uses one consistent value even if another thread replaces it.
                            synchronized (printer.lock) {
                                currentAddress = printer.printerAddress;
                            }
                            if (currentAddress != null) {
                                // A result for the current printer goes on to 537919744, passing 4
                                // as the transition's second argument, which is the value compared
                                // with 4 there. A result for any other address drops to
                                // Disconnected.
                                if (currentAddress.equals((PrinterAddress) result.value)) {
                                    printer.machine.transition(537919744, value, null);
                                    return 3;
                                }
                                printer.machine.setState(16777216);
                                return 2;
                            }
                        }
                        return 4;
                    case 2130706676:
                        // The alt timer re-arms itself every 1000 ms; if the drain handled
                        // anything the tick ends there, otherwise it falls through to the
                        // visibility check below.
                        printer.machine.sendDelayedAlt(1000L);
                        if (printer.drainBuffer(65535, true) > 0) {
                            return 1;
                        }
                        // falls through
                    case 805306368:
                        // Suspension needs both bluetoothLe and an app that is not Visible; either
                        // way the case returns 1.
                        if (BondStateMachine.bluetoothLe && CoreApplication.visibility != Visibility.Visible) {
                            printer.machine.setState(537001984);
                            return 1;
                        }
                        return 1;
                    case 2130706673:
                        printer.setConnectionState(ConnectionState.Connected);
                        // Entry publishes Connected and starts the 10 ms alt timer, so the first
                        // drain runs almost at once.
                        printer.machine.sendDelayedAlt(10L);
                        return 0;
                    case 2130706674:
                        printer.machine.cancelAlt();
                        return 0;
                    default:
                        // A job-kind value such as 256, 512, 1024 or 2048 is passed on as the
                        // transition's second argument, which the entry of 537919744 stores in
                        // machine.counter.
                        if ((value & 0xFF00) == value) {
                            printer.machine.transition(537919744, value, null);
                            return 2;
                        }
                        return 0;
                }
            }
            // Entered when the app goes to the background. It drops to Disconnected once the app
            // is Visible again, on events 4 or 16, or on any value whose bits all lie within
            // 0xFF00, clearing the interrupted flag where the code sets it.
            case 537001984: {
                // Suspended while the app is in the background
                switch (value) {
                    case 4:
                    case 16:
                        printer.machine.setState(16777216);
                        return 2;
                    case 9437184:
                        // Event 9437184 is absorbed here with return 1 instead of ending the
                        // session.
                        return 1;
                    case 805306368:
                        if (CoreApplication.visibility == Visibility.Visible) {
                            printer.machine.setState(16777216);
                            printer.setInterrupted(false);
                            return 1;
                        }
                        return 1;
                    case 2130706673:
                        // Entry resets the session and publishes Disconnected while the machine
                        // itself stays in this state.
                        printer.resetSession();
                        printer.setConnectionState(ConnectionState.Disconnected);
                        return 0;
                    default:
                        if ((value & 0xFF00) == value) {
                            printer.machine.setState(16777216);
                            printer.setInterrupted(false);
                            return 2;
                        }
                        return 0;
                }
            }
            // Readiness check before a job: entry keeps count in machine.counter and, on the later
            // 268435456 event, the counter picks between marking the connection Connected2 and
            // draining queued jobs.
            case 537919744: {
                switch (value) {
                    case 268435456:
                        // A counter of 4 comes from the idle loop's matching IntResult path; it
                        // sets Connected2 and returns to idle without draining. Any other counter
                        // drains with flag false and moves to job picking if anything was drained.
                        if (printer.machine.counter == 4) {
                            printer.setConnectionState(ConnectionState.Connected2);
                        } else if (printer.drainBuffer(65535, false) > 0) {
                            printer.machine.setState(537920000);
                            return 1;
                        }
                        printer.machine.setState(536936448);
                        return 1;
                    case 2130706673:
                        printer.machine.counter = count;
                        // If the printer is not ready, the machine goes straight to 33554432
                        // without starting the 6 s timer.
                        if (!printer.isReadyToPrint()) {
                            printer.machine.setState(33554432);
                            return 0;
                        }
                        printer.machine.sendDelayedDefault(6000L);
                        return 0;
                    case 2130706674:
                        printer.machine.cancelDefault();
                        return 0;
                    case 2130706675:
                        // If the 6 s timer fires before 268435456 arrives, the machine also goes
                        // to 33554432.
                        printer.machine.setState(33554432);
                        return 1;
                    default:
                        if ((value & 0xFF00) == value) {
                            return 2;
                        }
                        return 0;
                }
            }
            // The drained job comes back as a value event, and each job kind enters its own state,
            // carrying count and arg. The 100 ms timer returns to idle if no job event arrives.
            case 537920000: {
                // Pick the next queued job
                switch (value) {
                    case 256:
                        printer.machine.transition(537985280, count, arg);
                        return 1;
                    case 512:
                        printer.machine.transition(539033600, count, arg);
                        return 1;
                    case 1024:
                        printer.machine.transition(539099136, count, arg);
                        return 1;
                    case 2048:
                        printer.machine.transition(538120448, count, arg);
                        return 1;
                    case 2130706673:
                        printer.machine.sendDelayedDefault(100L);
                        return 0;
                    case 2130706674:
                        printer.machine.cancelDefault();
                        return 0;
                    case 2130706675:
                        printer.machine.setState(536936448);
                        return 1;
                    default:
                        return 0;
                }
            }
            // Print job wrapper: its entry starts the print, and it cancels on event 2 with bit
            // 0x100 in count or on 8 or 3145728.
            case 537985024: {
                // Print job
                switch (value) {
                    case 2:
                        if ((count & 0x100) != 0) {
                            printer.finish(PrinterStatus.Cancelled, value);
                            return 1;
                        }
                        return 0;
                    case 8:
                    case 3145728:
                        printer.finish(PrinterStatus.Cancelled, value);
                        return 1;
                    case 9437184:
                        if (printer.isMatchingResult(arg)) {
                            // Unlike the 8 and 3145728 cases, a matching result finishes with
                            // Other rather than Cancelled; a non-matching one is still absorbed
                            // with return 1.
                            printer.finish(PrinterStatus.Other, value);
                            return 1;
                        }
                        return 1;
                    case 2130706673:
                        printer.setConnectionState(ConnectionState.Printing);
                        printer.beginPrint();
                        // these firmware versions and models end the job right away
                        if (!printer.params.deviceVersion.equals("2.4") && !printer.params.deviceVersion.equals("2.5")
                                && !ByteStrings.toUpperSafe(printer.params.deviceName).startsWith("MP58L-")
                                && printer.params.deviceName.indexOf("-2018") <= 0) {
                            return 0;
                        }
                        printer.finish(PrinterStatus.Cancelled, 8);
                        return 0;
                    case 2130706674:
                        // Leaving aborts without the flag and drops the rendered data, the current
                        // chunk and the copy count, so a later job starts from nothing.
                        printer.abort(false);
                        printer.result = null;
                        printer.channel = null;
                        printer.currentChunk = null;
                        printer.copies = 0;
                        return 0;
                    default:
                        return 0;
                }
            }
            // Renders the job's bitmap into output chunks on entry, then waits for status with 5 s
            // timers before sending.
            case 537985280: {
                // Render the bitmap
                switch (value) {
                    case 268435456: {
                        byte pending = printer.pendingByte;
                        // Pending bytes other than 30, 33 and 39 go through checkStatus, and a
                        // false result moves on to the send-wait state. For those three the job
                        // finishes with Other unless the printer is ready, in which case the
                        // timers are re-armed.
                        if (pending != 30 && pending != 33 && pending != 39) {
                            if (!printer.checkStatus(pending)) {
                                printer.machine.setState(537989632);
                                return 1;
                            }
                            return 1;
                        }
                        if (!printer.isReadyToPrint()) {
                            printer.finish(PrinterStatus.Other, 0);
                            return 1;
                        }
                        printer.machine.sendDelayedDefault(5000L);
                        Handler handler = printer.machine.handler;
                        // The alt timer is armed only when no message for it is already queued, so
                        // repeated status events do not keep pushing back a pending check.
                        if (handler == null || !handler.hasMessages(2130706676)) {
                            printer.machine.sendDelayedAlt(5000L);
                            return 1;
                        }
                        return 1;
                    }
                    case 2130706673: {
                        if (arg instanceof BundleResult) {
                            BundleResult bundleResult = (BundleResult) arg;
                            // The job's content is kept in printer.result, which later
                            // notifications for every copy pass along; the Connected notice is
                            // sent before rendering starts.
                            Object content = printer.result = bundleResult.value;
                            PrinterAddress address = printer.printerAddress;
                            printer.notifyTransfer(address, content, TransferState.Connected, address);
                            Bundle extras = bundleResult.bundle;
                            if (printer.result instanceof Bitmap) {
                                StateSnapshot snapshot = printer.snapshot;
                                PrinterParams params = printer.params;
                                BitmapPackage renderer = new BitmapPackage();
                                boolean extendedHeader = PrinterCommand.commandHead == 31;
                                // Compression needs all three conditions: the global support flag,
                                // a head of 31, and bit 0x10 in the software flags (checked below).
                                renderer.rleEnabled = BitmapPackage.ENABLED && extendedHeader;
                                renderer.leftMargin = 0;
                                renderer.topMargin = 0;
                                renderer.threshold = 192;
                                renderer.model = snapshot;
                                renderer.settings = params;
                                renderer.printerMode = (short) snapshot.count;
                                renderer.dpi = params.printerDPI;
                                renderer.printWidth = params.printerWidth;
                                renderer.compressionFlags = params.softwareFlags;
                                if ((params.softwareFlags & 0x10) == 0) {
                                    renderer.rleEnabled = false;
                                }
                                // printBitmap fills renderer.buffer; the margins, threshold, model
                                // and DPI/width settings must be set before this call.
                                renderer.printBitmap((Bitmap) printer.result, extras);
                                ChunkList rendered = renderer.buffer;
                                OutputChunk firstChunk;
                                // An empty render, meaning no buffer, no head chunk or a head with
                                // a position of 0 or less, is treated as no data, and the job
                                // finishes with Other below.
                                if (rendered == null || (firstChunk = rendered.head) == null || firstChunk.position <= 0) {
                                    rendered = null;
                                }
                                printer.channel = rendered;
                            } else {
                                printer.channel = null;
                            }
                            ChunkList channel = printer.channel;
                            if (channel != null) {
                                OutputChunk firstChunk = channel.head;
                                if (firstChunk != null && firstChunk.position > 0) {
                                    printer.currentChunk = firstChunk;
                                    int copies;
                                    // Copies come from the PRINT_COPIES extra and default to 1; a
                                    // value of 0 or less is raised to 1, so PRINT_COPIES 0 prints
                                    // one copy.
                                    if (extras == null) {
                                        copies = 1;
                                    } else {
                                        copies = extras.getInt("PRINT_COPIES", 1);
                                    }
                                    printer.copies = copies;
                                    if (copies <= 0) {
                                        printer.copies = 1;
                                    }
                                    // A negative copyIndex marks a copy whose StartCopy notice has
                                    // not been sent yet; starting at -1 means copy 1 is announced
                                    // when its first chunk goes out.
                                    printer.copyIndex = -1;
                                    // Only a ready printer arms the 5 s timer; otherwise, or when
                                    // there is no data, the job finishes with Other.
                                    if (printer.isReadyToPrint()) {
                                        printer.machine.sendDelayedDefault(5000L);
                                        return 0;
                                    }
                                }
                            }
                            printer.finish(PrinterStatus.Other, 0);
                            return 0;
                        }
                        printer.finish(PrinterStatus.Other, 0);
                        return 0;
                    }
                    case 2130706674:
                        printer.machine.cancelDefault();
                        printer.machine.cancelAlt();
                        return 0;
                    case 2130706675:
                        // A 5 s timeout here finishes the job as Timeout, while a false
                        // checkStatus from the alt timer finishes it as Other.
                        printer.finish(PrinterStatus.Timeout, 0);
                        return 1;
                    case 2130706676:
                        if (!printer.checkStatus(printer.pendingByte)) {
                            printer.finish(PrinterStatus.Other, 0);
                            return 1;
                        }
                        return 1;
                    default:
                        return 0;
                }
            }
            // Sends the chunk chain while the credit in offset covers each chunk; it moves to the
            // completion state once currentChunk runs out, and to the wait state when the credit
            // is short.
            case 537989376: {
                // Send the rendered chunks
                switch (value) {
                    case 10485760:
                        // A non-zero count re-arms the alt timer at once to try again; a zero
                        // count ends the job with Other.
                        if (count != 0) {
                            printer.machine.sendDelayedAlt(0L);
                            return 1;
                        }
                        printer.finish(PrinterStatus.Other, 0);
                        return 1;
                    case 2130706673:
                    case 2130706676: {
                        OutputChunk chunk = printer.currentChunk;
                        if (chunk == null) {
                            printer.machine.setState(537993472);
                            return 1;
                        }
                        // A chunk goes out only when the credit covers its length: with offset
                        // 50000 and a chunk of 2000, the credit is 48000 after the send.
                        if (printer.offset >= chunk.position) {
                            int copyIndex = printer.copyIndex;
                            // The first chunk of each copy flips copyIndex from -n to n and
                            // announces StartCopy n; later chunks of the same copy see a positive
                            // value and skip it.
                            if (copyIndex < 0) {
                                int index = printer.copyIndex = -copyIndex;
                                printer.notifyTransfer(printer.printerAddress, printer.result, TransferState.StartCopy, index);
                            }
                            // A failed consume ends the whole job with Other; the credit and chunk
                            // pointer are left as they were.
                            if (!printer.consume(printer.currentChunk)) {
                                printer.finish(PrinterStatus.Other, 0);
                                return 1;
                            }
                            int offset = printer.offset;
                            OutputChunk current = printer.currentChunk;
                            printer.offset = offset - current.position;
                            printer.currentChunk = current.next;
                            // The loop re-arms itself at 0 ms only while pendingJob is null;
                            // otherwise this tick schedules nothing more.
                            if (printer.pendingJob == null) {
                                printer.machine.sendDelayedAlt(0L);
                                return 1;
                            }
                            return 1;
                        }
                        // With too little credit the state hands over to the wait state, which
                        // polls until the credit grows.
                        printer.machine.setState(537989632);
                        return 1;
                    }
                    case 2130706674:
                        printer.machine.cancelAlt();
                        return 0;
                    default:
                        return 0;
                }
            }
            // Waits for enough send credit. Events 268435456 and entry share the check after the
            // switch, while the alt timer polls readiness every 1300 ms and the 5 s timer ends the
            // job as Timeout.
            case 537989632: {
                // Wait until the printer has room for the next chunk
                switch (value) {
                    case 268435456:
                    case 2130706673:
                        break;
                    case 2130706674:
                        printer.machine.cancelDefault();
                        printer.machine.cancelAlt();
                        return 0;
                    case 2130706675:
                        printer.finish(PrinterStatus.Timeout, 0);
                        return 1;
                    case 2130706676:
                        if (!printer.isReadyToPrint()) {
                            printer.finish(PrinterStatus.Other, 0);
                            return 1;
                        }
                        printer.machine.sendDelayedAlt(1300L);
                        return 1;
                    default:
                        return 0;
                }
                if (printer.isEndOfData()) {
                    // At end of data the credit is set to 50000, which lets the current chunk go
                    // even if the printer reports no room.
                    printer.offset = 50000;
                }
                // currentChunk is read here without a null check, so it is expected to be set on
                // the way into this state.
                if (printer.offset >= printer.currentChunk.position) {
                    printer.machine.setState(537989376);
                    return 0;
                }
                // Without enough credit, the state polls again in 100 ms and restarts the 5 s
                // timeout.
                printer.machine.sendDelayedAlt(100L);
                printer.machine.sendDelayedDefault(5000L);
                return 0;
            }
            // After the last chunk it waits for the printer's status to say the copy is done, then
            // either starts the next copy, drains another job or returns to idle.
            case 537993472: {
                // All data sent, wait for the printer to finish the copy
                switch (value) {
                    case 268435456: {
                        byte pending = printer.pendingByte;
                        // Pending bytes 1 and 2 stop the 5 s timeout, poll again in 200 ms and
                        // cancel the 10 s message.
                        if (pending == 1 || pending == 2) {
                            printer.machine.cancelDefault();
                            printer.machine.sendDelayedAlt(200L);
                            printer.machine.removeMessages(2130706677);
                            return 1;
                        }
                        // Pending bytes 30, 33 and 39 also poll every 200 ms but keep or start a
                        // single 10 s message with code 2130706677; the hasMessages check stops it
                        // from being restarted.
                        if (pending == 30 || pending == 33 || pending == 39) {
                            printer.machine.cancelDefault();
                            printer.machine.sendDelayedAlt(200L);
                            Handler handler = printer.machine.handler;
                            if (handler == null || !handler.hasMessages(2130706677)) {
                                printer.machine.sendDelayed(10000L, 2130706677);
                                return 1;
                            }
                            return 1;
                        }
                        // A false checkStatus counts as the copy being finished: Success is
                        // announced with the current copy number.
                        if (!printer.checkStatus(pending)) {
                            printer.notifyTransfer(printer.printerAddress, printer.result, TransferState.Success, printer.copyIndex);
                            int copyIndex = printer.copyIndex;
                            // Once copyIndex reaches copies, for example copy 2 of 2, the job is
                            // done: a drain of job kind 256 goes back to picking a job, otherwise
                            // the machine returns to idle.
                            if (copyIndex >= printer.copies) {
                                if (printer.drainBuffer(256, false) > 0) {
                                    printer.machine.setState(537920000);
                                    return 1;
                                }
                                printer.machine.setState(536936448);
                                return 1;
                            }
                            // For another copy the chain is rewound to its head; a null head ends
                            // the job with Other.
                            if ((printer.currentChunk = printer.channel.head) == null) {
                                printer.finish(PrinterStatus.Other, 0);
                                return 1;
                            }
                            // The next copy number is stored as a negative value, so its first
                            // chunk triggers StartCopy: after copy 1 of 2, copyIndex becomes -2.
                            copyIndex++;
                            printer.copyIndex = -copyIndex;
                            printer.machine.setState(537989632);
                            return 1;
                        }
                        return 1;
                    }
                    case 2130706673:
                        // Entry announces DataEnded with the current copy number, then polls every
                        // 100 ms under a 5 s timeout.
                        printer.notifyTransfer(printer.printerAddress, printer.result, TransferState.DataEnded, printer.copyIndex);
                        printer.machine.sendDelayedAlt(100L);
                        printer.machine.sendDelayedDefault(5000L);
                        return 0;
                    case 2130706674:
                        printer.machine.cancelDefault();
                        printer.machine.cancelAlt();
                        // Leaving also removes the 10 s message, so it never fires in another
                        // state.
                        printer.machine.removeMessages(2130706677);
                        return 0;
                    case 2130706675:
                        printer.finish(PrinterStatus.Timeout, 0);
                        return 1;
                    case 2130706676:
                        if (!printer.isReadyToPrint()) {
                            printer.finish(PrinterStatus.Other, 0);
                            return 1;
                        }
                        printer.machine.sendDelayedAlt(1300L);
                        return 1;
                    case 2130706677: {
                        // When the 10 s message fires and every copy is done, Success is announced
                        // and the machine goes idle; otherwise a false checkStatus ends the job
                        // with Other.
                        int copyIndex = printer.copyIndex;
                        if (copyIndex >= printer.copies) {
                            printer.notifyTransfer(printer.printerAddress, printer.result, TransferState.Success, copyIndex);
                            printer.machine.setState(536936448);
                            return 1;
                        }
                        if (!printer.checkStatus(printer.pendingByte)) {
                            printer.finish(PrinterStatus.Other, 0);
                            return 1;
                        }
                        return 1;
                    }
                    default:
                        return 0;
                }
            }
            // Wrapper for chunk-list jobs: it publishes Working and starts the print on entry, and
            // reports the outcome through finishChunk on cancel events or a matching result.
            case 538116096: {
                switch (value) {
                    case 2:
                        // Event 2 cancels only when count has bit 0x800 set; it then returns to
                        // idle rather than to Disconnected.
                        if ((count & 0x800) != 0) {
                            printer.finishChunk(printer.channel, OperationStatus.Cancelled);
                            printer.machine.setState(536936448);
                            return 1;
                        }
                        return 0;
                    case 8:
                    case 3145728:
                        printer.finishChunk(printer.channel, OperationStatus.Cancelled);
                        printer.machine.setState(16777216);
                        return 1;
                    case 9437184:
                        if (printer.isMatchingResult(arg)) {
                            printer.finishChunk(printer.channel, OperationStatus.Failed);
                        }
                        // Any 9437184 result leaves the state for 33554432, but only a matching
                        // one marks the list as Failed first.
                        printer.machine.setState(33554432);
                        return 1;
                    case 2130706673:
                        printer.setConnectionState(ConnectionState.Working);
                        printer.beginPrint();
                        return 0;
                    case 2130706674:
                        printer.abort(false);
                        printer.channel = null;
                        printer.currentChunk = null;
                        return 0;
                    default:
                        return 0;
                }
            }
            // Sends a chunk list using the same credit rule as the bitmap path, but reports
            // progress through finishChunk with Start, Success and Failed instead of per-copy
            // notices.
            case 538120448: {
                switch (value) {
                    case 10485760:
                        // A non-zero count retries at once; a zero count fails the list and
                        // returns to idle.
                        if (count != 0) {
                            printer.machine.sendDelayedAlt(0L);
                            return 1;
                        }
                        printer.finishChunk(printer.channel, OperationStatus.Failed);
                        printer.machine.setState(536936448);
                        return 1;
                    case 2130706673:
                        // Entry drops the channel and current chunk and goes straight to idle.
                        printer.channel = null;
                        printer.currentChunk = null;
                        printer.machine.setState(536936448);
                        return 0;
                    case 2130706674:
                        printer.machine.cancelAlt();
                        return 0;
                    case 2130706676: {
                        OutputChunk chunk = printer.currentChunk;
                        if (chunk == null) {
                            // A null current chunk means the whole list has gone out, so it is
                            // reported as Success.
                            printer.finishChunk(printer.channel, OperationStatus.Success);
                            printer.machine.setState(536936448);
                            return 1;
                        }
                        if (printer.offset >= chunk.position) {
                            ChunkList channel = printer.channel;
                            // Start is reported only before the head chunk is sent, so a list gets
                            // exactly one Start notice.
                            if (chunk == channel.head) {
                                printer.finishChunk(channel, OperationStatus.Start);
                            }
                            if (!printer.consume(printer.currentChunk)) {
                                printer.finishChunk(printer.channel, OperationStatus.Failed);
                                printer.machine.setState(536936448);
                                return 1;
                            }
                            // The sent chunk uses up its length of the send credit.
                            printer.offset -= printer.currentChunk.position;
                            printer.currentChunk = printer.currentChunk.next;
                            // As in the bitmap path, the loop re-arms itself only while pendingJob
                            // is null.
                            if (printer.pendingJob == null) {
                                printer.machine.sendDelayedAlt(0L);
                                return 1;
                            }
                            return 1;
                        }
                        // Too little credit moves to 538120704, which waits with a longer timeout.
                        printer.machine.setState(538120704);
                        return 1;
                    }
                    default:
                        return 0;
                }
            }
            // Credit wait for chunk lists: the alt timer sends a one-byte 119 chunk every 1300 ms,
            // and the shared check after the switch allows 60 s in place of the 5 s used for
            // bitmaps.
            case 538120704: {
                switch (value) {
                    case 268435456:
                    case 2130706673:
                        break;
                    case 2130706674:
                        printer.machine.cancelDefault();
                        printer.machine.cancelAlt();
                        return 0;
                    case 2130706675:
                        printer.finishChunk(printer.channel, OperationStatus.Timeout);
                        printer.machine.setState(536936448);
                        return 1;
                    case 2130706676: {
                        OutputChunk buffer = new OutputChunk(0, (byte) 0);
                        // If the byte cannot be written or sent, the list fails and the machine
                        // goes idle instead of continuing to poll.
                        if (!buffer.accepts((byte) 119) || !printer.consume(buffer)) {
                            printer.finishChunk(printer.channel, OperationStatus.Failed);
                            printer.machine.setState(536936448);
                            return 1;
                        }
                        printer.machine.sendDelayedAlt(1300L);
                        return 1;
                    }
                    default:
                        return 0;
                }
                // At end of data the credit becomes 50000, as in the bitmap wait; here the
                // enough-credit path returns 1 where the bitmap path returns 0.
                if (printer.isEndOfData()) {
                    printer.offset = 50000;
                }
                if (printer.offset >= printer.currentChunk.position) {
                    printer.machine.setState(538120448);
                    return 1;
                }
                printer.machine.sendDelayedAlt(100L);
                printer.machine.sendDelayedDefault(60000L);
                return 1;
            }
            // Waits up to 5 s for a reply: any reply code other than -128 reports the list as
            // Success and goes idle, while -128 keeps waiting.
            case 538120960: {
                switch (value) {
                    case 536870912:
                        if (printer.lastReply.code != -128) {
                            printer.finishChunk(printer.channel, OperationStatus.Success);
                            printer.machine.setState(536936448);
                            return 1;
                        }
                        return 1;
                    case 2130706673:
                        printer.machine.sendDelayedDefault(5000L);
                        return 0;
                    case 2130706674:
                        printer.machine.cancelDefault();
                        return 0;
                    case 2130706675:
                        printer.finishChunk(printer.channel, OperationStatus.Timeout);
                        printer.machine.setState(536936448);
                        return 1;
                    default:
                        return 0;
                }
            }
            // Settings job: it re-sends init with a fresh copy of the settings and returns to idle
            // on reply, on failure, on timeout, or on event 2 with bit 0x200 in count.
            case 539033600: {
                switch (value) {
                    case 2:
                        if ((count & 0x200) != 0) {
                            printer.machine.setState(536936448);
                            return 1;
                        }
                        return 0;
                    case 268435456:
                        printer.clearState();
                        printer.machine.setState(536936448);
                        return 1;
                    case 2130706673:
                        // The settings are cloned under printer.lock before sendInit, so the copy
                        // used matches the params of one moment.
                        synchronized (printer.lock) {
                            printer.settingsCopy = printer.params.clone();
                        }
                        // The init argument is 0 when the snapshot count is non-zero; otherwise it
                        // is 255 with head 31 and 1 for any other head.
                        if (printer.snapshot.count != 0) {
                            if (!printer.sendInit(0)) {
                                printer.machine.setState(536936448);
                                return 1;
                            }
                        } else if (!printer.sendInit(PrinterCommand.commandHead == 31 ? 255 : 1)) {
                            printer.machine.setState(536936448);
                            return 1;
                        }
                        // Working is published and the 5 s timer started only after sendInit
                        // succeeds.
                        printer.setConnectionState(ConnectionState.Working);
                        printer.beginPrint();
                        printer.machine.sendDelayedDefault(5000L);
                        return 0;
                    case 2130706674:
                        printer.abort(false);
                        printer.machine.cancelDefault();
                        return 0;
                    case 2130706675:
                        printer.machine.setState(536936448);
                        return 1;
                    default:
                        return 0;
                }
            }
            // Job wrapper that reports through finishJob: Cancelled on event 2 with bit 0x400 or
            // on 8 and 3145728, Failed on a matching result, Timeout when the timer fires. Entry
            // itself moves straight to idle.
            case 539099136: {
                switch (value) {
                    case 2:
                        if ((count & 0x400) != 0) {
                            printer.finishJob(printer.printerAddress, OperationStatus.Cancelled);
                            return 1;
                        }
                        return 0;
                    case 8:
                    case 3145728:
                        printer.finishJob(printer.printerAddress, OperationStatus.Cancelled);
                        printer.machine.setState(16777216);
                        return 1;
                    case 9437184:
                        if (printer.isMatchingResult(arg)) {
                            printer.finishJob(printer.printerAddress, OperationStatus.Failed);
                        }
                        printer.machine.setState(33554432);
                        return 1;
                    case 268435456:
                        // On 268435456 the job is marked Success and the machine moves on to the
                        // settings state 539033600, which sends init again.
                        printer.finishJob(printer.printerAddress, OperationStatus.Success);
                        printer.machine.setState(539033600);
                        return 1;
                    case 2130706673:
                        printer.machine.setState(536936448);
                        return 0;
                    case 2130706674:
                        printer.abort(false);
                        printer.machine.cancelDefault();
                        return 0;
                    case 2130706675:
                        printer.finishJob(printer.printerAddress, OperationStatus.Timeout);
                        printer.machine.setState(536936448);
                        return 1;
                    default:
                        return 0;
                }
            }
            default:
                return 0;
        }
    }

    /**
     * Runs before the base dispatch and adds side effects only; the base result is always what
     * gets returned.
     */
    @Override
    public final int dispatch(int value, int event, Object params) {
        BondStateMachine printer = this.printer;
        if (value != 2) {
            // Forwards to bondAdapter only when value has no bits outside 0xF0000: 0x30000 passes
            // and 0x30001 does not. A value of 0 also passes.
            if ((value & 0xF0000) == value) {
                printer.bondAdapter.dispatch(value, event, params);
            }
        } else {
            // Value 2 first cancels all work through abortAll and is forwarded only when event has
            // any bit within 0xF0000 set.
            printer.abortAll(event, OperationStatus.Cancelled);
            if ((event & 0xF0000) != 0) {
                printer.bondAdapter.dispatch(value, event, params);
            }
        }
        return super.dispatch(value, event, params);
    }
}
