package app.dzprinter;

/** Marks an object that receives the printer SDK's callbacks. */
public interface PrinterListenerBase {
}
