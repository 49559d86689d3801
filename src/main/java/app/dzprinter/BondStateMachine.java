/*
 * Runs one printer connection for the DzPrinter SDK on its own work thread. Callers and Bluetooth
 * callbacks post messages to the thread's handler, and the main machine passes each message to the
 * handle methods of its current state. Connecting opens the socket on a separate thread; setup
 * then branches on linkType into the handshake states; startPrint or finish leave the machine idle
 * in 0x20010000. Fields read across threads are guarded by lock, and connectionState is volatile
 * for the polling waits.
 */
package app.dzprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Message;
import bluetooth.BluetoothBlePrinter;
import bluetooth.BluetoothUtils;
import bluetooth.StateSnapshot;
import bluetooth.core.FlagFormatter;
import bluetooth.core.Logger;
import bluetooth.core.WorkThread;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The DzPrinter SDK's printer: a work thread whose main state machine (machine) runs the link,
 * handshake and jobs, with its Bluetooth receivers, link, reader and the job in progress.
 * Events reach the machine as messages on this thread's handler.
 */
public class BondStateMachine extends WorkThread implements PrinterDevice, PrinterClient {
    public static final Logger LOG = Logger.of("DzPrinter");
    /** Known printer names count as printers; the serial rule decides the rest. */
    public static boolean useKnownNames = true;
    /** Printers that do not answer the 0x1F protocol get the AA/BB probe. */
    public static boolean legacyFlag = true;
    /** Printers are reached over BLE (GATT) rather than classic SPP. */
    public static boolean bluetoothLe = false;
    public static BondStateMachine instance;
    /** Reply codes: the printer's state, and its info (dpi, width, flags, firmware version). */
    public static final byte STATUS = 0x06;
    public static final byte INFO = 0x11;

    /** Posts link events to the machine: what, arg1, obj. */
    public final class EventPort {
        /**
         * Reads handler under lock and returns false when the thread has no handler yet;
         * connectAsync and reconnect pass that on as failure. arg2 is always 0.
         */
        public boolean send(int what, int arg, Object obj) {
            synchronized (lock) {
                if (handler == null) {
                    return false;
                }
                return handler.sendMessage(handler.obtainMessage(what, arg, 0, obj));
            }
        }

        public boolean report(int what, int arg, Object obj) {
            return send(what, arg, obj);
        }
    }

    public final EventPort connectionEvents = new EventPort();
    /**
     * This is the same object as connectionEvents, so both kinds of event arrive in the order they
     * were posted.
     */
    public final EventPort statusEvents = connectionEvents;

    public Context context;
    public PrinterMainFsm machine;
    public BondFsmAdapter bondAdapter;
    public BluetoothStateReceiver stateReceiver;
    public BluetoothStateReceiver discoveryReceiver;
    public LeScanListener leScanCallback;
    public BluetoothBlePrinter activePrinter;
    public Thread connectThread;
    public Object adapter;

    /**
     * The printer a connect aims at: its bond changes are forwarded, and getConfigurationInfo
     * still returns it after a disconnect. onIntResult sets it together with printerAddress.
     */
    public PrinterAddress targetAddress;
    public PrinterAddress printerAddress;
    /**
     * getPrinterInfo returns this object itself, so callers see later updates; handlePackage
     * writes its info fields under lock.
     */
    public PrinterParams params = new PrinterParams();
    public PrinterParams settingsCopy;
    /**
     * snapshot.limit keeps the dpi from the last info reply, and entering the printer-info state
     * copies it back into params.
     */
    public StateSnapshot snapshot = new StateSnapshot();

    /**
     * Cancellations from sendCommand are ORed together, so several calls made before the thread
     * handles event 2 all count.
     */
    public int pendingMask;
    public PrinterCommand lastReply;
    /**
     * Messages held back; it is null, never an empty list, when none are held, because takeQueued
     * keeps it that way.
     */
    public List<Message> pendingMessages;
    public int pendingStatus;
    /**
     * The printer's last reported state byte; isEndOfData reads 0 as ready, and clearState resets
     * it to 0.
     */
    public byte pendingByte;
    /** 1 classic SPP, 2 BLE. */
    public int linkType;
    public int retryCount;
    /** Connects the machine has begun; a reconnect waits on lock for the next one. */
    public int connectsBegun;

