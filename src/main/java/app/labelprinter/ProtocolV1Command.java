package app.labelprinter;

/**
 * Final StatusProtocol subclass that adds no members of its own.
 */
public final class ProtocolV1Command extends StatusProtocol{
}
