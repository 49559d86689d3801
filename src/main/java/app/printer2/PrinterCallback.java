package app.printer2;

public interface PrinterCallback extends PrinterListenerBase{
}
