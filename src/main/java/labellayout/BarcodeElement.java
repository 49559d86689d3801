/*
 * Immutable barcode element holding type, height, a human-readable flag and content; the
 * constructor stores every argument as given.
 */
package labellayout;

/** A printer-drawn barcode of the given type and height (mm). */
public final class BarcodeElement extends LabelElement {
    public final String type;
    public final double height;
    public final boolean humanReadable;
    public final String content;
    /**
     * A boxed Double so it can be null, unlike the primitive x, y and height.
     */
    public final Double relativeY;

    public BarcodeElement(double x, double y, String type, double height, boolean humanReadable, String content, Double relativeY) {
        super(x, y);
        this.type = type;
        this.height = height;
        this.humanReadable = humanReadable;
        this.content = content;
        this.relativeY = relativeY;
    }
}
