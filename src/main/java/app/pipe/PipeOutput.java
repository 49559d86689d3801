/*
 * Declares reads over a paired output and input stream that yield a filtered list of lines, a
 * PrinterInfo, an error string or plain text.
 */
package app.pipe;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.labelprinter.model.PrinterInfo;

public interface PipeOutput {
    ArrayList readLines(OutputStream out, InputStream in, String filter);
    PrinterInfo readStream(OutputStream out, InputStream in);
    String readError(OutputStream out, InputStream in);
    String readText(OutputStream out, InputStream in);
}
