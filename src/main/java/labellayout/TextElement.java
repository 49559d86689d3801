/*
 * Immutable text element: box width, text, font settings, alignment and family, plus three
 * optional fit limits; the constructor stores every argument as given.
 */
package labellayout;

/** Text drawn as a bitmap. relativeY, maxHeight and minFontSize are null when not given. */
public final class TextElement extends LabelElement {
    public final double width;
    public final String text;
    public final float fontSize;
    public final boolean bold;
    public final float lineSpacing;
    public final TextAlignment alignment;
    public final String fontFamily;
    /**
     * The three optional fields are boxed types, so reading one into a primitive while it is null
     * throws NullPointerException on unboxing.
     */
    public final Double relativeY;
    public final Double maxHeight;
    public final Float minFontSize;

    public TextElement(double x, double y, double width, String text, float fontSize, boolean bold, float lineSpacing,
            TextAlignment alignment, String fontFamily, Double relativeY, Double maxHeight, Float minFontSize) {
        super(x, y);
        this.width = width;
        this.text = text;
        this.fontSize = fontSize;
        this.bold = bold;
        this.lineSpacing = lineSpacing;
        this.alignment = alignment;
        this.fontFamily = fontFamily;
        this.relativeY = relativeY;
        this.maxHeight = maxHeight;
        this.minFontSize = minFontSize;
    }
}
