/*
 * Drives the print method channel through a real MainActivity under Robolectric, with Bluetooth
 * enabled and a test printer registered at ADDRESS. Each call goes through the Dart executor and
 * blocks for the recorded answer. printed() collects the text commands the test printer received,
 * up to a PRINT line. The tests cover the connect rules, the price, price-change, debug and
 * generic label calls, and the plugin's millimetre-to-dot and price-formatting helpers.
 */
package app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import com.cyvolio.pda.MainActivity;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import printers.PrinterStandIn;
import result.RecordedAnswer;

/** The k300_print channel against a TSPL printer stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class K300PrintTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    ActivityController<MainActivity> controller;
    PrinterStandIn printer;

    @Before
    public void start() {
        // Bluetooth is switched on before the activity and its plugins are created.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        printer = PrinterStandIn.add("k300", ADDRESS, "K300-4455");
        // setup() runs create, start and resume, so the activity's Flutter engine is ready for
        // call().
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stop() {
        // Disconnecting after every test keeps one test's link out of the next; removeAll then
        // drops the registered printers.
        call("disconnect", null);
        PrinterStandIn.removeAll();
    }

    /** Calls k300_print as Dart would and waits for the answer ("success X" or "error CODE"). */
    String call(String method, Object arguments) {
        RecordedAnswer answer = new RecordedAnswer();
        controller.get().getFlutterEngine().getDartExecutor().call("com.cyvolio.pda/k300_print", method, arguments, answer);
        // The wait for the answer is capped at 20000 ms.
        return answer.await(20000);
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate key and value, so an odd count throws ArrayIndexOutOfBoundsException
        // when it reads the value for the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** The commands the printer got up to its PRINT line, BITMAP headers cut at the coordinates. */
    List<String> printed() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Polls every 5 ms for up to 5 s; if no PRINT line arrives, the lines received so far are
        // still returned.
        while (printer.received.stream().noneMatch(line -> line.startsWith("PRINT")) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        List<String> lines = new ArrayList<>(printer.received);
        // Clearing means the next printed() sees only the commands sent after this one.
        printer.received.clear();
        return lines;
    }

    void connect() {
        assertEquals("success true", call("connect", map("address", ADDRESS)));
    }

    @Test
    public void connectIsConnectedAndDisconnectFollowTheLink() {
        // Before any connect the plugin reports no link.
        assertEquals("success false", call("isConnected", null));
        connect();
        assertEquals("success true", call("isConnected", null));
        assertEquals("success true", call("disconnect", null));
        assertEquals("success false", call("isConnected", null));
    }

    @Test
    public void connectRules() {
        assertEquals("error INVALID_ARGUMENT", call("connect", map("address", "  ")));
        // An address with no printer behind it answers false, not an error.
        assertEquals("success false", call("connect", map("address", "00:11:22:33:44:66")));
        connect();
        // The same address with a live link answers at once, even while another connect is pending.
        controller.get().k300Printer.connectInProgress.set(true);
        // The padded address still counts as the connected one, so the spaces around it are
        // trimmed before the comparison.
        assertEquals("success true", call("connect", map("address", " " + ADDRESS + " ")));
        assertEquals("error CONNECTION_BUSY", call("connect", map("address", "00:11:22:33:44:66")));
        controller.get().k300Printer.connectInProgress.set(false);
        // A failed connect to another printer leaves the plugin disconnected.
        assertEquals("success false", call("connect", map("address", "00:11:22:33:44:66")));
        assertEquals("success false", call("isConnected", null));
    }

    @Test
    public void printPriceLabelSendsTheDrawnLabel() throws Exception {
        // Printing without a link answers false, not an error.
        assertEquals("success false", call("printPriceLabel", map("productName", "Tea", "sellingPrice", 9.9)));
        connect();
        assertEquals("success true", call("printPriceLabel", map("productName", "Tea", "marketPrice", 12, "sellingPrice", 9.9, "barcode", "4891234567890")));
        // The first seven commands are the label setup, ending with CLS.
        assertEquals(Arrays.asList("SIZE 78.0 mm,48.0 mm", "GAP 2.0 mm,0 mm", "DENSITY 8", "SPEED 4", "DIRECTION 1", "REFERENCE 0,0", "CLS"), printed().subList(0, 7));
        byte[] page = Files.readAllBytes(printer.pages.get(0).toPath());
        assertTrue("the label has ink", countInk(page) > 500);
    }

    static int countInk(byte[] pbm) {
        int ink = 0;
        // This loop covers the last 1000 bytes, and does not run at all when the file is shorter,
        // since i then starts below 0.
        for (int i = pbm.length - 1000; i >= 0 && i < pbm.length; i++) {
            ink += Integer.bitCount(pbm[i] & 0xFF);
        }
        // Starting at 20 counts every byte after the first 20, so bytes in the tail are counted by
        // both loops.
        for (int i = 20; i < pbm.length; i++) {
            ink += Integer.bitCount(pbm[i] & 0xFF);
        }
        return ink;
    }

    @Test
    public void priceRulesAndLabelSizes() throws Exception {
        connect();
        assertEquals("error INVALID_ARGUMENT", call("printPriceLabel", map("productName", "Tea", "sellingPrice", -1)));
        // The description label needs a description, and skips the price check.
        assertEquals("success false", call("printPriceLabel", map("labelSize", "description", "sellingPrice", -1)));
        assertEquals("success true", call("printPriceLabel", map("labelSize", "description", "productDescription", "Fresh", "sellingPrice", -1)));
        assertTrue(printed().contains("BITMAP 0,0,78,383,0 -> " + printer.pages.get(0).getPath()));
        for (String size : new String[] {"48x48", "38x48", "unknown"}) {
            assertEquals(size, "success true", call("printPriceLabel", map("labelSize", size, "productName", "Tea", "sellingPrice", 5)));
            // Index 8 is the ninth command, so every size, the unknown one included, sends eight
            // commands before PRINT 1,1.
            assertEquals(size, "PRINT 1,1", printed().get(8));
        }
    }

    @Test
    public void printPriceChangeAndDebugLabels() throws Exception {
        connect();
        assertEquals("success true", call("printPriceChangeLabel", map("productName", "Tea", "marketPrice", 12, "sellingPrice", 8)));
        assertEquals("PRINT 1,1", printed().get(8));
        assertEquals("success true", call("printDebugLabel", null));
        assertEquals("PRINT 1,1", printed().get(8));
        // One page file is written per printed label: the price-change label and the debug label.
        assertEquals(2, printer.pages.size());
    }

    @Test
    public void printLabelWritesEachElementKind() throws Exception {
        connect();
        // dpi, gap and direction are left out, so the expected GAP 0.0 mm and the dot positions
        // below come from the plugin's defaults.
        Map<String, Object> layout = map("widthMm", 50, "heightMm", 30, "density", 12, "speed", 3, "copies", 2);
        List<Object> elements = Arrays.asList(
                map("type", "text", "xMm", 2, "yMm", 2, "maxWidthMm", 46, "text", "Rice"),
                map("type", "line", "xMm", 2, "yMm", 10, "widthMm", 46, "heightMm", 0.5),
                map("type", "barcode", "xMm", 2, "yMm", 12, "data", "4890000000017", "barcodeType", "code_39"),
                map("type", "qrcode", "xMm", 36, "yMm", 12, "data", "p/17"));
        assertEquals("success true", call("printLabel", map("layout", layout, "elements", elements)));
        List<String> lines = printed();
        assertEquals(Arrays.asList("SIZE 50.0 mm,30.0 mm", "GAP 0.0 mm,0 mm", "DENSITY 12", "SPEED 3"), lines.subList(0, 4));
        assertTrue(lines.get(7), lines.get(7).startsWith("BITMAP 15,15,"));
        // The positions match mmToDots at 203 dpi, which truncates: 10 mm is 79.9 dots, so 79; 46
        // mm gives 367, 0.5 mm gives 3, 12 mm gives 95, and 36 mm gives 287.
        assertEquals(Arrays.asList("BAR 15,79,367,3", "BARCODE 15,95,\"39\",79,0,0,3,6,\"4890000000017\"",
                "QRCODE 287,95,M,4,A,0,\"p/17\"", "PRINT 2,1"), lines.subList(8, 12));
        List<Object> quoted = Arrays.asList(map("type", "barcode", "data", "a\"b"));
        // Data holding a double quote is refused outright, not escaped.
        assertEquals("error INVALID_ARGUMENT", call("printLabel", map("layout", layout, "elements", quoted)));
    }

    @Test
    public void mmToDotsAndFormatPrice() {
        // 78 mm at 203 dpi is 78 / 25.4 * 203 = 623.4, and 2 mm is 15.98 but is expected as 15, so
        // the result is truncated, not rounded; negative input gives 0.
        assertEquals(623, K300PrintPlugin.mmToDots(78, 203));
        assertEquals(15, K300PrintPlugin.mmToDots(2, 203));
        assertEquals(0, K300PrintPlugin.mmToDots(-2, 203));
        // Whole prices lose the .0, while fractional ones keep their digits as given.
        assertEquals("12", K300PrintPlugin.formatPrice(12.0));
        assertEquals("12.5", K300PrintPlugin.formatPrice(12.5));
        assertEquals("12.34", K300PrintPlugin.formatPrice(12.34));
    }
}
