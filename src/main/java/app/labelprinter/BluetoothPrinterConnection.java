package app.labelprinter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import checks.Checks;
import events.ResultEvent;
import java.util.concurrent.Executor;
import app.connection.ExecutorJob;
import app.ui.ViewRunnable;
import app.platform.views.ViewAdapter;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.regex.Matcher;

/**
 * The stream fields are typed Object because send reuses them for an executor and a listener.
 * device and socket are static, so all instances share one link.
 */
public final class BluetoothPrinterConnection {
    public static BluetoothDevice device;
    public static BluetoothSocket socket;
    public Object outputStream;
    public Object inputStream;

    public BluetoothPrinterConnection(Matcher mMatcherIn, String intотправка) {
        Checks.checkNotNullParameter("input", intотправка);
        this.inputStream = mMatcherIn;
    }

    /**
     * 关闭蓝牙连接
     */
    public void close() {
        int level = TraceFlags.DEBUG_TAG_LEVEL;
        try {
            // Closes output, then input, then socket. The first failure skips the rest, yet
            // finally still clears all three, including the shared socket.
            if (outputStream != null)
                ((OutputStream) outputStream).close();
            if (null != inputStream)
                ((InputStream) inputStream).close();
            if (null != socket)
                socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            outputStream = null;
            inputStream = null;
            socket = null;
        }
    }

    public boolean isConnected() {
        return (null != socket) && socket.isConnected()
                && (null != (OutputStream) outputStream) && (null != (InputStream) inputStream);
    }

    /**
     * Unlike close, this keeps the field references after closing.
     */
    public void closeQuietly() {
        try {
            int level = TraceFlags.DEBUG_TAG_LEVEL;
            if (null != (OutputStream) outputStream) {
                ((OutputStream) outputStream).close();
            }
            if (null != (InputStream) inputStream) {
                ((InputStream) inputStream).close();
            }
            if (null != socket) {
                socket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 连接蓝牙
     */
    public boolean connect() {
        // The static device must be set first. Without it the NullPointerException is caught and
        // false is returned.
        long start = System.currentTimeMillis();

        try {
            device.getName();
            device.getAddress();
            Thread.currentThread().getId();
            int level = TraceFlags.DEBUG_TAG_LEVEL;

            // A link still open is closed before it is replaced
            if (socket != null) {
                closeQuietly();
            }
            // Connect to bluetooth printer with Insecure RFCOMM option
            socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

            // Wait 200ms before next action
            Thread.sleep(200);

            // Connect to bluetooth printer
            socket.connect();

            // connect blocks and throws on failure. This check only guards a socket that returned
            // without connecting.
            if (!socket.isConnected()) {
                return false;
            }
            long socketConnectedTime = System.currentTimeMillis();

            // Get input & output stream of bluetooth device
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();
        } catch (Exception e) {
            // Streams of an earlier link must not pass for this one. A failure before the socket
            // exists makes socket.close throw, and that is ignored here.
            outputStream = null;
            inputStream = null;
            try {
                e.getMessage();
                int level = TraceFlags.DEBUG_TAG_LEVEL;
                // Close socket (if any) quietly
                socket.close();
                socket = null;
            } catch (Exception e2) {
                // Ignore
            }
        }

        // Success is judged from the stream fields only, not from the socket.
        boolean ok = (null != (OutputStream) outputStream) && (null != (InputStream) inputStream);
        long current = System.currentTimeMillis();
        int level = TraceFlags.DEBUG_TAG_LEVEL;
        return ok;
    }

    // In this use the stream fields hold the executor and the listener
    public void send(ResultEvent result) {
        int code = result.code;
        Executor mse = (Executor) outputStream;
        ViewAdapter listener = (ViewAdapter) inputStream;

        // Code 0 posts the result as a ExecutorJob with 11. Any other code posts a ViewRunnable
        // carrying that code.
        if (code == 0) {
            mse.execute(new ExecutorJob(listener, result.result, 11, false));
        } else {
            mse.execute(new ViewRunnable(listener, code));
        }
    }

    public BluetoothPrinterConnection() {}
}
