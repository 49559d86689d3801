/*
 * Static pixel helpers: a weighted grey level for one ARGB colour, and a conversion of a ZXing
 * BitMatrix into an ARGB_8888 bitmap.
 */
package imaging;

import android.graphics.Bitmap;
import android.graphics.Color;
import com.google.zxing.common.BitMatrix;

/** Pixel helpers of the JavaScript printer API's renderer. */
public final class BitmapMatrixConverter {
    private BitmapMatrixConverter() {
    }

    /** Grey level 0..255 of an ARGB pixel (ITU-R BT.601 weights). */
    public static int luminance(int argb) {
        // Integer maths truncates: pure red gives 255 * 299 / 1000 = 76, white gives 255, and
        // alpha is ignored.
        return (Color.red(argb) * 299 + Color.green(argb) * 587 + Color.blue(argb) * 114) / 1000;
    }

    /** A black-on-white bitmap of the matrix, one pixel per module. */
    public static Bitmap toBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels are row-major at index y * width + x, which matches setPixels below with
                // stride width.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
