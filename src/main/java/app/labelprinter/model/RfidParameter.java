/*
 * Plain holder for RFID-related values: three string identifiers, total and used paper metres,
 * capacity, paper type and state, all public and set directly by callers. Numeric fields default
 * to 0 and strings to null until assigned.
 */
package app.labelprinter.model;

/***
 * RFID参数
 */
public final class RfidParameter {

    /**
     * uuid
     */
    public String uuid;
    /**
     * 条码
     */
    public String barCode;
    /**
     * 序列码
     */
    public String serialNumber;
    /**
     * 总纸米数
     */
    public int allPaperMetres;
    /**
     * 已用纸米
     */
    public int usedPaperMetres;
    /**
     * RFID容量
     */
    public int rfidCapacity;
    /**
     * 类型
     */
    public int paperType;
    /**
     * 状态
     */
    public int state;

    @Override
    public String toString() {
        // The paperType field is printed under the label "type", so log output does not match the
        // field name.
        return "RfidParameter{" +
                "uuid='" + uuid + '\'' +
                ", barCode='" + barCode + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", allPaperMetres=" + allPaperMetres +
                ", usedPaperMetres=" + usedPaperMetres +
                ", rfidCapacity=" + rfidCapacity +
                ", type=" + paperType +
                ", state=" + state +
                '}';
    }
}
