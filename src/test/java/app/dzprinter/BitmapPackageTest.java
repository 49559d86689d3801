/*
 * Draws small bitmaps and runs them through BitmapPackage.printBitmap with fixed dpi and print
 * width. The emitted bytes become an upper-case hex string, and each test checks that it contains
 * a command sequence built with PrinterCommand.
 */
package app.dzprinter;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import bluetooth.StateSnapshot;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A page's raster commands: repeated rows, rotation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapPackageTest {
    /** A 16 x 4 page, its left half black. */
    static Bitmap halfBlack() {
        Bitmap bitmap = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        // Columns 0 to 7 of every row are black and columns 8 to 15 stay white, so each row's
        // first byte of dots is all black and its second all white.
        canvas.drawRect(0, 0, 8, 4, paint);
        return bitmap;
    }

    static String render(Bitmap bitmap, Bundle conf) {
        BitmapPackage renderer = new BitmapPackage();
        renderer.model = new StateSnapshot();
        renderer.settings = new PrinterParams();
        renderer.dpi = 203;
        renderer.printWidth = 384;
        renderer.printBitmap(bitmap, conf);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The buffer is a linked list of chunks, and only the first position bytes of each chunk
        // hold output.
        for (OutputChunk chunk = renderer.buffer.head; chunk != null; chunk = chunk.next) {
            bytes.write(chunk.data, 0, chunk.position);
        }
        return hex(bytes.toByteArray());
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // %02X keeps leading zeros and upper case, so the text lines up with the hex that
            // command() produces.
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }

    static String command(int code, int value) {
        return hex(new PrinterCommand((byte) code, (short) value, true).toBytes());
    }

    @Test
    public void repeatedRowsGoOutAsOneRowWithItsCount() {
        // A null conf passes no options at all.
        String page = render(halfBlack(), null);
        // Rows of 2 bytes, 4 rows high; one row command (1F 2A): 3 repeats after it, from byte 0,
        // 1 byte of dots, FF.
        assertTrue(page, page.contains(command(0x27, 2) + command(0x26, 4) + "1F2A030001FF"));
    }

    @Test
    public void aQuarterTurnSwapsTheRowsAndTheirLength() {
        Bundle conf = new Bundle();
        // A 90 turn makes the 16 x 4 page 4 dots wide and 16 rows tall, so the black half becomes
        // the first 8 rows.
        conf.putInt("PRINT_DIRECTION", 90);
        String page = render(halfBlack(), conf);
        // 4 dots a row, 16 rows: 8 black rows, then 8 blank rows fed (count less one).
        assertTrue(page, page.contains(command(0x27, 1) + command(0x26, 16) + "1F2A070001F0" + command(0x22, 7)));
    }
}
