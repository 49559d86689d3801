/*
 * A DeviceSession subtype whose static instance11 slot ProtocolFactory.createHandler fills on
 * first use.
 */
package app.labelprinter;

public final class StatusHolder
extends DeviceSession {
    public static StatusHolder instance11;
}
