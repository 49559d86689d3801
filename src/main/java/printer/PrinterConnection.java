package printer;

import android.graphics.Bitmap;

import model.ConnectParams;
import app.labelprinter.model.StatusReport;
import app.command.CommandResult;

/**
 * Operations over one printer link. The stream-based calls use the streams that connect takes from
 * the link.
 */
public interface PrinterConnection {
    CommandResult readData(int code);

    CommandResult readPrinterStatus();

    void print(CommandResult job);

    /** Hands a page the app drew for the running job to that job, which sends it to the printer. */
    void commitData(Bitmap page);

    void close();

    float getScale();

    app.labelprinter.BluetoothPrinterConnection getConnectionInfo();

    void disconnect(int reason);

    boolean connect(app.labelprinter.BluetoothPrinterConnection link, ConnectParams params);

    boolean isConnected();

    StatusReport getRfidLabels();

    boolean isReady();

    boolean isPrintInProgress();

    CommandResult getStatus();
}
