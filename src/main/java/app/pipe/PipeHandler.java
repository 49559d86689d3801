/*
 * Declares chunked, whole and flush writes to an output stream, each given the paired input stream
 * and returning an int.
 */
package app.pipe;

import java.io.InputStream;
import java.io.OutputStream;

public interface PipeHandler {
    int writeChunk(String data, int chunkSize, OutputStream out, InputStream in);
    int flush(OutputStream out, InputStream in);
    int writeAll(String data, OutputStream out, InputStream in);
}
