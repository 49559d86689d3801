package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;


// Converts RGB bitmaps to 1-bit monochrome format for printing
public final class BitmapConverter {

    // Returns true if pixel should be printed black based on color and alpha threshold
    private static boolean shouldBlack(int color) {
        // Pixels with alpha below 16 of 255 count as background and never print, whatever their
        // color.
        if (Color.alpha(color) < 0x10) {
            return false;
        }
        // Weighted luma; anything darker than 160 of 255 prints, so a mid gray of 128 comes out
        // black.
        double gray = Color.blue(color) * 0.114 + (Color.green(color) * 0.587 + Color.red(color) * 0.299);
        return gray < 160;
    }

    // Converts bitmap to 1-bit packed format and returns MonoBitmap
    public static MonoBitmap toMonoBitmap(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Rows round up to whole bytes: width 10 gives widthPad 16 and widthBytes 2.
        int widthPad = ((width + 7) / 8) * 8;
        int widthBytes = widthPad / 8;
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        byte[] output = new byte[widthBytes * height];
        int outIdx = 0;
        for (int y = 0; y < height; y++) {
            for (int x8 = 0; x8 < widthPad; x8 += 8) {
                int bits = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = x8 + bit;
                    // Padding dots past the real width stay 0, meaning unprinted.
                    if (x >= width) {
                        continue;
                    }
                    if (shouldBlack(pixels[y * width + x])) {
                        // The leftmost dot of each group of 8 goes to the high bit, bit 7.
                        bits |= 1 << (7 - bit);
                    }
                }
                output[outIdx++] = (byte) bits;
            }
        }
        return new MonoBitmap(output, widthBytes, height);
    }

    // Builds a BITMAP command with binary payload and terminator
    public static byte[] buildBitmapCommand(int atDots, int lineIndex, MonoBitmap bmp) throws IOException {
        // Header fields are position, line index, bytes per row, rows and a fixed 0; the raw rows
        // follow directly, then CRLF.
        String header = "BITMAP " + atDots + "," + lineIndex + "," + bmp.widthBytes + "," + bmp.heightDots + ",0,";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] headerBytes = header.getBytes(kotlin.text.Charsets.UTF_8);
        out.write(headerBytes);
        out.write(bmp.data);
        byte[] terminator = "\r\n".getBytes(kotlin.text.Charsets.UTF_8);
        out.write(terminator);
        return out.toByteArray();
    }

    // Returns an inverted copy of the given 1-bit bitmap
    public static MonoBitmap invert(MonoBitmap src) {
        byte[] out = new byte[src.data.length];
        for (int i = 0; i < out.length; i++) {
            // Padding bits flip too, so padded columns become set after inversion.
            out[i] = (byte) ((src.data[i] & 0xFF) ^ 0xFF);
        }
        return new MonoBitmap(out, src.widthBytes, src.heightDots);
    }
}
