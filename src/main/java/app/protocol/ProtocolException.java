/*
 * Unchecked, so it can pass through methods such as PageData.start without being declared; the
 * message embeds the code.
 */
package app.protocol;

/** A printer failure with the SDK's error code (the printer's error byte in the high byte). */
public class ProtocolException extends RuntimeException {
    public final int code;

    public ProtocolException(int code) {
        super("printer error " + code);
        this.code = code;
    }
}
