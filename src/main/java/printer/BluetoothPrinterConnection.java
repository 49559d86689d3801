/*
 * Drives a label printer over a Bluetooth link through the PrinterConnection interface. connect
 * stores the link's streams, seeds the session signal from the connect parameters and starts a
 * PollingThread; print then builds a job around the same streams, and commitData feeds it pages.
 * Version, status and RFID queries go through readers and printers made by protocolFactory.
 * Printer information lives in the static printerState shared by every instance: a version string
 * without a '.' counts as not yet read, so queries fetch it on demand and close resets both
 * versions to "-1" to force a fresh read.
 */
package printer;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;

import app.labelprinter.BaseSession;
import app.labelprinter.ConnectionManager;
import app.labelprinter.PollingThread;
import app.labelprinter.PrintEngineFactory;
import app.labelprinter.SettingsSession;
import app.labelprinter.StateHolder;
import model.ConnectParams;
import app.labelprinter.model.PrintErrorEvent;
import app.labelprinter.model.PrinterInfo;
import app.labelprinter.model.RfidParameter;
import app.labelprinter.model.PrinterStatus;
import app.labelprinter.model.StatusReport;
import app.command.CommandResult;
import app.resources.RfidPrinterBase;
import app.bluetooth.HandlerThreadFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class BluetoothPrinterConnection implements PrinterConnection {
    public PollingThread taskHandler;
    public volatile int[] statusCodes;
    public PrintEngineFactory protocolFactory;
    public app.labelprinter.BluetoothPrinterConnection connectionInfo;
    public app.labelprinter.PrinterConnection printTask;
    public ConnectionManager errorListener;
    public int mode;
    public int pageCount;
    public OutputStream outputStream;
    public InputStream inputStream;
    /**
     * Shared across instances; refreshPrinterState and readPrinterStatus fill its versions, and
     * isReady reads and writes its support flags.
     */
    public static final PrinterInfo printerState = new PrinterInfo();
    /**
     * Static, so one value serves all instances; it is handed to each PollingThread and selects
     * the branch taken in isReady.
     */
    public static int protocolVersion;

    @Override
    public final app.labelprinter.BluetoothPrinterConnection getConnectionInfo() {
        return this.connectionInfo;
    }

    @Override
    public final void disconnect(int diff) {
        close();
    }

    /**
     * The hardware version is refreshed first because writeChunk is given it along with the code i
     * and both streams.
     */
    @Override
    public final CommandResult readData(int i) {
        refreshPrinterState();
        return new CommandResult(this.protocolFactory.createPrinter().writeChunk(printerState.printerHardwareVersion, i, this.outputStream, this.inputStream), 5);
    }

    /**
     * Re-reads the software version while it is "-1", "-2" or has no '.', then sends it with
     * writeAll and stores that call's result as resultCode.
     */
    @Override
    public final CommandResult readPrinterStatus() {
        CommandResult commandResult = new CommandResult(5);
        refreshPrinterState();
        if (printerState.printerSoftwareVersion.equals("-1") || printerState.printerSoftwareVersion.equals("-2") || !printerState.printerSoftwareVersion.contains(".")) {
            PrinterInfo readStream = this.protocolFactory.createStatusReader().readStream(this.outputStream, this.inputStream);
            // A status of -3, the value close also writes, switches to the narrower readError
            // query; a "-3" answer is asked once more, but only when the hardware version is
            // already known.
            if (readStream.isSupportGetPrinterInfo == -3) {
                String readError = this.protocolFactory.createStatusReader().readError(this.outputStream, this.inputStream);
                printerState.printerSoftwareVersion = (printerState.printerHardwareVersion.contains(".") && readError.equals("-3")) ? this.protocolFactory.createStatusReader().readError(this.outputStream, this.inputStream) : readError;
            } else {
                // Otherwise the shared info is filled from the read result.
                printerState.copyFrom(readStream);
            }
            printerState.printerSoftwareVersion.contains(".");
        }
        commandResult.resultCode = this.protocolFactory.createPrinter().writeAll(printerState.printerSoftwareVersion, this.outputStream, this.inputStream);
        return commandResult;
    }

    /**
     * Reports PrintErrorEvent(23, 3) through errorListener instead of printing when the link is
     * not ready.
     */
    @Override
    public final void print(CommandResult jobCommand) {
        if (isConnectionReady()) {
            // A SettingsSession handler has defaultSignal put back to reserved, which connect sets
            // from the connect parameters, and delay cleared before each job.
            if (this.protocolFactory.createHandler() instanceof SettingsSession) {
                if (this.statusCodes.length > 0) {
                    int i = this.statusCodes[0];
                }
                SettingsSession settingsSession = (SettingsSession) this.protocolFactory.createHandler();
                settingsSession.defaultSignal = settingsSession.reserved;
                settingsSession.delay = 0;
            }
            // The job's resultCode becomes the session mode.
            this.protocolFactory.createHandler().setSessionMode(jobCommand.resultCode);
            this.printTask = new app.labelprinter.PrinterConnection(this.outputStream, this.inputStream, this.protocolFactory, this.errorListener);
            // Models 0 and 1 reset the job and run the handler directly on the job's dispatcher
            // and streams; every other model restarts the job instead.
            if (this.protocolFactory.model == 0 || this.protocolFactory.model == 1) {
                this.printTask.reset();
                app.labelprinter.PrinterConnection printJob = this.printTask;
                printJob.factory.createHandler().runWith(printJob.dispatcher, printJob.input, printJob.output);
                return;
            }
            this.printTask.restart();
            return;
        }
        this.errorListener.dispatch(new PrintErrorEvent(23, 3));
    }

    /**
     * Needs the handler to be a PrinterSession; any other handler type fails the cast.
     */
    @Override
    public final float getScale() {
        return ((app.labelprinter.PrinterSession) this.protocolFactory.createHandler()).getDensity();
    }

    /**
     * Returns false without a protocolFactory. The link and its streams are stored before anything
     * else, so later calls use them even if session setup fails.
     */
    @Override
    public final boolean connect(app.labelprinter.BluetoothPrinterConnection remotePrinterConnection, ConnectParams connectParams) {
        if (this.protocolFactory != null) {
            this.connectionInfo = remotePrinterConnection;
            this.outputStream = (OutputStream) remotePrinterConnection.outputStream;
            this.inputStream = (InputStream) remotePrinterConnection.inputStream;
            // In mode 2 or above, missing params fail the connect; the signal goes to both
            // reserved and defaultSignal and params.mode to statusCodes[1], and any exception here
            // is swallowed so the connect still goes on.
            if (this.mode >= 2) {
                if (connectParams == null) {
                    return false;
                }
                try {
                    BaseSession session = (BaseSession) this.protocolFactory.createHandler();
                    session.reserved = connectParams.signal;
                    session.defaultSignal = connectParams.signal;
                    this.statusCodes[1] = connectParams.mode;
                    if (this.statusCodes[1] > 0 && (this.protocolFactory.createHandler() instanceof SettingsSession)) {
                        this.protocolFactory.createHandler();
                    }
                } catch (Exception e) {
                }
            }
            // The previous poller is told to stop through its running flag but is not waited for,
            // so it may still be finishing when the new one starts.
            if (this.taskHandler != null) {
                this.taskHandler.running = false;
                this.taskHandler = null;
            }
            // Each connect starts RFID status from a new PrinterStatus.
            RfidPrinterBase.sharedState = new PrinterStatus();
            this.taskHandler = new PollingThread(this.connectionInfo, this.errorListener, protocolVersion, this.mode);
            PollingThread pollingThread = this.taskHandler;
            // pageCount becomes the poller's maxRetries.
            pollingThread.maxRetries = this.pageCount;
            pollingThread.running = true;
            StateHolder.getInstance().active = true;
            // The executor's thread ends with the poller.
            ThreadPoolExecutor pollExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), new HandlerThreadFactory(0));
            pollExecutor.execute(this.taskHandler);
            // shutdown refuses further tasks but lets the already submitted poller run to its end.
            pollExecutor.shutdown();
            return true;
        }
        return false;
    }

    @Override
    public final boolean isConnected() {
        return isConnectionReady();
    }

    /**
     * Ready needs a stored link that reports connected, both its streams set, and the default
     * Bluetooth adapter switched on.
     */
    public final boolean isConnectionReady() {
        if (this.connectionInfo != null && this.connectionInfo.isConnected() && this.connectionInfo.outputStream != null && this.connectionInfo.inputStream != null) {
            return this.connectionInfo != null ? BluetoothAdapter.getDefaultAdapter().isEnabled() : true;
        } else {
            return false;
        }
    }

    /**
     * Fetches the hardware version first because readLines is given it; each returned map becomes
     * one RfidParameter, keys absent from a map leave that field null, and resultCode is 0
     * whatever the count.
     */
    @Override
    public final StatusReport getRfidLabels() {
        refreshPrinterState();
        StatusReport statusReport = new StatusReport();
        statusReport.rfidParameters = new ArrayList<>();
        ArrayList readLines = this.protocolFactory.createStatusReader().readLines(this.outputStream, this.inputStream, printerState.printerHardwareVersion);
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
            rfidParameter.paperType = (Integer) map.get("RfidConsumablesType");
            rfidParameter.rfidCapacity = (Integer) map.get("RfidCapacity");
            rfidParameter.uuid = (String) map.get("RfidUuid");
            statusReport.rfidParameters.add(rfidParameter);
            i++;
        }
        return statusReport;
    }

    /**
     * protocolVersion picks the rule: 512 to 514 need a hardware version of at least 3.0, e.g.
     * "3.1" passes and "2.9" fails; 768 to 1023, 2816 and 4096 are ready unless
     * isSupportGetPrinterInfo is 0, when isSupportRfid decides; the versions listed below read the
     * info first; any other version is not ready.
     */
    @Override
    public final boolean isReady() {
        if (protocolVersion == 512 || protocolVersion == 514 || protocolVersion == 513) {
            refreshPrinterState();
            // A version still at "-1" after the refresh parses as -1.0 and so reports not ready.
            if (!(Double.parseDouble(printerState.printerHardwareVersion) >= 3.0d)) {
                return false;
            }
        } else if (protocolVersion / 256 != 3 && protocolVersion != 2816 && protocolVersion != 4096) {
            if (protocolVersion != 1024 && protocolVersion != 1792 && protocolVersion != 3840 && protocolVersion != 4352 && protocolVersion != 3584 && protocolVersion != 1025 && protocolVersion != 2049 && protocolVersion != 2050 && protocolVersion != 2051 && protocolVersion != 2052 && protocolVersion != 2304 && protocolVersion != 2560 && protocolVersion != 272 && protocolVersion != 273 && protocolVersion != 274) {
                return false;
            }
            // A nonzero status, including the -3 that close leaves, triggers a fresh info read;
            // with a factory present, an unready link ends the check with false first.
            if (printerState.isSupportGetPrinterInfo != 0) {
                if (this.protocolFactory != null) {
                    if (!isConnectionReady()) {
                        return false;
                    }
                }
                printerState.copyFrom(this.protocolFactory.createStatusReader().readStream(this.outputStream, this.inputStream));
            }
            // After the read, a status of 0 leaves the answer to isSupportRfid; any other status
            // marks RFID as supported and returns true.
            if (printerState.isSupportGetPrinterInfo == 0) {
                return printerState.isSupportRfid;
            }
            printerState.isSupportRfid = true;
        } else if (!(printerState.isSupportGetPrinterInfo == 0)) {
            return true;
        } else {
            return printerState.isSupportRfid;
        }
        return true;
    }

    /**
     * Only runs while the hardware version has no '.'; a -3 status from the full info read falls
     * back to readText, asking a second time when the software version is known but the first
     * answer lacks a '.'.
     */
    public final void refreshPrinterState() {
        if (!printerState.printerHardwareVersion.contains(".")) {
            String readText;
            PrinterInfo readStream = this.protocolFactory.createStatusReader().readStream(this.outputStream, this.inputStream);
            if (readStream.isSupportGetPrinterInfo == -3) {
                readText = this.protocolFactory.createStatusReader().readText(this.outputStream, this.inputStream);
                if (printerState.printerSoftwareVersion.contains(".") && !readText.contains(".")) {
                    readText = this.protocolFactory.createStatusReader().readText(this.outputStream, this.inputStream);
                }
                printerState.printerHardwareVersion = readText;
            } else {
                printerState.copyFrom(readStream);
            }
            printerState.printerHardwareVersion.contains(".");
        }
    }

    /**
     * Puts the shared version, head and support fields back to their unread values, so the next
     * query re-reads the printer, and stops the poller through its running flag.
     */
    @Override
    public final void close() {
        PrinterInfo state = printerState;
        state.printerSoftwareVersion = "-1";
        state.printerHardwareVersion = "-1";
        state.printerHeadWidth = -1;
        state.printingAccuracy = -1;
        state.printHeadAlignment = -1;
        state.isSupportRfid = false;
        state.isSupportGetPrinterInfo = -3;
        state.isPrinterSupportrWriteRfid = false;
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

    /**
     * Needs print to have created printTask first.
     */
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
     * Wraps flush's result on both streams.
     */
    @Override
    public final CommandResult getStatus() {
        return new CommandResult(this.protocolFactory.createPrinter().flush(this.outputStream, this.inputStream), 5);
    }
}
