package app.qrcode;

import app.converters.BitmapMatrixConverter;

import app.resources.RfidPrinterBase;

import barcode.BarcodeFormat;

import java.util.HashMap;

import app.writers.BarcodeWriter;

/**
 * Makes the writer for the format field.
 */
public final class BarcodeWriterFactory extends BitmapMatrixConverter {

    public BarcodeFormat format;

    public BarcodeWriterFactory(HashMap hashMap) {
        super(hashMap);
    }

    /**
     * Set format before calling: a writer with a null format fails when it is used. Each call
     * returns a new writer.
     */
    public final RfidPrinterBase createWriter() {
        return new BarcodeWriter(this.format);
    }
}
