/*
 * Static file helpers: copyStream drains an InputStream into a file at a path and reports failure
 * as false, and deleteFile wraps File.delete.
 */
package bluetooth.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** File helpers of the printer SDK. */
public final class FileUtils {
    public static final Logger log = Logger.of("DzFile");

    private FileUtils() {
    }

    /** Copies the stream into the file; false when writing fails. */
    public static boolean copyStream(InputStream input, String path) {
        // Try-with-resources closes the output file on success and on failure; input is never
        // closed here, so the caller still owns it.
        try (FileOutputStream output = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            log.warn("DzFile.copyStream(%s) failed for %s", path, e.toString());
            // Any IOException, from opening, reading or writing, ends up here as false.
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }
}
