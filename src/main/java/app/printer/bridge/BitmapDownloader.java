/*
 * Downloads one image by HTTP GET on its own thread and stores the decoded bitmap in slot 0 of a
 * shared array. It then notifies every thread waiting on that array, so the array serves as both
 * the result slot and the completion signal.
 */
package app.printer.bridge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class BitmapDownloader extends Thread {

    public final String url;

    /**
     * Supplied by the caller, it needs at least one element, and only index 0 is written.
     */
    public final Bitmap[] bitmaps;

    public BitmapDownloader(final String url, final Bitmap[] bitmaps) {
        super();
        this.url = url;
        this.bitmaps = bitmaps;
    }

    @Override
    public final void run() {
        InputStream in = null;

        try {
            final HttpURLConnection conn = (HttpURLConnection) (new URL(url)).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);

            // Any status other than 200 leaves bitmaps[0] untouched, and decodeStream puts null
            // there when the bytes cannot be decoded.
            if (conn.getResponseCode() == 200) {
                in = conn.getInputStream();
                bitmaps[0] = BitmapFactory.decodeStream(in);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // wake up whoever waits on the result array
        synchronized (bitmaps) {
            // Waiters are notified after success and failure alike, so they must inspect
            // bitmaps[0] themselves.
            bitmaps.notifyAll();
        }
    }
}