    /**
     * Progress of the current job: resetSession clears offset, copies, copyIndex, channel and
     * currentChunk; finishJob clears result, channel and currentChunk; finishChunk clears only the
     * last two.
     */
    public int offset;
    public int copies;
    public int copyIndex;
    public Object result;
    public ChunkList channel;
    public OutputChunk currentChunk;
    public Message pendingJob;
    public AppStateListener appStateListener;

    /**
     * Volatile because waitConnected and reconnect poll it on caller threads without holding lock.
     */
    public volatile ConnectionState connectionState = ConnectionState.Disconnected;
    /** The open link (the SPP socket or the BLE printer); null while disconnected. */
    public Object transport;
    public BluetoothSocket socket;
    public OutputStream output;
    /**
     * isActiveReader compares by identity, so a reader left over from an earlier link stops
     * matching once closeLink clears this field or a new link replaces it.
     */
    public PacketReader reader;
    public boolean interrupted;
    public final List<PrinterListenerBase> listeners = new ArrayList<>();

    /** Set context before the thread runs. Until a printer reports its own, pages are laid out at 203 dpi. */
    public BondStateMachine() {
        params.printerDPI = 203;
    }

    @Override
    public void onQuit() {
        closeLink();
    }

    /** Ends the work thread and the link with it. */
    @Override
    public void quit() {
        super.quit();
        setConnectionState(ConnectionState.Disconnected);
    }

    // ---- events ----

    public final boolean handleCommand(int what) {
        return sendEmptyMessage(what);
    }

    public final boolean handleEvent(int what, Object obj) {
        return sendMessage(what, obj);
    }

    /** Tells the machine a status (0x10000000) or other flag event has come in. */
    public final void setFlag(int flag) {
        handleCommand(flag);
    }

    public final void update(boolean connected) {
        // 0x900000 is the event handleSetup treats as a lost link, moving to 0x01000000; a stopped
        // reader and a failed write both arrive here with false.
        handleEvent(connected ? 0x500000 : 0x900000, null);
    }

    public final boolean isActiveReader(PacketReader packetReader) {
        return packetReader == reader;
    }

    /**
     * A reply from the printer: a status reply (STATUS, its first byte the printer's state) sets
     * pendingByte and raises the status event; the info reply fills params; every other reply
     * goes to the machine as 0x20000000.
     */
    public final void handlePackage(PrinterCommand command) {
        // Status replies return here and never reach the machine as 0x20000000; an empty status
        // reply falls through and does reach it.
        if (command.code == STATUS && command.data.length > 0) {
            pendingByte = command.data[0];
            setFlag(0x10000000);
            return;
        }
        // Needs 5 bytes: two for dpi, two for width, one flags byte, then the firmware version as
        // ASCII, which may be empty. A shorter info reply leaves params untouched but is still
        // passed on below.
        if (command.code == INFO && command.data.length >= 5) {
            byte[] info = command.data;
            synchronized (lock) {
                params.printerDPI = FlagFormatter.combine(info[0], info[1]);
                params.printerWidth = FlagFormatter.combine(info[2], info[3]);
                params.softwareFlags = info[4] & 0xFF;
                params.deviceVersion = new String(info, 5, info.length - 5, java.nio.charset.StandardCharsets.US_ASCII);
                snapshot.limit = params.printerDPI;
            }
        }
        // The info reply is also passed on, since handleDataReady waits for it; params are already
        // filled by the time it arrives there.
        handleEvent(0x20000000, command);
    }

    public final void onReadStopped() {
        update(false);
    }

    public final void finishOperation(Message message, OperationStatus status) {
        // Only messages that carry an ObjectResult produce a report; the others are dropped
        // without one.
        if (message.obj instanceof ObjectResult) {
            notifyListeners(status, ((ObjectResult) message.obj).value);
        }
    }

    // ---- Bluetooth ----

