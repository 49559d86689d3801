package printerport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import bluetooth.BluetoothUtils;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** The K300 printer's RFCOMM serial port: the socket, its streams and a buffered writer. */
public final class PrinterConnection {
    public static final UUID SPP_UUID = BluetoothUtils.SPP_UUID;

    public BluetoothAdapter adapter;
    public ReentrantReadWriteLock lock;
    public String address;
    public BluetoothSocket socket;
    public InputStream inputStream;
    public OutputStream outputStream;
    public BufferedOutputStream writer;

    /** Writes the bytes and flushes them to the printer; throws when the link fails. */
    public void send(Vector<Byte> data) throws IOException {
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        lock.writeLock().lock();
        try {
            writer.write(bytes);
            writer.flush();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Closes the streams and the socket; failures are ignored. */
    public void close() {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (IOException ignored) {
        }
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException ignored) {
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        writer = null;
        inputStream = null;
        outputStream = null;
        socket = null;
    }
}
