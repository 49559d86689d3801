/*
 * Declares native calls for a drawing board: one sets its size, resolution and font folders,
 * others draw lines and text, and GenerateLableJson returns the result as bytes.
 */
package com.ixlebex.canvas.image;

public abstract class NBCanvasImageApiSzwy {
    static {
        // The static block loads the native library when the class initializes, so the library
        // must be present before any of these methods is called.
        System.loadLibrary("NBCanvasImageApiSzwy");
    }

    public static native void InitDrawingBoard(float widthMM, float heightMM, int dpi, String[] fontDirectories);

    public static native void DrawLableLine(float startX, float startY, float endX, float endY, int dpi, int color, float[] boundary);

    public static native void DrawLableText(float startX, float startY, float endX, float endY,
                                            String text, String fontName, float fontSize, int defaultFontSize,
                                            int imageRawColor, int alignHorizontal, int alignVertical,
                                            float lineHeight, float letterSpacing,
                                            boolean[] fontStyles,
                                            int maxLines);

    public static native byte[] GenerateLableJson();
}
