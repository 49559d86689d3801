/*
 * Immutable bar element: a position from LabelElement plus width and height, with no range check
 * on any value.
 */
package labellayout;

/** A filled bar (a line), size in millimetres. */
public final class BarElement extends LabelElement {
    public final double width;
    public final double height;

    public BarElement(double x, double y, double width, double height) {
        super(x, y);
        this.width = width;
        this.height = height;
    }
}
