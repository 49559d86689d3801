package app.labelprinter.model;

/**
 * The last printer state the status poller saw (cover, battery, paper, RFID, ribbon): an update
 * is dispatched only when a value changes. -1 means not seen yet.
 */
public final class PrinterStatus {
    public int coverStatus = -1;
    public int batteryPercent = -1;
    public int paperStatus = -1;
    public int rfidReadStatus = -1;
    public int ribbonRfidReadStatus = -1;
    public int ribbonStatus = -1;
    public int stateG = -1;
}
