package printer;

/** The owner of a JavaScript-bridge print engine (MainThreadReader keeps it). */
public interface PrinterEngine {
}
