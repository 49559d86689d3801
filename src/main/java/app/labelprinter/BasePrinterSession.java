/*
 * PrinterSession variant that drops every status code and keeps the inherited runWith, which
 * stores the streams and listener, clears the active flag and resets state to 0.
 */
package app.labelprinter;

import app.platform.views.ViewAdapter;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class BasePrinterSession extends PrinterSession {
    @Override
    public void onStatus(int msgCode) {
        // Status updates are ignored
    }

    @Override
    public void runWith(ViewAdapter listener, InputStream input, OutputStream output) {
        super.runWith(listener, input, output);
    }
}
