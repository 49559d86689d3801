/*
 * Drives the label_print method channel and the label_print_events event channel through a
 * MainActivity built by Robolectric, with PrinterStandIn printers registered by Bluetooth address,
 * and checks the answers, the events and the frames and pages those printers record. start() runs
 * before every test: it enables the shadow adapter, grants the Bluetooth and location permissions,
 * registers one printer at ADDRESS, sends native events into the shared events list and clears the
 * LabelPrinter singleton before the activity is built. call() invokes a method as Dart would and
 * blocks on a RecordedAnswer, so every result reads as "success X", "error CODE" or null when
 * nothing arrived in time. stop() disconnects and removes all printers, so no link or printer
 * carries into the next test. The last tests feed crafted byte blocks straight into the protocol
 * and connection classes.
 */
package app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import app.connection.ConnectionState;
import app.permissions.PluginUtils;
import app.labelprinter.ConnectionManager;
import app.labelprinter.FixedRateSession;
import app.labelprinter.FrameDecoder;
import app.labelprinter.PrintEngineFactory;
import app.labelprinter.PrinterConnection;
import app.labelprinter.ResponsePollProtocol;
import app.labelprinter.SerialHandshake;
import app.labelprinter.SimpleJob;
import app.labelprinter.StatusProtocol;
import app.labelprinter.model.PrinterFeatures;
import app.labelprinter.model.PrinterInfo;
import app.resources.RfidPrinterBase;
import com.cyvolio.pda.MainActivity;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import io.flutter.plugin.common.BinaryMessenger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import printers.PrinterStandIn;
import result.RecordedAnswer;

