/*
 * Drives PrinterJsBridge through the calls a web page makes, against printers that PrinterStandIn
 * registers and a clock it keeps running. Printing tests open a DzPrinter by name, draw with
 * drawLabel and commit. They then poll with await until the printer's received log or pages list
 * shows the result. Drawing tests need no printer: they end the page and count dark pixels with
 * ink in boxes given in dots, about 8 per millimetre at 203 dpi. PrinterStandIn is used through
 * static calls, so stop clears its printers and clock after every test.
 */
package app.printer.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import printers.DzPrinter;
import printers.PrinterStandIn;

/** The JavaScript printer API as a web page calls it: printers, jobs and pages, drawing, item settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterJsBridgeTest {
    /**
     * A fresh bridge for each test, made in start and quit in stop.
     */
    PrinterJsBridge bridge;

    @Before
    public void start() {
        bridge = new PrinterJsBridge(null);
    }

    @After
    public void stop() {
        // Runs after every test, failed or not, so no open bridge, registered printer or running
        // clock is left for the next test.
        bridge.quit();
        PrinterStandIn.removeAll();
        PrinterStandIn.stopClock();
    }

    /**
     * The address of the printer dz registers; the tests open it by its name, DT-12301234, not by
     * this.
     */
    static final String ADDRESS = "00:11:22:33:44:56";

    /** A DzPrinter stand-in in reach; the SDK's work thread runs on Robolectric's clock, kept moving. */
    static DzPrinter dz() {
        PrinterStandIn.runClock();
        // Registered as kind dz under ADDRESS with the name DT-12301234, which openPrinterSync
        // later looks up.
        return (DzPrinter) PrinterStandIn.add("dz", ADDRESS, "DT-12301234");
    }

    /**
     * Starts a 40 x 30 mm unrotated job and puts text and a barcode on it, so the printing tests
     * commit a page with something on it.
     */
    void drawLabel() {
        assertTrue(bridge.startJob(40, 30, 0));
        assertTrue(bridge.drawText("Hello", 2, 2, 20, 6, 4));
        assertTrue(bridge.draw1DBarcode("12345678", 20, 2, 20, 30, 8, 3));
    }

    /**
     * Polls every 20 ms for up to 10 seconds, so a caller's assertTrue fails only after the full
     * wait and work on other threads gets that long to show.
     */
    static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so one that turns true right at the
        // deadline still passes.
        return condition.getAsBoolean();
    }

    @Test
    public void openPrintAndClose() throws Exception {
        DzPrinter printer = dz();
        // A name that no registered printer has is refused.
        assertFalse("no such printer", bridge.openPrinterSync("DT-99999999"));
        assertTrue(bridge.openPrinterSync("DT-12301234"));
        assertTrue(bridge.isPrinterOpened());
        assertEquals("DT-12301234", bridge.getPrinterName());
        // Opening sends a handshake the printer logs as info, probe and init 1; containsAll
        // ignores their order and anything else logged.
        assertTrue(printer.received.containsAll(java.util.Arrays.asList("info", "probe", "init 1")));
        drawLabel();
        assertTrue(bridge.commitJob());
        // Printing finishes off the test's thread, so the test waits for the page instead of
        // checking at once.
        assertTrue(await(() -> printer.pages.size() == 1));
        // The printer logs the page size together with the file it wrote; the printed page is 320
        // dots wide, a whole 40 bytes, against the 319 of the drawn bitmap.
        assertTrue(printer.received.contains("page 320x239 -> " + printer.pages.get(0)));
        // The page as printed: the text top left, the barcode below it.
        byte[] pbm = java.nio.file.Files.readAllBytes(printer.pages.get(0).toPath());
        // Only the last 40 x 239 = 9560 bytes are pixels, one bit per dot and 40 bytes to a
        // 320-dot row; anything before them is the file's header.
        int body = pbm.length - 40 * 239;
        int dots = 0;
        for (int i = body; i < pbm.length; i++) {
            // Counts set bits, which PBM uses for black, so header bytes never add to the total.
            dots += Integer.bitCount(pbm[i] & 0xFF);
        }
        // More than 2000 of the 76480 dots must be black, enough to show that the text and the
        // barcode were printed.
        assertTrue(dots > 2000);
        // Reopening answers once the printer is open again, after a second handshake.
        assertTrue(bridge.reopenPrinterSync());
        assertTrue(bridge.isPrinterOpened());
        // Exactly two init 1 entries: the first open and this reopen each shake hands once.
        assertEquals(2, printer.received.stream().filter("init 1"::equals).count());
        assertEquals("DT-12301234", bridge.getPrinterName());
        bridge.closePrinter();
        // Closing completes later, so await polls for it.
        assertTrue(await(() -> !bridge.isPrinterOpened()));
        // The name stays readable after the printer is closed.
        assertEquals("DT-12301234", bridge.getPrinterName());
    }

    @Test
    public void oldFirmwareAndPrinterErrorsEndTheJobUnprinted() throws Exception {
        DzPrinter printer = dz();
        // The first open and the first job run with firmware 2.4.
        printer.firmware = "2.4";
        assertTrue(bridge.openPrinterSync("DT-12301234"));
        drawLabel();
        assertTrue(bridge.commitJob());
        // A job that prints nothing gives await nothing to wait for, so a fixed 1.5 s lets it
        // finish.
        Thread.sleep(1500);
        printer.firmware = "1.0";
        // The reopen is awaited below, through a second init 1 and isPrinterOpened.
        assertTrue(bridge.reopenPrinter());
        assertTrue(await(() -> printer.received.stream().filter("init 1"::equals).count() == 2 && bridge.isPrinterOpened()));
        // With state 4 the printer logs status 4 once the job has asked, and the next await waits
        // for that.
        printer.state = 4;
        assertTrue(bridge.commitJob());
        assertTrue(await(() -> printer.received.contains("status 4")));
        // Half a second more lets anything that follows the status show up before the checks.
        Thread.sleep(500);
        // No init 0 was sent and no page was written: neither the job under firmware 2.4 nor the
        // one under 1.0 that met state 4 was printed.
        assertFalse(printer.received.contains("init 0"));
        assertEquals(0, printer.pages.size());
    }

    /**
     * Counts the pixels that are more than half opaque and have red below 128, as black or dark
     * grey ink has, in the half-open box [left, right) x [top, bottom) of dots.
     */
    static int ink(Bitmap page, int left, int top, int right, int bottom) {
        int dark = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int pixel = page.getPixel(x, y);
                if (Color.alpha(pixel) > 128 && Color.red(pixel) < 128) {
                    dark++;
                }
            }
        }
        return dark;
    }

    @Test
    public void drawingFillsThePageOfTheJob() {
        assertTrue(bridge.startJob(40, 30, 0));
        assertTrue(bridge.startPage());
        assertTrue(bridge.drawText("Hello", 2, 2, 20, 6, 4));
        assertTrue(bridge.draw2DQRCode("https://example.com", 24, 2, 14));
        assertTrue(bridge.draw1DBarcode("12345678", 20, 2, 20, 30, 8, 3));
        assertTrue(bridge.drawRectangle(1, 1, 38, 28, 0.3));
        bridge.endPage();
        // endPage adds the finished page to mGraphics.pages; this job has only the one page.
        Bitmap page = bridge.mGraphics.pages.get(0);
        // 40 x 30 mm at 203 dpi.
        assertEquals(319, page.getWidth());
        assertEquals(239, page.getHeight());
        // Boxes are in dots at about 8 per mm: 16..160 by 16..48 is 2..20 mm by 2..6 mm, the box
        // given to drawText.
        assertTrue("text", ink(page, 16, 16, 160, 48) > 50);
        // 192..300 by 16..120 dots is 24..37.5 mm by 2..15 mm, starting at the QR code's corner at
        // 24, 2.
        assertTrue("QR code", ink(page, 192, 16, 300, 120) > 500);
        // 16..176 by 160..224 dots is 2..22 mm by 20..28 mm.
        assertTrue("barcode", ink(page, 16, 160, 176, 224) > 500);
        assertTrue(bridge.measureFontHeight("Hello", 0, 0, 30, 10, 4, 1.0f) > 0);
    }

    @Test
    public void shapesAndImages() {
        assertTrue(bridge.startJob(40, 30, 0));
        assertTrue(bridge.fillCircle(5, 5, 3));
        assertTrue(bridge.drawEllipse(12, 2, 10, 6, 0.5));
        assertTrue(bridge.drawLine(2, 15, 38, 15, 0.5));
        Bitmap square = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.BLACK);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        square.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The image goes in as PNG bytes in a stream, the form drawBitmapStream reads.
        assertTrue(bridge.drawBitmapStream(new java.io.ByteArrayInputStream(png.toByteArray()), 25, 18, 10, 10));
        bridge.endPage();
        Bitmap page = bridge.mGraphics.pages.get(0);
        // A 3..7 mm square inside the circle of radius 3 at 5, 5: of its 32 x 32 = 1024 dots, more
        // than 600 must be dark.
        assertTrue("filled circle", ink(page, 24, 24, 56, 56) > 600);
        // 12..22 by 2..8 mm is the ellipse's box; the blank check takes 16..18 by 4..6 mm in its
        // middle, so a filled ellipse fails there.
        assertTrue("ellipse outline", ink(page, 96, 16, 176, 64) > 100);
        assertTrue("ellipse inside stays blank", ink(page, 128, 32, 144, 48) == 0);
        // A 1 mm band, 14.5..15.5 mm, around the 0.5 mm line at y 15.
        assertTrue("line", ink(page, 16, 116, 300, 124) > 300);
        // The 40 x 40 black PNG is scaled into 25..35 by 18..28 mm; the box stays half a
        // millimetre inside that, 72 x 72 = 5184 dots, of which more than 4000 must be dark.
        assertTrue("image", ink(page, 204, 148, 276, 220) > 4000);
    }

    @Test
    public void textThatDoesNotFitShrinks() {
        assertTrue(bridge.startJob(40, 30, 0));
        // Hello at 4 mm fits 30 x 10 mm, so the same height comes back.
        assertEquals(4.0, bridge.measureFontHeight("Hello", 0, 0, 30, 10, 4, 0f), 0.01);
        // This text cannot fit 20 x 8 mm at 4 mm, so a height between 1 and 4 is expected; the
        // assertion message shows the value if not.
        double shrunk = bridge.measureFontHeight("Hello world, a label text that wraps", 0, 0, 20, 8, 4, 0f);
        assertTrue(String.valueOf(shrunk), shrunk < 4.0 && shrunk > 1.0);
    }

    @Test
    public void jobRules() {
        assertFalse("rotation must be quarter turns", bridge.startJob(40, 30, 45));
        assertFalse("sides must be positive", bridge.startJob(0, 30, 0));
        // 90 is a quarter turn and is accepted.
        assertTrue(bridge.startJob(40, 30, 90));
        // The job exists but no printer is open, so commit refuses.
        assertFalse("nothing to print on without a printer", bridge.commitJob());
        assertFalse(bridge.isPrinterOpened());
    }

    @Test
    public void printersListOnlyBondedNamesThatPassTheNameCheck() {
        // Both are of kind k300; only the one whose name is DT-12301234 is listed.
        PrinterStandIn.add("k300", "00:11:22:33:44:55", "K300-4455");
        PrinterStandIn.add("k300", "00:11:22:33:44:56", "DT-12301234");
        // With no filter the list holds only the name that passes; the QR-1 filter matches none
        // and gives an empty string, not null.
        assertEquals("DT-12301234", bridge.getAllPrinters(null));
        assertEquals("", bridge.getAllPrinters("QR-1"));
    }

    @Test
    public void itemSettings() {
        bridge.setItemPenAlignment(1);
        // 5 is refused, and the 1 set before stays.
        bridge.setItemPenAlignment(5);
        assertEquals(1, bridge.getItemPenAlignment());
        bridge.setItemHorizontalAlignment(2);
        assertEquals(2, bridge.getItemHorizontalAlignment());
        bridge.startJob(40, 30, 0);
        assertEquals("a new job resets the item settings", 0, bridge.getItemHorizontalAlignment());
    }

    @Test
    public void richTextRowsFollowTheirOwnFontSize() {
        assertTrue(bridge.startJob(40, 30, 0));
        // Three rows of 5 mm text: the third row lies below 10 mm.
        assertTrue(bridge.drawRichText("H\nH\nH", 2, 2, 30, 0, 5, 0));
        bridge.endPage();
        Bitmap page = bridge.mGraphics.pages.get(0);
        // 12..17.5 mm down: rows of 5 mm that start at 2 mm put the third row at 12 mm.
        assertTrue("third row", ink(page, 16, 96, 120, 140) > 50);
    }

    /**
     * The timeout turns an endless loop over a zero-length dash into a failure instead of a hang.
     */
    @Test(timeout = 20000)
    public void dashedLinesCycleOnlyTheirCountedEntries() {
        assertTrue(bridge.startJob(40, 30, 0));
        // Only the first entry, 0, is cycled: there is nothing to draw.
        assertFalse(bridge.drawDashLine(2, 10, 38, 10, 0.5, new double[]{0, 2}, 1));
        // With both entries counted, 2 on and 1 off, the line is drawn.
        assertTrue(bridge.drawDashLine(2, 10, 38, 10, 0.5, new double[]{2, 1}, 2));
    }

    @Test
    public void equalPrinterAddressesAndInfosAreOneKey() {
        // A HashSet keeps keys that are distinct by equals and hashCode: the addresses differ only
        // in letter case and the infos match field for field, so four adds leave two.
        java.util.Set<Object> keys = new java.util.HashSet<>();
        keys.add(new app.dzprinter.PrinterAddress(1, "DT-1", "AA:BB:CC:DD:EE:FF"));
        keys.add(new app.dzprinter.PrinterAddress(1, "DT-1", "aa:bb:cc:dd:ee:ff"));
        keys.add(new app.dzprinter.PrinterNfcInfo(1, "DT-1", "1.0", "2.0", "AA", 1, 203, 384, "M", "S", "I", 0, 0, 0));
        keys.add(new app.dzprinter.PrinterNfcInfo(1, "DT-1", "1.0", "2.0", "AA", 1, 203, 384, "M", "S", "I", 0, 0, 0));
        assertEquals(2, keys.size());
    }

    @Test
    public void aStateMachineWhoseHandlerThrowsStillMoves() {
        // The handler throws for one event when the machine enters state 0x01000000 and answers 0
        // for everything else.
        bluetooth.core.StateMachine machine = new bluetooth.core.StateMachine("test") {
            @Override
            public int handleEvent(Object obj, int state, int event, int result) {
                if (state == 0x01000000 && event == 2130706673) {
                    throw new IllegalStateException("entry fails");
                }
                return 0;
            }
        };
        // The throw may or may not reach the test; the catch lets it go on either way.
        try {
            machine.setState(0x01000000);
        } catch (IllegalStateException expected) {
        }
        // A later setState must still work and record the new state.
        machine.setState(0x02000000);
        assertEquals(0x02000000, machine.state);
    }
}
