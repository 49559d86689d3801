package com.ixlebex.canvas.image;

import android.graphics.Bitmap;

/**
 * Instances come back from the native nPrintDrawMargin.
 */
public abstract class NBCanvasImage {
    /** The drawn page, black on white, in printer dots. */
    public Bitmap bitmap;
}
