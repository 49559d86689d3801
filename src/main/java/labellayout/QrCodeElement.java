/*
 * Immutable QR element: position, module cell width, error-correction level as a string and
 * content, all stored unchecked.
 */
package labellayout;

/** A printer-drawn QR code. */
public final class QrCodeElement extends LabelElement {
    public final int cellWidth;
    public final String ecc;
    public final String content;

    public QrCodeElement(double x, double y, int cellWidth, String ecc, String content) {
        super(x, y);
        this.cellWidth = cellWidth;
        this.ecc = ecc;
        this.content = content;
    }
}
