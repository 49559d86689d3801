/*
 * Holds printer identity and capability values, each starting at a placeholder ("-1", -1, false,
 * or -3 for isSupportGetPrinterInfo) that stands until a real value is written. copyFrom
 * overwrites an existing instance from another, and toString lists every field.
 */
package app.labelprinter.model;

/***
 * 打印机信息
 */
public final class PrinterInfo {

    /**
     * 软件版本
     */
    public String printerSoftwareVersion = "-1";
    /**
     * 硬件版本
     */
    public String printerHardwareVersion = "-1";
    /**
     * 宽度
     */
    public int printerHeadWidth = -1;
    /**
     * 打印精度
     */
    public int printingAccuracy = -1;
    /**
     * 打印头位置
     */
    public int printHeadAlignment = -1;
    /**
     * 是否支持RFID
     */
    public boolean isSupportRfid = false;
    /**
     * 是否支持获取打印机信息
     */
    public int isSupportGetPrinterInfo = -3;

    /**
     * 打印机是否支持rfid写
     */
    public boolean isPrinterSupportrWriteRfid = false;

    /**
     * Assigns all eight fields from info in place, so holders of this reference see the new
     * values; a null info throws NullPointerException before anything is changed.
     */
    public final void copyFrom(PrinterInfo info) {
        this.printerSoftwareVersion = info.printerSoftwareVersion;
        this.printerHardwareVersion = info.printerHardwareVersion;
        this.printerHeadWidth = info.printerHeadWidth;
        this.printingAccuracy = info.printingAccuracy;
        this.printHeadAlignment = info.printHeadAlignment;
        this.isSupportRfid = info.isSupportRfid;
        this.isSupportGetPrinterInfo = info.isSupportGetPrinterInfo;
        this.isPrinterSupportrWriteRfid = info.isPrinterSupportrWriteRfid;
    }

    @Override
    public String toString() {
        return "PrinterInfo{" +
                "printerSoftwareVersion='" + printerSoftwareVersion + '\'' +
                ", printerHardwareVersion='" + printerHardwareVersion + '\'' +
                ", printerHeadWidth=" + printerHeadWidth +
                ", printingAccuracy=" + printingAccuracy +
                ", printHeadAlignment=" + printHeadAlignment +
                ", isSupportRfid=" + isSupportRfid +
                ", isSupportGetPrinterInfo=" + isSupportGetPrinterInfo +
                ", isPrinterSupportrWriteRfid=" + isPrinterSupportrWriteRfid +
                '}';
    }
}
