package app.dzprinter;

/** A printer the JavaScript API draws for and prints on. */
public interface PrinterDevice {
}
