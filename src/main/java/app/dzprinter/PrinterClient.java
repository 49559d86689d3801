/*
 * Exposes one query that returns the printer's PrinterParams; each implementation supplies the
 * lookup.
 */
package app.dzprinter;

/** A printer whose parameters (resolution, width) can be read. */
public interface PrinterClient {
    PrinterParams getPrinterInfo();
}
