/*
 * A base class holding the settings map that code builders read; it keeps the map passed in rather
 * than copying it.
 */
package app.converters;

import java.util.HashMap;

/** Base of the code builders: the drawing parameters they read their settings from. */
public class BitmapMatrixConverter {
    public final HashMap settings;

    public BitmapMatrixConverter(HashMap settings) {
        this.settings = settings;
    }
}
