/*
 * Marker interface that adds no methods to PrinterListenerBase.
 */
package app.dzprinter;

public interface PrinterCallback extends PrinterListenerBase{
}