/** label_print's methods and label_print_events, against label printer stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelPrintChannelTest {
    /**
     * The one printer every test can reach; other addresses are either added inside a test or left
     * unregistered to produce failures.
     */
    static final String ADDRESS = "00:11:22:33:44:77";
    ActivityController<MainActivity> controller;
    /**
     * Every event the native side sends on any channel, in arrival order; the scan test compares
     * its whole toString, so any extra event fails it.
     */
    final List<Object> events = Collections.synchronizedList(new ArrayList<>());
    BluetoothAdapter adapter;

    @Before
    public void start() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabled here so scans and connects can run; permissionsAndAdapterOff disables it to get
        // BLUETOOTH_DISABLED.
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        // This printer is listed by getBondedDevices with bondState=12 without further setup, so
        // it starts out bonded.
        PrinterStandIn.add("label", ADDRESS, "B21-L");
        // Takes the place of the Dart side: method calls sent from native code are dropped and
        // only events are kept.
        BinaryMessenger.dart = new BinaryMessenger.Dart() {
            @Override
            public void invoked(String channel, String method, Object arguments) {
            }

            @Override
            public void event(String channel, Object event) {
                events.add(event);
            }
        };
        // The SDK's entry point is a process-wide singleton; each test starts a new process's app.
        app.labelprinter.LabelPrinter.instance = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Subscribes to the event channel so that scan events reach the event callback above.
        controller.get().getFlutterEngine().getDartExecutor().listen("com.cyvolio.pda/label_print_events");
    }

    @After
    public void stop() {
        // Runs even after tests that never connected; its answer is not checked.
        call("disconnect", null);
        BinaryMessenger.dart = null;
        PrinterStandIn.removeAll();
    }

    /** Calls label_print as Dart would; waits up to ms for the answer ("success X" or "error CODE"). */
    String call(String method, Object arguments, long ms) {
        RecordedAnswer answer = new RecordedAnswer();
        controller.get().getFlutterEngine().getDartExecutor().call("com.cyvolio.pda/label_print", method, arguments, answer);
        // await returns null when no answer came within ms, which the pairing tests use to show
        // that an answer is being held back.
        return answer.await(ms);
    }

    String call(String method, Object arguments) {
        // The 20-second default leaves room for connects and print jobs that exchange several
        // frames with the printer.
        return call(method, arguments, 20000);
    }

    static Map<String, Object> address(String address) {
        Map<String, Object> map = new HashMap<>();
        map.put("address", address);
        return map;
    }

    @Test
    public void scanSendsStartedEachPrinterOnceAndFinished() {
        // A second printer with an empty name; the expected events hold only the printer at
        // ADDRESS, so this one is not reported.
        PrinterStandIn.add("label", "00:11:22:33:44:78", "");
        assertEquals("success true", call("startScan", null));
        // A repeat of a device already reported, and a BLE-only device, are not reported.
        BluetoothDevice ble = adapter.getRemoteDevice("00:11:22:33:44:79");
        shadowOf(ble).setName("B21-BLE");
        shadowOf(ble).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // Broadcasts ACTION_FOUND once more for ADDRESS and once for the LE-only device; both must
        // be dropped.
        for (BluetoothDevice device : Arrays.asList(adapter.getRemoteDevice(ADDRESS), ble)) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        // Delivers the queued broadcasts before events is read.
        shadowOf(Looper.getMainLooper()).idle();
        // scanStarted and scanFinished frame the single device map; bondState=12 is
        // BluetoothDevice.BOND_BONDED.
        assertEquals("[scanStarted, {name=B21-L, address=" + ADDRESS + ", bondState=12, isIxlebex=true}, scanFinished]", events.toString());
        assertEquals("success true", call("stopScan", null));
    }

    @Test
    public void permissionsAndAdapterOff() {
        // Denying BLUETOOTH_CONNECT alone is enough for both startScan and getBondedDevices to
        // refuse.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("error PERMISSION_DENIED", call("startScan", null));
        assertEquals("error PERMISSION_DENIED", call("getBondedDevices", null));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // With the permission back, the disabled adapter is what gets reported, under its own
        // code.
        shadowOf(adapter).setEnabled(false);
        assertEquals("error BLUETOOTH_DISABLED", call("startScan", null));
    }

    @Test
    public void bondedDevicesAndPairing() {
        assertEquals("success [{name=B21-L, address=" + ADDRESS + ", bondState=12, isIxlebex=true}]", call("getBondedDevices", null));
        assertEquals("success true", call("pair", address(ADDRESS)));
        // An unbonded printer's pairing is answered when the bond is made, or refused.
        PrinterStandIn.bond(ADDRESS, BluetoothDevice.BOND_NONE);
        shadowOf(Looper.getMainLooper()).idle();
        // After only 100 ms the answer is still null: pairing an unbonded printer stays unanswered
        // while no bond exists.
        assertEquals(null, call("pair", address(ADDRESS), 100));
        PrinterStandIn.bond(ADDRESS, BluetoothDevice.BOND_BONDED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("success [{name=B21-L, address=" + ADDRESS + ", bondState=12, isIxlebex=true}]", call("getBondedDevices", null));
        // An unregistered address ends in PAIRING_FAILED, and missing arguments end in
        // INVALID_ARGUMENT.
        assertEquals("error PAIRING_FAILED", call("pair", address("00:11:22:33:44:99")));
        assertEquals("error INVALID_ARGUMENT", call("pair", null));
    }

    @Test
    public void pairAnswersWhenTheBondStateChanges() {
        PrinterStandIn.bond(ADDRESS, BluetoothDevice.BOND_NONE);
        shadowOf(Looper.getMainLooper()).idle();
        RecordedAnswer answer = new RecordedAnswer();
        // Called with its own RecordedAnswer so the answer can be read after the call returns,
        // once the bond changes.
        controller.get().getFlutterEngine().getDartExecutor().call("com.cyvolio.pda/label_print", "pair", address(ADDRESS), answer);
        shadowOf(Looper.getMainLooper()).idle();
        // No text yet: the pair call waits for the bond state to change.
        assertEquals(null, answer.text);
        PrinterStandIn.bond(ADDRESS, BluetoothDevice.BOND_BONDED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("success true", answer.text);
    }

    @Test
    public void connectIsConnectedAndDisconnectFollowTheLink() {
        assertEquals("success false", call("isConnected", null));
        // Printing before any connect is refused with NOT_CONNECTED, even for an empty argument
        // map.
        assertEquals("error NOT_CONNECTED", call("printPriceLabel", new HashMap<>()));
        assertEquals("success true", call("connect", address(ADDRESS)));
        assertEquals("success true", call("isConnected", null));
        // The SDK polls the printer's status over the link.
        long end = System.currentTimeMillis() + 5000;
        while (!PrinterStandIn.at(ADDRESS).received.contains("frame DC 01") && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertTrue(PrinterStandIn.at(ADDRESS).received.contains("frame DC 01"));
        assertEquals("success true", call("disconnect", null));
        assertEquals("success false", call("isConnected", null));
        // An unregistered address answers success false rather than an error, while a missing
        // address is INVALID_ARGUMENT.
        assertEquals("success false", call("connect", address("00:11:22:33:44:99")));
        assertEquals("error INVALID_ARGUMENT", call("connect", null));
    }

    /**
     * Arguments for printPriceLabel; only labelSize differs between calls, and the prices are
     * passed as a double and an int.
     */
    static Map<String, Object> label(String labelSize) {
        Map<String, Object> map = new HashMap<>();
        map.put("productName", "Milk");
        map.put("productDescription", "1 L");
        map.put("printDescription", false);
        map.put("marketPrice", 2.5);
        map.put("sellingPrice", 2);
        map.put("barcode", "123456789012");
        map.put("distributionCategoryCode", "A1");
        map.put("labelSize", labelSize);
        return map;
    }

    /** The dots of a printed page (rows of 1-bit bytes, 1 = black) left of and right of column x. */
    static int[] inkAround(File pbm, int x) throws IOException {
        // The file is binary PBM: a magic line, a "width height" line, then packed rows; the
        // header is split from the first 20 bytes, so both lines must fit inside them.
        byte[] data = Files.readAllBytes(pbm.toPath());
        String[] header = new String(data, 0, 20, StandardCharsets.US_ASCII).split("\n");
        String[] size = header[1].split(" ");
        int width = Integer.parseInt(size[0]);
        int height = Integer.parseInt(size[1]);
        // Skips both header lines and their two newlines; for lines "P4" and "400 480" the offset
        // is 2 + 7 + 2 = 11.
        int offset = header[0].length() + header[1].length() + 2;
        int[] ink = new int[2];
        for (int y = 0; y < height; y++) {
            for (int i = 0; i < width; i++) {
                // Each row takes width / 8 bytes, so width must be a multiple of 8; bits are read
                // from the most significant one, so column 9 is byte 1 with mask 0x40.
                if ((data[offset + y * (width / 8) + i / 8] & (0x80 >> (i % 8))) != 0) {
                    // ink[0] counts black dots in columns below x, ink[1] those at x and beyond.
                    ink[i < x ? 0 : 1]++;
                }
            }
        }
        return ink;
    }

    @Test
    public void printPriceLabelPrintsOnePageAndAnswersSuccess() throws IOException {
        assertEquals("success true", call("connect", address(ADDRESS)));
        PrinterStandIn printer = PrinterStandIn.at(ADDRESS);
        assertEquals("success true", call("printPriceLabel", label("50x60")));
        // One copy, one page: the page request that follows the drawn page is not answered.
        assertEquals(1, Collections.frequency(printer.received, "frame 01 0001"));
        assertEquals(1, Collections.frequency(printer.received, "frame A5 01"));
        assertTrue(printer.received.containsAll(Arrays.asList("frame A6 01", "frame F3 01")));
        // Exactly one page file was recorded for the single job.
        assertEquals(1, printer.pages.size());
        // 50x60 draws right of its dashed line at 60 mm (480 dots); other sizes from 10 mm.
        int[] narrow = inkAround(printer.pages.get(0), 470);
        assertEquals(0, narrow[0]);
        assertTrue(narrow[1] > 1000);
        assertEquals("success true", call("printPriceLabel", label("100x60")));
        assertTrue(inkAround(printer.pages.get(1), 470)[0] > 1000);
    }

    @Test
    public void printerErrorsAnswerPrintErrorWithTheirCode() throws ReflectiveOperationException, IOException {
        assertEquals("success true", call("connect", address(ADDRESS)));
        PrinterStandIn printer = PrinterStandIn.at(ADDRESS);
        assertEquals("success true", call("printPriceLabel", label("100x60")));
        // With the cover reported open, the next job fails and is answered PRINT_ERROR with
        // details errorCode=1.
        printer.set("coverClosed", 0);
        RecordedAnswer answer = new RecordedAnswer();
        // Called directly so that answer.details can be read as well as the text.
        controller.get().getFlutterEngine().getDartExecutor().call("com.cyvolio.pda/label_print", "printPriceLabel", label("50x60"), answer);
        assertEquals("error PRINT_ERROR", answer.await(20000));
        assertEquals("errorCode=1", answer.details);
        // Still one page: the failed job recorded none.
        assertEquals(1, printer.pages.size());
        // The failed job sends nothing after its end; the next job prints its own page once.
        printer.set("coverClosed", 1);
        assertEquals("success true", call("printPriceLabel", label("100x60")));
        // Two of the three jobs sent the A5 frame and recorded a page; the failed job did neither.
        assertEquals(2, Collections.frequency(printer.received, "frame A5 01"));
        assertEquals(2, printer.pages.size());
        // Page 1 comes from the third job, a 100x60 label with ink left of column 470.
        assertTrue(inkAround(printer.pages.get(1), 470)[0] > 1000);
    }

    @Test
    public void usedUpRfidLabelsAreReportedToThePrinter() throws ReflectiveOperationException {
        // B21 and B3S printers skip the check; others that report RFID support have their labels read.
        PrinterStandIn.add("label", "00:11:22:33:44:80", "D11-L");
        assertEquals("success true", call("connect", address("00:11:22:33:44:80")));
        PrinterStandIn labels = PrinterStandIn.at("00:11:22:33:44:80");
        // A static field shared by all tests; the finally block puts it back to 0 whatever
        // happens.
        printer.BluetoothPrinterConnection.protocolVersion = 1024;
        try {
            assertEquals("success true", call("printPriceLabel", label("50x60")));
            // After the first job the printer has received the 21 03 frame.
            assertTrue(labels.received.contains("frame 21 03"));
            labels.set("rfidUsedMetres", 500);
            assertEquals("success true", call("printPriceLabel", label("50x60")));
            // Once the printer reports 500 used metres, the next job sends the 21 FE frame.
            assertTrue(labels.received.contains("frame 21 FE"));
        } finally {
            printer.BluetoothPrinterConnection.protocolVersion = 0;
        }
    }

    @Test
    public void printersOfEachNameClassConnect() {
        // One name of each naming form; each printer gets its own address ending in its loop
        // index.
        String[] names = {"B11-12345678", "B3_1234", "T2S-0001", "D11-L"};
        for (int i = 0; i < names.length; i++) {
            String address = "00:11:22:33:45:0" + i;
            PrinterStandIn.add("label", address, names[i]);
            // The printer name is the assertion message, so a failure shows which name did not
            // connect.
            assertEquals(names[i], "success true", call("connect", address(address)));
            // Disconnecting between printers means each connect starts with no link open.
            assertEquals("success true", call("disconnect", null));
        }
    }

    /**
     * A 100-byte status block with the job status frame 55 55 B3 08 (value 1, status 0, signal 0,
     * no error, job status 2), its check byte and AA AA at start.
     */
    static byte[] statusBlock(int start) {
        // The frame sits in a zeroed 100-byte block at index start; a start of 1 leaves one stray
        // zero byte before it.
        byte[] block = new byte[100];
        byte[] frame = {85, 85, -77, 8, 0, 1, 0, 0, 0, 0, 0, 2, 0, -86, -86};
        // The check byte at index 12 is the XOR of bytes 2 to 11, starting from 0: B3 ^ 08 ^ 01 ^
        // 02 gives B8, stored as -72.
        for (int i = 2; i < 12; i++) {
            frame[12] ^= frame[i];
        }
        System.arraycopy(frame, 0, block, start, frame.length);
        return block;
    }

    @Test
    public void printerRepliesAreReadWhereverTheirFrameStarts() {
        // The job's status poll finds the job printed (status 2) after a stray byte too.
        for (app.labelprinter.BaseSession session : Arrays.asList(new FixedRateSession(), new FrameDecoder())) {
            // Each session is given state 1 and in-memory streams, then reads one reply; both
            // classes must end with statusCode 2.
            session.state.set(1);
            session.output = new ByteArrayOutputStream();
            session.input = new ByteArrayInputStream(statusBlock(1));
            session.processResponse();
            assertEquals(session.getClass().getSimpleName(), 2, session.statusCode);
        }
        assertTrue(RfidPrinterBase.matchesFrame(statusBlock(1), PluginUtils.commandBytesA0));
        // Frames cut off by the block's end: status frames, an error frame 55 55 DB 01.
        byte[][] headers = {{85, 85, -77, 8}, {85, 85, -77, 8}, {85, 85, -37, 1}};
        int[] starts = {90, 91, 96};
        for (int i = 0; i < starts.length; i++) {
            byte[] tail = new byte[100];
            System.arraycopy(headers[i], 0, tail, starts[i], 4);
            ResponsePollProtocol poll = new ResponsePollProtocol();
            poll.state.set(1);
            poll.output = new ByteArrayOutputStream();
            poll.input = new ByteArrayInputStream(tail);
            // No assertion here: these truncated frames only have to be read without an exception.
            poll.processResponse();
        }
        // A status header five bytes before the end has no second status byte.
        byte[] cut = {0, 0, 85, 85, -32, 1, 44};
        // Both parsers return -1 when the header leaves too few bytes for a status value.
        assertEquals(-1, new StatusProtocol().parseStatus(cut));
        assertEquals(-1, new SerialHandshake().parseStatus(cut));
        // With enough bytes after the header, SerialHandshake returns a value, 300 for these
        // bytes.
        assertEquals(300, new SerialHandshake().parseStatus(new byte[]{0, 85, 85, -32, 2, 1, 44, 0}));
        // No info frame in the reply: printer info unsupported.
        assertEquals(-1, RfidPrinterBase.parseMediaInfo(new byte[40]).isSupportGetPrinterInfo);
        // Key functions: five bytes a key.
        PrinterFeatures features = new PrinterFeatures();
        // Field 24 with ten bytes holds two five-byte entries; their first bytes, 1 at index 0 and
        // 2 at index 5, become the keys.
        PrinterFeatures.parseField(features, 24, new byte[]{1, 1, 0, 0, 0, 2, 3, 0, 0, 0});
        assertEquals("[1, 2]", features.keyFunction.keySet().toString());
    }

    @Test
    public void printerLinksCloseTwiceAndJobsEndAfterAReset() {
        printer.SerialPrinterConnection serial = new printer.SerialPrinterConnection();
        serial.status = new PrinterInfo();
        // A second close must not throw, and no print is in progress afterwards.
        serial.close();
        serial.close();
        assertFalse(serial.isPrintInProgress());
        printer.BluetoothPrinterConnection bluetooth = new printer.BluetoothPrinterConnection();
        bluetooth.close();
        assertFalse(bluetooth.isPrintInProgress());
        // A link closed quietly and then out of reach does not pass for connected.
        app.labelprinter.BluetoothPrinterConnection link = new app.labelprinter.BluetoothPrinterConnection();
        // A static device, shared by every instance; connect succeeds while PrinterStandIn holds a
        // printer at that address.
        app.labelprinter.BluetoothPrinterConnection.device = adapter.getRemoteDevice(ADDRESS);
        assertTrue(link.connect());
        link.closeQuietly();
        PrinterStandIn.removeAll();
        // After a quiet close and removal of every printer, connect returns false rather than
        // reusing the old link.
        assertFalse(link.connect());
        ConnectionManager listener = new ConnectionManager();
        listener.state = new ConnectionState();
        // A no-op listener, so the job can report state changes during reset and stop.
        listener.state.listener = event -> { };
        // Only createHandler returns an object, a SimpleJob; the printer and status reader are
        // null.
        PrinterConnection job = new PrinterConnection(new ByteArrayOutputStream(), new ByteArrayInputStream(new byte[0]), new PrintEngineFactory() {
            @Override
            public app.pipe.PipeHandler createPrinter() {
                return null;
            }

            @Override
            public app.pipe.PipeOutput createStatusReader() {
                return null;
            }

            @Override
            public app.pipe.PipeStep createHandler() {
                return new SimpleJob();
            }
        }, listener);
        job.reset();
        job.stop();
        // reset followed by stop leaves state 0 and no print executor.
        assertEquals(0, job.state);
        assertNull(job.printExecutor);
    }

    @Test
    public void aBondedPrinterOutOfReachLeavesNoHalfMadeLink() throws InterruptedException {
        app.labelprinter.BluetoothConnection link = new app.labelprinter.BluetoothConnection();
        // An unregistered address, so any connect attempt the bond broadcast starts cannot reach a
        // printer.
        link.device = adapter.getRemoteDevice("00:11:22:33:44:99");
        Intent bonded = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, link.device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        new app.bluetooth.MultiBroadcastReceiver(9, link).onReceive(RuntimeEnvironment.getApplication(), bonded);
        // Gives any connect started by the broadcast a second to fail before the link's fields are
        // checked.
        Thread.sleep(1000);
        assertNull(link.socket);
        assertNull(link.input);
        assertNull(link.output);
    }
}
