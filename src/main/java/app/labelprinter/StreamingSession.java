/*
 * SessionHandler subclass whose only addition is a static shared-instance field.
 */
package app.labelprinter;

public final class StreamingSession extends SessionHandler {
    public static StreamingSession streamingInstance;
}
