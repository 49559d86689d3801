/*
 * Adapts one BarcodeFormat to the wide RfidPrinterBase contract. Only two parts of that contract
 * are really implemented: lookupValue trims text to the format's length through the base class
 * helpers, and getBoolArray turns contents into bars with the matching ZXing writer. The other
 * overrides return null or true, return the format's name, or throw UnsupportedOperationException.
 * The ZXing encode(String) calls throw IllegalArgumentException on contents their format cannot
 * hold, so getBoolArray can throw for input that was never filtered.
 */
package app.writers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import app.resources.RfidPrinterBase;
import barcode.BarcodeFormat;
import bluetooth.core.ConnectionSettings;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCEWriter;
import events.EventSink;
import filters.MaxLengthFilter;
import fontfamily.FontEntries;
import fontfamily.FontVariant;
import functions.ResultCallback;
import futures.AtomicState;
import futures.StateRef;
import futures.Waiter;

/**
 * The JavaScript API's 1-D barcode writer for one format: lookupValue keeps the characters the
 * format can hold, getBoolArray encodes them as bars (true = black module). PDF 417 has no 1-D
 * form and fails, so the caller falls back to Code 128.
 */
public final class BarcodeWriter extends RfidPrinterBase {
    public final BarcodeFormat format;

    public BarcodeWriter(BarcodeFormat format) {
        this.format = format;
    }

    @Override
    public ConnectionSettings lookupValue(String text) {
        switch (format) {
            case UPC_A:
                // A UPC-A symbol holds 12 digits.
                return createLimitedText(format, text, 12);
            case UPC_E:
            case EAN_8:
                // UPC_E and EAN_8 share the 8-character limit.
                return createLimitedText(format, text, 8);
            case EAN_13:
            case ISBN:
                // ISBN is treated as EAN-13, with the same 13-digit limit and the same writer.
                return createLimitedText(format, text, 13);
            case ITF:
                return createLimitedText(format, text, 0);
            default:
                // Every other format, PDF_417 included, goes through filterText with '?' as its
                // character argument.
                return filterText(format, text, 0, new MaxLengthFilter(0), '?');
        }
    }

    @Override
    public boolean[] getBoolArray(String contents) {
        switch (format) {
            case UPC_A:
                // Writes UPC-A as EAN-13 with a leading 0, so 036000291452 is encoded as
                // 0036000291452.
                return new EAN13Writer().encode("0" + contents);
            case UPC_E:
                return new UPCEWriter().encode(contents);
            case EAN_13:
            case ISBN:
                return new EAN13Writer().encode(contents);
            case EAN_8:
                return new EAN8Writer().encode(contents);
            case CODE_39:
                return new Code39Writer().encode(contents);
            case ITF:
                return new ITFWriter().encode(contents);
            case CODABAR:
                return new CodaBarWriter().encode(contents);
            case CODE_93:
                return new Code93Writer().encode(contents);
            case CODE_128:
                return new Code128Writer().encode(contents);
            default:
                // PDF_417 is the only format without a case of its own.
                throw new IllegalArgumentException("No 1-D form for " + format);
        }
    }

    // A writer serves none of the class's other roles.

    @Override
    public String decodeText(byte[] bytes, int index, int size) {
        // Throws instead of returning a value, so a writer passed where a text codec is expected
        // fails at once.
        throw new UnsupportedOperationException();
    }

    @Override
    public int encodeText(String text, byte[] out, int offset, int length) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getOption(String key) {
        // Has no options, so every key gives null.
        return null;
    }

    @Override
    public String getSourceName() {
        // Returns the enum constant's name, for example "CODE_128".
        return format.name();
    }

    @Override
    public EventSink getDelegate() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEnabled() {
        // Always reports itself as enabled.
        return true;
    }

    @Override
    public void setNext(StateRef node, StateRef next) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onOwnerChanged(StateRef stateRef, Thread thread) {
        throw new UnsupportedOperationException();
    }

    @Override
    public RfidPrinterBase withFlag(String string, ResultCallback resultCallback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean tryAcquire(AtomicState atomicState, Waiter waiter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean compareAndSetValue(AtomicState atomicState, Object expected, Object update) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean compareAndSetRef(AtomicState atomicState, StateRef expected, StateRef update) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeBytes(byte[] data, int offset, int length) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getValue() {
        // Has no value, so this always returns null.
        return null;
    }

    @Override
    public Typeface createFromFontFamily(Context context, FontEntries entries, Resources resources, int style) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Typeface createFromFontInfo(Context context, FontVariant[] fonts, int style) {
        throw new UnsupportedOperationException();
    }
}
