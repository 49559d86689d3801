/*
 * Immutable bundle of label size, gap and printer settings; the constructor copies each argument
 * without checking it, so ranges such as a positive dpi or at least one copy are the caller's to
 * keep.
 */
package labellayout;

/** The label's size and print settings for printLabel. */
public final class LabelLayout {
    public final double widthMm;
    public final double heightMm;
    public final double gapMm;
    public final int dpi;
    public final int density;
    public final int speed;
    public final int direction;
    public final int referenceX;
    public final int referenceY;
    public final int copies;

    public LabelLayout(double widthMm, double heightMm, double gapMm, int dpi, int density, int speed, int direction,
            int referenceX, int referenceY, int copies) {
        this.widthMm = widthMm;
        this.heightMm = heightMm;
        this.gapMm = gapMm;
        this.dpi = dpi;
        this.density = density;
        this.speed = speed;
        this.direction = direction;
        this.referenceX = referenceX;
        this.referenceY = referenceY;
        this.copies = copies;
    }
}
