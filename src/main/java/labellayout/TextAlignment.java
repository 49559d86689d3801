/*
 * Three horizontal alignments that a TextElement carries.
 */
package labellayout;

public enum TextAlignment {
    LEFT,
    CENTER,
    RIGHT
}
