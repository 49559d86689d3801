/*
 * Subclasses ProtocolCommand, forwarding its one int constructor argument and adding nothing.
 */
package app.labelprinter;

public class SecondarySession extends ProtocolCommand {
    public SecondarySession(int value) {
        super(value);
    }
}