    public final void onAdapterStateChanged(int state) {
        // Turning off counts too, so the link is treated as lost before the adapter is fully off.
        if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
            handleEvent(0x900000, null);
        }
    }

    public final void onBondStateChanged(BluetoothDevice device, int bondState) {
        // Only bond changes of the target device are forwarded, as 0x30000000 with the bond state
        // as arg, which BondFsmAdapter turns into its answer.
        if (targetAddress != null && device != null && targetAddress.matchesAddress(device.getAddress())) {
            bondAdapter.dispatch(0x30000000, bondState, device);
        }
    }

    public final PrinterAddress resolveAddress(Object unused, String macAddress) {
        // The connected printer is preferred over the target; the result is null when macAddress
        // does not match the chosen address, or when neither address is set.
        PrinterAddress address = printerAddress != null ? printerAddress : targetAddress;
        return address != null && address.matchesAddress(macAddress) ? address : null;
    }

    public final PrinterAddress findAddress(Object unused, String macAddress) {
        return resolveAddress(unused, macAddress);
    }

    public static PrinterAddressWithRssi toPrinterAddress(BluetoothDevice device, Integer rssi) {
        if (device == null) {
            return null;
        }
        String name = device.getName();
        if (BluetoothUtils.classifyDeviceName(name, null) == 1) {
            return null;
        }
        // Found printers are always typed 1; the 0 and the rssi, which may be null, go into the
        // result as given.
        PrinterAddress address = new PrinterAddress(1, name, BluetoothUtils.getDeviceAddress(device));
        return new PrinterAddressWithRssi(address, 0, rssi);
    }

    // ---- reporting ----

    public final void notifyListeners(OperationStatus status, Object value) {
        LOG.debug("notify %s %s", status, value);
    }

    /** A connect request (4, or 16 to reconnect) while disconnected: connects to its address. */
    public final void onIntResult(IntResult intResult, int count) {
        // intResult.value must hold a PrinterAddress, as connectAsync and reconnect wrap one;
        // count is not read.
        PrinterAddress address = (PrinterAddress) intResult.value;
        synchronized (lock) {
            targetAddress = address;
            printerAddress = address;
            // linkType is fixed from bluetoothLe at this moment; handleSetup later uses it to pick
            // the BLE or the SPP handshake.
            linkType = bluetoothLe ? 2 : 1;
        }
        machine.setState(0x02000000);
        // The count is raised after setState and under lock, so reconnect, which waits on lock,
        // wakes once the machine has moved into the connecting state.
        synchronized (lock) {
            connectsBegun++;
            lock.notifyAll();
        }
    }

    public final void notifyTransfer(PrinterAddress address, Object content, TransferState state, Object detail) {
        LOG.debug("transfer %s %s %s", address, state, detail);
    }

    public final void finishJob(PrinterAddress address, OperationStatus status) {
        notifyListeners(status, address);
        result = null;
        channel = null;
        currentChunk = null;
    }

    public final void finish(PrinterStatus status, int code) {
        // Any status other than OK counts as failed, and code is not read. The machine returns to
        // idle in 0x20010000, as it does after the handshake.
        notifyTransfer(printerAddress, result, status == PrinterStatus.OK ? TransferState.Success : TransferState.Failed, status);
        finishJob(printerAddress, status == PrinterStatus.OK ? OperationStatus.Success : OperationStatus.Failed);
        machine.setState(0x20010000);
    }

    public final void finishChunk(ChunkList chunks, OperationStatus status) {
        notifyListeners(status, chunks);
        // Start keeps the chunk fields so the transfer can continue; any other status ends it.
        if (status != OperationStatus.Start) {
            channel = null;
            currentChunk = null;
        }
    }

    /** Drops the queued messages whose what is in mask, finishing each with status. */
    public final void abortAll(int mask, OperationStatus status) {
        for (Message message : takeQueued(mask)) {
            finishOperation(message, status);
        }
    }

    /** Removes and returns the queued messages whose what is in mask; the others stay queued. */
    List<Message> takeQueued(int mask) {
        // Example: mask 0x14 over whats 4, 2 and 16 takes 4 and 16 (4&0x14=4, 16&0x14=16) and
        // keeps 2, while mask 0 takes nothing. Each list keeps its original order.
        List<Message> taken = new ArrayList<>();
        List<Message> kept = new ArrayList<>();
        if (pendingMessages != null) {
            for (Message message : pendingMessages) {
                ((message.what & mask) != 0 ? taken : kept).add(message);
            }
        }
        // An emptied queue goes back to null, matching the null check above.
        pendingMessages = kept.isEmpty() ? null : kept;
        return taken;
    }

    // ---- queue and link ----

    /** Posts the queued messages whose what is in mask to the machine again; returns how many. */
    public final int drainBuffer(int mask, boolean all) {
        // Each message goes back through connectionEvents with its what, arg1 and obj (arg2
        // becomes 0), behind whatever is already queued; all is not read.
        List<Message> taken = takeQueued(mask);
        for (Message message : taken) {
            connectionEvents.send(message.what, message.arg1, message.obj);
        }
        return taken.size();
    }

    public final void setConnectionState(ConnectionState state) {
        // Only Disconnected closes the link; Connecting and the other states leave it open.
        connectionState = state;
        if (state == ConnectionState.Disconnected) {
            closeLink();
        }
    }

    /** Sends a chunk on the link. */
    public final boolean consume(OutputChunk chunk) {
        // An active BLE printer takes precedence and is given a copy of exactly position bytes,
        // since data may be longer than the part that is filled.
        if (activePrinter != null) {
            return activePrinter.writeData(chunk.position, java.util.Arrays.copyOf(chunk.data, chunk.position));
        }
        if (output == null) {
            return false;
        }
        try {
            // SPP writes position bytes and flushes. An IOException is reported as a lost link
            // through update(false), and with neither link open, false comes back.
            output.write(chunk.data, 0, chunk.position);
            output.flush();
            return true;
        } catch (IOException e) {
            update(false);
            return false;
        }
    }

    /** The printer's last status says it has taken all data sent so far (state 0). */
    public final boolean isEndOfData() {
        // clearState also sets this to 0, so it reads true after a reset until a new status
        // arrives.
        return pendingByte == 0;
    }

    /**
     * A printer state that ends the job: its failure is reported and true returned. 0 (ready),
     * 1 and 2 (receiving, printing) and 30, 33, 39 (waiting) are not.
     */
    public final boolean checkStatus(byte status) {
        // Example: 4 reports CoverOpened through finish and returns the machine to idle, while 7
        // gives Other. status is a signed byte, so a value above 127 arrives negative and also
        // gives Other.
        PrinterStatus failure;
        switch (status) {
            case 0: case 1: case 2: case 30: case 33: case 39:
                return false;
            case 3: failure = PrinterStatus.No_Paper; break;
            case 4: failure = PrinterStatus.CoverOpened; break;
            case 5: failure = PrinterStatus.TphTooHot; break;
            default: failure = PrinterStatus.Other; break;
        }
        finish(failure, status);
        return true;
    }

    public final boolean isMatchingResult(Object value) {
        return value == null || value == result || value == printerAddress;
    }

    /** The link is up; the printer is asked for its state, which comes back as a status event. */
    public final boolean isReadyToPrint() {
        // On SPP this sends a STATUS query and gives false when nothing can be written; on BLE no
        // query is sent. A Disconnected link sends nothing.
        return connectionState != ConnectionState.Disconnected && (activePrinter != null || send(new PrinterCommand(STATUS)));
    }

    boolean send(PrinterCommand command) {
        // The chunk's buffer is replaced by the encoded command, and position is set to its full
        // length so consume sends every byte.
        OutputChunk chunk = new OutputChunk(0, (byte) 0);
        chunk.data = command.toBytes();
        chunk.position = chunk.data.length;
        return consume(chunk);
    }

    public final boolean canQuery() {
        return output != null;
    }

    public final boolean needsReset() {
        return retryCount > 0;
    }

    public final void postRequest(int what, Object request) {
        handleEvent(what, request);
    }

    /** Sends the init command; the printer answers with its state. */
    public final boolean sendInit(int mode) {
        // mode is cut to its low byte, so 0x101 sends 0x01.
        return send(new PrinterCommand((byte) 0x20, (byte) mode));
    }

    public final void clearState() {
        pendingStatus = 0;
        pendingByte = 0;
        offset = 0;
    }

    /** The handshake is done: the printer is connected and idle. */
    public final void startPrint() {
        machine.setState(0x20010000);
    }

    public final void resetSession() {
        clearState();
        copies = 0;
        copyIndex = 0;
        channel = null;
        currentChunk = null;
    }

    public final void setInterrupted(boolean value) {
        interrupted = value;
    }

    public final void beginPrint() {
        copyIndex = 0;
        offset = 0;
    }

    public final void abort(boolean disconnect) {
        // Job fields are cleared even when the link stays up.
        resetSession();
        if (disconnect) {
            setConnectionState(ConnectionState.Disconnected);
        }
    }

    // ---- machine handlers for the connect and setup states ----

    static final int ENTER = 2130706673;
    static final int EXIT = 2130706674;
    static final int TIMEOUT = 2130706675;

    /** Connecting (0x02000000): opens the SPP link to printerAddress on a connect thread. */
    public final int handleConnect(int value, int count, Object arg) {
        // Returns 1 when an event ends the connect state and 0 for events it leaves alone; ENTER
        // and EXIT return 0.
        switch (value) {
            case ENTER: {
                setConnectionState(ConnectionState.Connecting);
                // owner is set before start, so the new thread sees it.
                DeviceConnectRunnable runnable = new DeviceConnectRunnable(2);
                runnable.owner = this;
                synchronized (lock) {
                    targetAddress = printerAddress;
                    connectThread = new Thread(runnable);
                    connectThread.start();
                }
                // Allows 15 s for the socket to arrive as 0x800000; EXIT cancels the timer so it
                // cannot fire after the state has been left.
                machine.sendDelayedDefault(15000L);
                return 0;
            }
            case EXIT:
                machine.cancelDefault();
                return 0;
            case 0x800000:
                // Anything other than a socket, or a socket whose streams cannot be opened, ends
                // the connect in 0x01000000.
                if (arg instanceof BluetoothSocket) {
                    try {
                        socket = (BluetoothSocket) arg;
                        transport = socket;
                        output = socket.getOutputStream();
                        reader = new PacketReader(this, socket.getInputStream());
                        machine.setState(0x10000000);
                        return 1;
                    } catch (IOException e) {
                        LOG.warn("link streams failed: %s", e.getMessage());
                    }
                }
                machine.setState(0x01000000);
                return 1;
            case TIMEOUT:
            // 8 (disconnect), 3145728 and the timeout all abandon the connect.
            case 8:
            case 3145728:
                machine.setState(0x01000000);
                return 1;
            default:
                return 0;
        }
    }

    /** Setup (0x10000000): the handshake states below it; a lost or closed link ends it. */
    public final int handleSetup(int value, int count, Object arg) {
        switch (value) {
            case ENTER:
                // linkType 2 goes to the BLE step, which skips the info request; SPP goes to
                // 0x10010000.
                machine.setState(linkType == 2 ? 0x10100000 : 0x10010000);
                return 0;
            case 8:
            case 3145728:
            case 0x900000:
                machine.setState(0x01000000);
                return 1;
            default:
                return 0;
        }
    }

    /** Printer info (0x10020000): asks the printer for its info, then detects its protocol. */
    public final int handleDataReady(int value, Object arg) {
        switch (value) {
            case ENTER:
                synchronized (lock) {
                    // printerAddress must be set on entry. The version starts empty and the dpi
                    // comes from snapshot.limit until the info reply overwrites them.
                    params.deviceName = printerAddress.shownName;
                    params.deviceAddress = printerAddress.macAddress;
                    params.deviceVersion = "";
                    params.printerDPI = snapshot.limit;
                }
                send(new PrinterCommand(INFO));
                // Allows 3 s for the printer to answer; EXIT cancels the timer.
                machine.sendDelayedDefault(3000L);
                return 0;
            case EXIT:
                machine.cancelDefault();
                return 0;
            case 0x20000000:
                // Other replies that arrive during the wait are left unhandled.
                if (((PrinterCommand) arg).code != INFO) {
                    return 0;
                }
                machine.setState(0x10200000);
                return 1;
            case TIMEOUT:
                // A printer that does not answer keeps the values its name gives.
                machine.setState(0x10200000);
                return 1;
            default:
                return 0;
        }
    }

    /** BLE setup (0x10100000): the GATT link is up, so protocol detection follows. */
    public final int handleConfigure(int value, Object arg) {
        if (value == ENTER) {
            machine.setState(0x10200000);
        }
        return 0;
    }

    /** Head-31 printers (0x10300000) need no probe: the init follows. */
    public final int handleRetry(int value) {
        if (value == ENTER) {
            machine.setState(0x10400000);
        }
        return 0;
    }

    // ---- JavaScript bridge ----

    public static BondStateMachine getInstance() {
        return instance;
    }

    public boolean isStarted() {
        return handler != null;
    }

    public void release() {
        quit();
    }

    /**
     * Cancels the operations in mask (job values, 4 and 16 for connects): queued and arriving ones
     * finish Cancelled, and a running job of that kind ends (event 2 with the mask).
     */
    public void sendCommand(int mask) {
        // Masks accumulate: sendCommand(4) followed by sendCommand(16) before event 2 is handled
        // leaves pendingMask at 20.
        synchronized (lock) {
            pendingMask |= mask;
        }
        sendEmptyMessage(2);
    }

    public boolean submit(int what, Object job) {
        return sendMessage(what, job);
    }

    /** Waits up to 15 s for the connection being made to come up or fail. */
    public boolean waitConnected() {
        // Polls every 20 ms and returns at once when the state is not Connecting. Any state other
        // than Disconnected and Connecting counts as connected. An interrupt ends the wait and
        // keeps the thread's interrupt flag.
        long end = System.currentTimeMillis() + 15000L;
        try {
            while (connectionState == ConnectionState.Connecting && System.currentTimeMillis() < end) {
                Thread.sleep(20L);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return connectionState != ConnectionState.Disconnected && connectionState != ConnectionState.Connecting;
    }

    /** The printer last opened, kept after a disconnect; before any, one with no name or address. */
    public PrinterAddress getConfigurationInfo() {
        return targetAddress != null ? targetAddress : new PrinterAddress(0, null, null);
    }

    public ConnectionState getState() {
        return connectionState;
    }

    /** Asks the machine to connect to address (it stays on a printer already connected there). */
    public boolean connectAsync(PrinterAddress address) {
        // Posts what 4 with the address as value; a null address is refused without posting.
        return address != null && connectionEvents.send(4, 0, new IntResult(0, address));
    }

    public boolean connectSync(PrinterAddress address) {
        ConnectionState before = connectionState;
        // Set before posting so that waitConnected waits instead of returning at once; the old
        // state is restored when the post fails.
        connectionState = ConnectionState.Connecting;
        if (!connectAsync(address)) {
            connectionState = before;
            return false;
        }
        return waitConnected();
    }

    /**
     * Connects to the last printer again, closing its link first. Returns once the machine has
     * begun the new connect (up to 15 s), as the close passes through Disconnected; the bridge
     * waits for the link itself.
     */
    public boolean reconnect(boolean sync) {
        PrinterAddress address = printerAddress != null ? printerAddress : targetAddress;
        synchronized (lock) {
            // begun is read under lock before posting, and lock.wait releases lock, so the
            // increment onIntResult makes under the same lock cannot be missed.
            int begun = connectsBegun;
            if (address == null || !connectionEvents.send(16, 0, new IntResult(0, address))) {
                return false;
            }
            long end = System.currentTimeMillis() + 15000L;
            try {
                // A connect already in progress is not begun again.
                while (connectsBegun == begun && connectionState != ConnectionState.Connecting && System.currentTimeMillis() < end) {
                    lock.wait(20L);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Returns true once the event is posted, whether or not the wait saw the connect begin.
        return true;
    }

    public void disconnect() {
        // Event 8 is what the connect and setup states treat as the end of the link, moving to
        // 0x01000000.
        handleEvent(0x8, null);
    }

    @Override
    public PrinterParams getPrinterInfo() {
        return params;
    }

    void closeLink() {
        // A close failure is ignored so that the fields below are always cleared; activePrinter is
        // left as it is.
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        socket = null;
        transport = null;
        output = null;
        reader = null;
    }
}
