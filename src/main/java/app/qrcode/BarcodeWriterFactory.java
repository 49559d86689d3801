package app.qrcode;

import app.converters.BitmapMatrixConverter;

import app.resources.RfidPrinterBase;

import app.barcode.BarcodeFormat;

import java.util.HashMap;

import app.writers.Code128Writer;
import app.writers.GenericBarcodeWriter;
import app.writers.LinearBarcodeWriter;
import app.writers.MatrixBarcodeWriter;
import app.writers.RasterBarcodeWriter;
import app.writers.StackedBarcodeWriter;
import app.writers.SymbolBarcodeWriter;

/**
 * Maps the format field to a writer. Several formats share one writer class and differ only by the
 * int passed in.
 */
public final class BarcodeWriterFactory extends BitmapMatrixConverter {

    public BarcodeFormat format;

    public BarcodeWriterFactory(HashMap hashMap) {
        super(hashMap);
    }

    /**
     * Set format before calling, because a null format throws NullPointerException in the switch.
     * Each call returns a new writer.
     */
    public final RfidPrinterBase createWriter() {
        switch (this.format) {
            case FORMAT_1:
                return new GenericBarcodeWriter(15);
            case FORMAT_2:
                return new Code128Writer(1);
            case FORMAT_3:
                return new LinearBarcodeWriter(0);
            case FORMAT_6:
                return new SymbolBarcodeWriter(2);
            case FORMAT_7:
                return new SymbolBarcodeWriter(0);
            case FORMAT_8:
                return new Code128Writer(2);
            case FORMAT_14:
                return new RasterBarcodeWriter();
            case FORMAT_15:
                return new SymbolBarcodeWriter(1);
            case FORMAT_17:
                return new MatrixBarcodeWriter(0);
            case FORMAT_18:
                return new LinearBarcodeWriter(1);
            case FORMAT_19:
                return new StackedBarcodeWriter(3);
            case FORMAT_20:
                return new StackedBarcodeWriter(2);
            case FORMAT_21:
                return new StackedBarcodeWriter(1);
            case FORMAT_22:
                return new StackedBarcodeWriter(0);
            // Every format not listed above gets Code128Writer(0).
            default:
                return new Code128Writer(0);
        }
    }
}
