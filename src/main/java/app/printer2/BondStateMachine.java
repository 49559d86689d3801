package app.printer2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Message;
import app.printer3.ChunkList;
import app.printer3.OutputChunk;
import app.printer3.PrinterCommand;
import bluetooth.BluetoothBlePrinter;
import bluetooth.BluetoothUtils;
import bluetooth.StateSnapshot;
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
    public static boolean bluetoothLe = false;
    public static BondStateMachine instance;

    /** Posts link events to the machine: what, arg1, obj. */
    public final class EventPort {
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

    public PrinterAddress targetAddress;
    public PrinterAddress printerAddress;
    public PrinterParams params = new PrinterParams();
    public PrinterParams settingsCopy;
    public StateSnapshot snapshot = new StateSnapshot();

    public int pendingMask;
    public PrinterCommand lastReply;
    public List<Message> pendingMessages;
    public int pendingStatus;
    public byte pendingByte;
    /** 1 classic SPP, 2 BLE. */
    public int linkType;
    public int retryCount;

    public int offset;
    public int copies;
    public int copyIndex;
    public Object result;
    public ChunkList channel;
    public OutputChunk currentChunk;
    public Message pendingJob;
    public AppStateListener appStateListener;

    public ConnectionState connectionState = ConnectionState.Disconnected;
    /** The open link (the SPP socket or the BLE printer); null while disconnected. */
    public Object transport;
    public BluetoothSocket socket;
    public OutputStream output;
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

    // ---- events ----

    public final boolean handleCommand(int what) {
        return sendEmptyMessage(what);
    }

    public final boolean handleEvent(int what, Object obj) {
        return sendMessage(what, obj);
    }

    public final void setFlag(int flag) {
        synchronized (lock) {
            pendingMask |= flag;
        }
        handleCommand(flag);
    }

    public final void update(boolean connected) {
        handleEvent(connected ? 0x500000 : 0x900000, null);
    }

    public final boolean isActiveReader(PacketReader packetReader) {
        return packetReader == reader;
    }

    public final void handlePackage(PrinterCommand command) {
        handleEvent(0x20000000, command);
    }

    public final void onReadStopped() {
        update(false);
    }

    public final void finishOperation(Message message, OperationStatus status) {
        if (message.obj instanceof ObjectResult) {
            notifyListeners(status, ((ObjectResult) message.obj).value);
        }
    }

    // ---- Bluetooth ----

    public final void onAdapterStateChanged(int state) {
        if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
            handleEvent(0x900000, null);
        }
    }

    public final void onBondStateChanged(BluetoothDevice device, int bondState) {
        if (targetAddress != null && device != null && targetAddress.matchesAddress(device.getAddress())) {
            bondAdapter.dispatch(0x30000000, bondState, device);
        }
    }

    public final PrinterAddress resolveAddress(Object unused, String macAddress) {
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
        PrinterAddress address = new PrinterAddress(1, name, BluetoothUtils.getDeviceAddress(device));
        return new PrinterAddressWithRssi(address, 0, rssi);
    }

    // ---- reporting ----

    public final void notifyListeners(OperationStatus status, Object value) {
        LOG.debug("notify %s %s", status, value);
    }

    public final void onIntResult(IntResult intResult, int count) {
        notifyListeners(OperationStatus.Success, intResult);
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
        notifyTransfer(printerAddress, result, status == PrinterStatus.OK ? TransferState.Success : TransferState.Failed, status);
        finishJob(printerAddress, status == PrinterStatus.OK ? OperationStatus.Success : OperationStatus.Failed);
        machine.setState(0x20010000);
    }

    public final void finishChunk(ChunkList chunks, OperationStatus status) {
        notifyListeners(status, chunks);
        if (status != OperationStatus.Start) {
            channel = null;
            currentChunk = null;
        }
    }

    public final void abortAll(int mask, OperationStatus status) {
        List<Message> queued = pendingMessages;
        pendingMessages = null;
        if (queued != null) {
            for (Message message : queued) {
                if ((message.what & mask) != 0) {
                    finishOperation(message, status);
                }
            }
        }
    }

    // ---- queue and link ----

    /** Re-posts queued jobs; returns how many were pending. */
    public final int drainBuffer(int mask, boolean cancel) {
        List<Message> queued = pendingMessages;
        if (queued == null || queued.isEmpty()) {
            return 0;
        }
        pendingMessages = null;
        for (Message message : queued) {
            if (cancel) {
                finishOperation(message, OperationStatus.Cancelled);
            } else {
                handleEvent(message.what, message.obj);
            }
        }
        return queued.size();
    }

    public final void setConnectionState(ConnectionState state) {
        connectionState = state;
        if (state == ConnectionState.Disconnected) {
            closeLink();
        }
    }

    public final boolean consume(OutputChunk chunk) {
        if (activePrinter != null) {
            return activePrinter.writeData(chunk.position, java.util.Arrays.copyOf(chunk.data, chunk.position));
        }
        if (output == null) {
            return false;
        }
        try {
            output.write(chunk.data, offset, chunk.position - offset);
            output.flush();
            offset = chunk.position;
            return true;
        } catch (IOException e) {
            update(false);
            return false;
        }
    }

    public final boolean isEndOfData() {
        return currentChunk == null || (offset >= currentChunk.position && currentChunk.next == null);
    }

    public final boolean checkStatus(byte status) {
        return status == 0;
    }

    public final boolean isMatchingResult(Object value) {
        return value == null || value == result || value == printerAddress;
    }

    public final boolean isReadyToPrint() {
        return connectionState != ConnectionState.Disconnected && (output != null || activePrinter != null);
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

    public final boolean sendInit(int mode) {
        OutputChunk chunk = new OutputChunk(0, (byte) 0);
        for (byte b : new PrinterCommand((byte) 0x20, (byte) mode).toBytes()) {
            chunk.accepts(b);
        }
        offset = 0;
        return consume(chunk);
    }

    public final void clearState() {
        pendingStatus = 0;
        pendingByte = 0;
        offset = 0;
    }

    public final void startPrint() {
        setConnectionState(ConnectionState.Connected);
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
        resetSession();
        if (disconnect) {
            setConnectionState(ConnectionState.Disconnected);
        }
    }

    // ---- machine handlers for the connect and setup states ----

    /** Connecting: an open SPP socket starts the reader and moves on to the handshake. */
    public final int handleConnect(int value, int count, Object arg) {
        if (value == 0x800000 && arg instanceof BluetoothSocket) {
            try {
                socket = (BluetoothSocket) arg;
                transport = socket;
                output = socket.getOutputStream();
                reader = new PacketReader(this, socket.getInputStream());
                machine.setState(0x10000000);
            } catch (IOException e) {
                machine.setState(0x01000000);
            }
            return 1;
        }
        if (value == 0x900000) {
            machine.setState(0x01000000);
            return 1;
        }
        return 0;
    }

    public final int handleSetup(int value, int count, Object arg) {
        if (value == 0x500000 || value == 0x20000000) {
            machine.setState(linkType == 2 ? 0x10100000 : 0x10010000);
            return 1;
        }
        return 0;
    }

    public final int handleDataReady(int value, Object arg) {
        if (value == 0x20000000) {
            machine.setState(0x10200000);
            return 1;
        }
        return 0;
    }

    public final int handleConfigure(int value, Object arg) {
        return handleDataReady(value, arg);
    }

    public final int handleRetry(int value) {
        retryCount++;
        machine.setState(0x10400000);
        return 1;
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

    public void sendCommand(int what) {
        sendEmptyMessage(what);
    }

    public boolean submit(int what, Object job) {
        return sendMessage(what, job);
    }

    /** Waits up to 10 s for a connection in progress to come up. */
    public boolean waitConnected() {
        if (connectThread != null) {
            try {
                connectThread.join(10000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return connectionState != ConnectionState.Disconnected && connectionState != ConnectionState.Connecting;
    }

    public PrinterAddress getConfigurationInfo() {
        return printerAddress;
    }

    public ConnectionState getState() {
        return connectionState;
    }

    public boolean connectAsync(PrinterAddress address) {
        synchronized (lock) {
            targetAddress = address;
            linkType = address.addressType == 2 ? 2 : 1;
        }
        DeviceConnectRunnable runnable = new DeviceConnectRunnable(2);
        runnable.owner = this;
        connectThread = new Thread(runnable);
        connectThread.start();
        return true;
    }

    public boolean connectSync(PrinterAddress address) {
        connectAsync(address);
        try {
            connectThread.join(10000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return connectionState != ConnectionState.Disconnected;
    }

    public boolean reconnect(boolean sync) {
        PrinterAddress address = printerAddress != null ? printerAddress : targetAddress;
        return address != null && (sync ? connectSync(address) : connectAsync(address));
    }

    public void disconnect() {
        handleEvent(0x8, null);
    }

    @Override
    public PrinterParams getPrinterInfo() {
        return params;
    }

    void closeLink() {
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
