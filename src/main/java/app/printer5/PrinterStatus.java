package app.printer5;

/**
 * The last printer state the status poller saw (cover, battery, paper, RFID, ribbon): an update
 * is dispatched only when a value changes. -1 means not seen yet.
 */
public final class PrinterStatus {
    public int flag = -1;
    public int batteryPercent = -1;
    public int stateC = -1;
    public int stateD = -1;
    public int stateE = -1;
    public int stateF = -1;
    public int stateG = -1;
}
