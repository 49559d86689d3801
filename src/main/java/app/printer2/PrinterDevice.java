package app.printer2;

/** A printer the JavaScript API draws for and prints on. */
public interface PrinterDevice {
}
