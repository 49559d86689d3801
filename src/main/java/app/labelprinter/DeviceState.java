/*
 * Subclasses StatusProtocol unchanged and adds one public static DeviceState slot.
 */
package app.labelprinter;

public final class DeviceState extends StatusProtocol {
    public static DeviceState instance;
}
