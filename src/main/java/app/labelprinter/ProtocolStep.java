/*
 * Single step of a protocol run that returns an int and may throw an IOException or an
 * UnsupportedException.
 */
package app.labelprinter;

import app.errors.UnsupportedException;

import java.io.IOException;

public interface ProtocolStep {
    int execute() throws UnsupportedException, IOException;
}
