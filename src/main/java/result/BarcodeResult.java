/*
 * Immutable pair of an int kind and an untyped value that may be null.
 */
package result;

/** A drawn code's module matrix (null when the content could not be encoded). */
public final class BarcodeResult {
    public final int kind;
    public final Object value;

    public BarcodeResult(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }
}
