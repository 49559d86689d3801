/*
 * Declares native calls that turn label JSON with margins into an NBCanvasImage and set a font
 * path.
 */
package com.ixlebex.canvas.image;

public abstract class NBCanvasImageApi {
    static {
        // Loaded at class initialization, before any native call runs.
        System.loadLibrary("ixlebex_canvas_image");
    }

    public static native NBCanvasImage nPrintDrawMargin(int printerId, String labelJson, float horizontalMargin, float verticalMargin, boolean drawImage,
                                                           float[] imageCropRect, float[] imageRotateAngle, int[] imageSplitNum);

    public static native void initFontPath(String fontPath);
}
