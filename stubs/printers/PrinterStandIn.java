// Stand-in for a Bluetooth label printer (the device cannot be had here): bonded and visible on
// Robolectric's Bluetooth adapter under its address and name, it accepts each RFCOMM link to that
// address, reads what the app sends, answers in its protocol and prints
// one "<< printer ADDRESS ..." line per command it gets. Subclasses speak the protocols.
package printers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public abstract class PrinterStandIn {
    /** The printers in reach, by address. */
    static final Map<String, PrinterStandIn> PRINTERS = Collections.synchronizedMap(new LinkedHashMap<>());
    static final File OUTPUT = new File("target/run");

    public final String address;
    public final String name;
    /** Every command line this printer got, as printed. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** The images it printed. */
    public final List<File> pages = Collections.synchronizedList(new ArrayList<>());
    Replies toApp;
    /** What the app has sent that no complete command has taken yet. */
    final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    protected PrinterStandIn(String address, String name) {
        this.address = address;
        this.name = name;
    }

    /** Puts a printer of the kind (k300, label, dz) in reach, bonded to this phone. */
    public static PrinterStandIn add(String kind, String address, String name) {
        PrinterStandIn printer;
        switch (kind) {
            case "k300":
                printer = new K300Printer(address, name);
                break;
            case "label":
                printer = new LabelPrinter(address, name);
                break;
            case "dz":
                printer = new DzPrinter(address, name);
                break;
            default:
                throw new IllegalArgumentException("no printer kind " + kind);
        }
        PRINTERS.put(address, printer);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        bond(address, BluetoothDevice.BOND_BONDED);
        return printer;
    }

    /** The stack's part of pairing: the device's bond state becomes state, and BOND_STATE_CHANGED goes out. */
    public static void bond(String address, int state) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        int previous = device.getBondState();
        // Jumps straight to the given state with at most one broadcast, whereas pairing on a
        // device passes through BOND_BONDING first and sends a broadcast for that step too.
        shadowOf(device).setBondState(state);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.remove(device);
        if (state == BluetoothDevice.BOND_BONDED) {
            bonded.add(device);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        if (previous != state) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                    .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
        }
    }

    /** Sets one of the printer's int state fields (e.g. coverClosed 0). */
    public void set(String field, int value) throws ReflectiveOperationException {
        getClass().getField(field).setInt(this, value);
    }

    static Thread clock;

    /**
     * Keeps Robolectric's clock moving with real time, so that delayed messages on background
     * loopers (the printer SDK's work thread) come due as on a device.
     */
    public static synchronized void runClock() {
        if (clock != null) {
            return;
        }
        clock = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(5);
                    ShadowSystemClock.advanceBy(Duration.ofMillis(5));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "clock");
        clock.setDaemon(true);
        clock.start();
    }

    public static synchronized void stopClock() {
        if (clock != null) {
            clock.interrupt();
            clock = null;
        }
    }

    public static PrinterStandIn at(String address) {
        return PRINTERS.get(address);
    }

    public static void removeAll() {
        PRINTERS.clear();
    }

    /** A new RFCOMM socket to the device; connect() fails when no printer is at its address. */
    static BluetoothSocket socketTo(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
                ReflectionHelpers.ClassParameter.from(BluetoothDevice.class, device));
        PrinterStandIn printer = PRINTERS.get(device.getAddress());
        if (printer == null) {
            // Nothing answers the page: connect() fails as on a closed socket.
            shadowOf(socket).setConnectException(new IOException("no printer at " + device.getAddress()));
            socket.close();
        } else {
            printer.accept(socket);
        }
        return socket;
    }

    void accept(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        // The printer's answers wait in a buffer any app thread may read: the socket's own pipe
        // refuses writes once the last thread that read from it has ended.
        Replies replies = new Replies();
        ReflectionHelpers.setField(shadow, "inputStream", replies);
        // What the app writes reaches the printer on the writing thread, as a serial link hands it on.
        shadow.setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) throws IOException {
                if (!socket.isConnected()) {
                    throw new IOException("socket closed");
                }
                synchronized (PrinterStandIn.this) {
                    toApp = replies;
                    pending.write(bytes, offset, length);
                    byte[] data = pending.toByteArray();
                    int used = consume(data);
                    pending.reset();
                    pending.write(data, used, data.length - used);
                }
            }

            @Override
            public void close() {
                synchronized (PrinterStandIn.this) {
                    replies.close();
                    linkClosed();
                }
            }
        });
    }

    /** Takes the complete commands at the start of what the app has sent; returns how many bytes they filled. */
    protected abstract int consume(byte[] data) throws IOException;

    protected void linkClosed() {
    }

    protected void answer(byte[] bytes) {
        toApp.add(bytes);
    }

    /** What the printer has sent that the app has not read yet. */
    static final class Replies extends InputStream {
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private byte[] unread = new byte[0];
        private int position;
        private boolean closed;

        synchronized void add(byte[] bytes) {
            buffer.write(bytes, 0, bytes.length);
            notifyAll();
        }

        private void take() {
            if (position == unread.length && buffer.size() > 0) {
                unread = buffer.toByteArray();
                buffer.reset();
                position = 0;
            }
        }

        @Override
        public synchronized int available() {
            take();
            return unread.length - position;
        }

        @Override
        public synchronized int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public synchronized int read(byte[] bytes, int offset, int length) throws IOException {
            while (available() == 0) {
                if (closed) {
                    return -1;
                }
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new java.io.InterruptedIOException();
                }
            }
            int count = Math.min(length, unread.length - position);
            System.arraycopy(unread, position, bytes, offset, count);
            position += count;
            return count;
        }

        @Override
        public synchronized void close() {
            closed = true;
            notifyAll();
        }
    }

    protected void print(String line) {
        received.add(line);
        System.out.println("<< printer " + address + " " + line);
    }

    /** Writes a 1-bit image (rows of bytes, most significant bit leftmost, 1 = black) as a PBM file. */
    protected File writePage(byte[] rows, int widthBytes, int height) throws IOException {
        OUTPUT.mkdirs();
        File file = new File(OUTPUT, address.replace(":", "") + "-" + (pages.size() + 1) + ".pbm");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(("P4\n" + widthBytes * 8 + " " + height + "\n").getBytes(StandardCharsets.US_ASCII));
            out.write(rows, 0, widthBytes * height);
        }
        pages.add(file);
        return file;
    }
}
