/*
 * A session subclass that adds one static slot holding a current session instance.
 */
package app.labelprinter;

public class DeviceSession extends SessionHandler {
    public static DeviceSession current;
}
