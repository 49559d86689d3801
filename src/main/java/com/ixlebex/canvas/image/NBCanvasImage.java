package com.ixlebex.canvas.image;

/**
 * Has no Java members. Instances come back from the native nPrintDrawMargin.
 */
public abstract class NBCanvasImage {

}
