// Stand-in for AndroidX core's R.styleable font attributes (a library fragment no job reaches): called members only.
package res;

public final class FontAttrs {
    public static final int[] FONT_FAMILY = new int[8];
    public static final int[] FONT_FAMILY_FALLBACK = new int[3];
    public static final int[] FONT_FAMILY_FONT = new int[8];
}
