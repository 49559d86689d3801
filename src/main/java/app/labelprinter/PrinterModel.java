/*
 * Holds a model number and an optional connection; toString names the model BPLA for 0, BPLE for
 * 1, BPLT for 2 and BPLZ for any other number.
 */
package app.labelprinter;

public final class PrinterModel {
    public final int model;
    public BluetoothConnection connection;

    public PrinterModel(int n) {
        this.model = n;
    }

    @Override
    public final String toString() {
        switch (this.model) {
            default: {
                return new String("BPLZ");
            }
            case 0: {
                return new String("BPLA");
            }
            case 1: {
                return new String("BPLE");
            }
            case 2: 
        }
        return new String("BPLT");
    }
}
