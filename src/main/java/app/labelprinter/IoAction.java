/*
 * Declares a single flush step that may fail with IOException.
 */
package app.labelprinter;

import java.io.IOException;

public interface IoAction {
    void flush() throws IOException;
}
