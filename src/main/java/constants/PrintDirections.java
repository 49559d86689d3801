/*
 * Fixed int codes for three page rotations, compile-time constants that callers inline.
 */
package constants;

/** Print directions BitmapPackage rotates pages by. */
public final class PrintDirections {
    public static final int RIGHT_90 = 2;
    public static final int ROTATE_180 = 3;
    public static final int LEFT_90 = 4;
}
