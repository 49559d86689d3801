/*
 * Abstract base holding an element's fixed position.
 */
package labellayout;

/** One element of a printLabel layout: text, barcode, QR code or bar. */
public abstract class LabelElement {
    /** Position from the label's top left corner, in millimetres. */
    public final double x;
    public final double y;

    /**
     * Package-private, so only classes in labellayout can subclass it.
     */
    LabelElement(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
