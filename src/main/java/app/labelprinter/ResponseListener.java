/*
 * Callback pair for error and status codes. Either method may throw IOException.
 */
package app.labelprinter;

import java.io.IOException;

public interface ResponseListener {
    void onError(int i) throws IOException;

    void onStatus(int i) throws IOException;
}
