/*
 * A plain holder that pairs the application with the connection the SDK receiver watches.
 */
package app.connection;

import android.app.Application;

/** What the SDK's Bluetooth receiver works with: the application and the connection it watches. */
public final class ReceiverHost {
    public Application application;
    public BarcodeResult barcodeResult;
}
