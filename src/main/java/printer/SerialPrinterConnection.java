/*
 * Drives a label printer over a link's streams through the PrinterConnection interface, keeping
 * its printer info per instance instead of in shared state. connect stores the streams, runs a
 * handshake whose reply is parsed into printerInfo, configures protocolFactory from it and only
 * then starts polling; print builds a job on the same streams and commitData feeds it pages.
 * isReady and the statusCodes digits come from that parsed reply, so they need a successful
 * connect first, and close clears status and stops the poller.
 */
package printer;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.text.TextUtils;

import app.labelprinter.BaseSession;
import app.labelprinter.ConfigurationHolder;
import app.labelprinter.ConnectionManager;
import app.labelprinter.FrameReader;
import app.labelprinter.PollingThread;
import app.labelprinter.PrinterSession;
import app.labelprinter.SettingsSession;
import app.labelprinter.StateHolder;
import app.device.DeviceUtils;
import app.labelprint.PlatformHandler;
import model.ConnectParams;
import app.labelprinter.model.PrintErrorEvent;
import app.labelprinter.model.PrinterFeatures;
import app.labelprinter.model.PrinterInfo;
import app.labelprinter.model.RfidParameter;
import app.labelprinter.model.PrinterStatus;
import app.labelprinter.model.StatusReport;
import app.permissions.PluginUtils;
import app.protocol.ProtocolException;
import app.command.CommandResult;
import app.resources.RfidPrinterBase;
import app.bluetooth.HandlerThreadFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class SerialPrinterConnection implements PrinterConnection {
    /**
     * Current poller; startPolling and close stop it through its running flag.
     */
    public PollingThread taskHandler;
    /**
     * Filled from printColor digits during connect; statusCodes[1] must exist, since connect reads
     * it.
     */
    public volatile int[] statusCodes;
    public ConfigurationHolder protocolFactory;
    public app.labelprinter.BluetoothPrinterConnection connectionInfo;
    public app.labelprinter.PrinterConnection printTask;
    public ConnectionManager errorListener;
    /**
     * Passed to PollingThread together with retryCount.
     */
    public int timeoutMs;
    /**
     * Set by connect from the handshake and copied into the poller's maxRetries.
     */
    public int pageCount;
    public int retryCount;
    public OutputStream outputStream;
    public InputStream inputStream;
    /**
     * close writes its unread values here, so it must be set before close runs.
     */
    public PrinterInfo status;
    /**
     * Null until a handshake reply parses; isReady reads its host string.
     */
    public PrinterFeatures printerInfo;

    // Drops any previous poller and runs a new one on a single-thread executor.
    public final void startPolling() {
        // The old poller is only signalled through its running flag and not waited for, so it may
        // still be finishing as the new one starts.
        if (this.taskHandler != null) {
            this.taskHandler.running = false;
            this.taskHandler = null;
        }
        // The new session's RFID status starts from a fresh PrinterStatus.
        RfidPrinterBase.sharedState = new PrinterStatus();
        this.taskHandler = new PollingThread(this.connectionInfo, this.errorListener, this.timeoutMs, this.retryCount);
        PollingThread pollingThread = this.taskHandler;
        pollingThread.maxRetries = this.pageCount;
        pollingThread.running = true;
        StateHolder.getInstance().active = true;
        // Each call creates its own single-thread executor, whose thread ends with the poller.
        // close clears the running flag set above.
        ThreadPoolExecutor pollExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), new HandlerThreadFactory(0));
        pollExecutor.execute(this.taskHandler);
        pollExecutor.shutdown();
    }

    @Override
    public final app.labelprinter.BluetoothPrinterConnection getConnectionInfo() {
        return this.connectionInfo;
    }

    @Override
    public final void disconnect(int diff) {
        close();
    }

    /**
     * Sends the code i straight through DeviceUtils on both streams and wraps its result.
     */
    @Override
    public final CommandResult readData(int i) {
        this.protocolFactory.createPrinter();
        return new CommandResult(DeviceUtils.sendCommandCode(i, this.inputStream, this.outputStream), 5);
    }

    /**
     * Sends writeAll with an empty version string; no version is read here.
     */
    @Override
    public final CommandResult readPrinterStatus() {
        CommandResult commandResult = new CommandResult(5);
        commandResult.resultCode = this.protocolFactory.createPrinter().writeAll("", this.outputStream, this.inputStream);
        return commandResult;
    }

    /**
     * Unlike the Bluetooth variant, every job casts the handler to SettingsSession and restarts;
     * an unready link reports PrintErrorEvent(23, 3) instead.
     */
    @Override
    public final void print(CommandResult jobCommand) {
        if (isConnectionReady()) {
            if (this.statusCodes.length <= 0 || this.statusCodes[0] != 1) {
            }
            // defaultSignal goes back to reserved, the signal connect set, and delay is cleared
            // before the job's resultCode sets the session mode.
            SettingsSession session = (SettingsSession) this.protocolFactory.createHandler();
            session.defaultSignal = session.reserved;
            session.delay = 0;
            this.protocolFactory.createHandler().setSessionMode(jobCommand.resultCode);
            this.protocolFactory.createHandler();
            this.printTask = new app.labelprinter.PrinterConnection(this.outputStream, this.inputStream, this.protocolFactory, this.errorListener);
            this.printTask.restart();
            return;
        }
        this.errorListener.dispatch(new PrintErrorEvent(23, 3));
    }

    /**
     * Returns the handler's speed field as the scale.
     */
    @Override
    public final float getScale() {
        return this.protocolFactory.createHandler().speed;
    }

    /**
     * Missing params fail at once; otherwise the link and streams are stored before the handshake,
     * so they stay set even when it fails, and every exception below turns into a false return.
     */
    @Override
    public final boolean connect(app.labelprinter.BluetoothPrinterConnection remotePrinterConnection, ConnectParams connectParams) {
        if (connectParams == null) {
            return false;
        }
        this.connectionInfo = remotePrinterConnection;
        this.outputStream = (OutputStream) remotePrinterConnection.outputStream;
        this.inputStream = (InputStream) remotePrinterConnection.inputStream;
        try {
            BaseSession session = this.protocolFactory.createHandler();
            session.reserved = connectParams.signal;
            session.defaultSignal = connectParams.signal;
            // statusCodes needs at least two entries here; a shorter array throws and connect
            // returns false.
            if (this.statusCodes[1] > 0) {
                this.protocolFactory.createHandler();
            }
            // The handshake reply goes into a fixed 240-byte buffer; an IOException becomes
            // ProtocolException(5632), which the outer catch turns into false.
            byte[] bArr = new byte[240];
            try {
                DeviceUtils.readUntilMatch(this.outputStream, this.inputStream, bArr, PluginUtils.commandBytesL, PluginUtils.commandBytesM);
            } catch (IOException e) {
                throw new ProtocolException(5632);
            }
            this.printerInfo = PluginUtils.parseResponse(bArr);
            PrinterFeatures printerInfo = this.printerInfo;
            if (printerInfo != null) {
                // The first entry of batteryVoltageRange becomes pageCount, or 4 when the range is
                // absent.
                this.pageCount = printerInfo.batteryVoltageRange != null ? printerInfo.batteryVoltageRange[0] : 4;
                this.protocolFactory.createHandler();
                this.protocolFactory.applyConfig(printerInfo);
                printerInfo = this.printerInfo;
                int[] iArr = this.statusCodes;
                try {
                    // Digits of a printColor longer than two characters fill statusCodes in order,
                    // e.g. "1011" into a two-entry array gives [1, 0]; a string shorter than the
                    // array throws midway, keeping the digits already written.
                    if (!(TextUtils.isEmpty(printerInfo.printColor) || printerInfo.printColor.length() <= 2)) {
                        for (int i = 0; i < iArr.length; i++) {
                            iArr[i] = Character.getNumericValue(printerInfo.printColor.charAt(i));
                        }
                    }
                } catch (Exception e2) {
                }
                // A FrameReader handler takes maxCompressLines as its limit, replaced by
                // imageCompressionMaxBytes when imageCompressionSupport starts with '1' and that
                // byte limit is nonzero.
                if (this.protocolFactory.createHandler() instanceof FrameReader) {
                    FrameReader frameReader = (FrameReader) this.protocolFactory.createHandler();
                    frameReader.compressionLimit = this.printerInfo.maxCompressLines;
                    if (this.printerInfo.imageCompressionSupport.charAt(0) == '1' && this.printerInfo.imageCompressionMaxBytes.longValue() != 0) {
                        ((FrameReader) this.protocolFactory.createHandler()).compressionLimit = this.printerInfo.imageCompressionMaxBytes;
                    }
                }
                // Polling starts only after the handshake has configured the factory.
                startPolling();
                return true;
            }
        } catch (Exception e3) {
        }
        return false;
    }

    @Override
    public final boolean isConnected() {
        return isConnectionReady();
    }

    /**
     * Ready needs a stored link that reports connected, both streams set and the default Bluetooth
     * adapter enabled.
     */
    public final boolean isConnectionReady() {
        if (this.connectionInfo != null && this.connectionInfo.isConnected() && ((OutputStream) this.connectionInfo.outputStream) != null && ((InputStream) this.connectionInfo.inputStream) != null) {
            return BluetoothAdapter.getDefaultAdapter().isEnabled();
        }
        return false;
    }

    /**
     * Makes the platform profile on first use, then reads RFID lines with an empty version; each
     * map becomes one RfidParameter, absent keys leave null fields, and resultCode is 0.
     */
    @Override
    public final StatusReport getRfidLabels() {
        StatusReport statusReport = new StatusReport();
        statusReport.rfidParameters = new ArrayList<>();
        if (this.protocolFactory.profile == null) {
            this.protocolFactory.profile = new PlatformHandler(13);
        }
        ArrayList readLines = this.protocolFactory.profile.readLines(this.outputStream, this.inputStream, "");
        statusReport.resultCode = 0;
        int i = 0;
        while (i < readLines.size()) {
            HashMap map = (HashMap) readLines.get(i);
            RfidParameter rfidParameter = new RfidParameter();
            rfidParameter.state = (Integer) map.get("RfidDefaultState");
            rfidParameter.allPaperMetres = (Integer) map.get("RfidAllPaperMetres");
            rfidParameter.usedPaperMetres = (Integer) map.get("RfidUsedPaperMetres");
            rfidParameter.serialNumber = (String) map.get("RfidBatchSerialNumber");
            rfidParameter.barCode = (String) map.get("RfidBarCode");
            rfidParameter.rfidCapacity = (Integer) map.get("RfidCapacity");
            rfidParameter.paperType = (Integer) map.get("RfidConsumablesType");
            rfidParameter.uuid = (String) map.get("RfidUuid");
            statusReport.rfidParameters.add(rfidParameter);
            i++;
        }
        return statusReport;
    }

    /**
     * Ready when either of the first two characters of host is '1', e.g. "01" is ready and "00" is
     * not; a leading '1' is enough, so "1" works without a second character.
     */
    @Override
    public final boolean isReady() {
        String str = this.printerInfo.host;
        return str.charAt(0) == '1' || str.charAt(1) == '1';
    }

    /**
     * Resets the instance status to unread values and stops the poller through its running flag.
     */
    @Override
    public final void close() {
        PrinterInfo status = this.status;
        status.printerSoftwareVersion = "-1";
        status.printerHardwareVersion = "-1";
        status.printerHeadWidth = -1;
        status.printingAccuracy = -1;
        status.printHeadAlignment = -1;
        status.isSupportRfid = false;
        status.isSupportGetPrinterInfo = -3;
        status.isPrinterSupportrWriteRfid = false;
        if (this.taskHandler != null) {
            PollingThread pollingThread = this.taskHandler;
            pollingThread.running = false;
            this.taskHandler = null;
        }
        // connectionInfo is null afterwards, so isConnectionReady reports false until the next
        // connect; a second close finds none to close.
        if (this.connectionInfo != null) {
            this.connectionInfo.close();
        }
        this.connectionInfo = null;
    }

    @Override
    public final void commitData(Bitmap page) {
        this.printTask.commitData(page);
    }

    @Override
    public final boolean isPrintInProgress() {
        // No job has run before the first connect.
        return this.printTask != null && this.printTask.finishSession();
    }

    /**
     * Always reports 0 without contacting the printer.
     */
    @Override
    public final CommandResult getStatus() {
        return new CommandResult(0, 5);
    }
}
