/*
 * Checked, so every caller has to catch or declare it; it carries only a message.
 */
package app.errors;

/** A printer protocol step that this printer family does not offer. */
public class UnsupportedException extends Exception {
    public UnsupportedException(String message) {
        super(message);
    }
}
