/*
 * BaseProtocol subclass that only adds a static instance field.
 */
package app.labelprinter;

public final class SessionHolder extends BaseProtocol {
    public static SessionHolder instance;
}
