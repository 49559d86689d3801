/*
 * Holds a packed 1-bit image as its byte array plus row width in bytes and height in dots, with
 * value equality over all three. equals compares the two sizes first and then the bytes through
 * Checks.areEqual, while hashCode and toString read the array contents through Arrays.
 */
package app.bitmap;

import java.util.Arrays;

import checks.Checks;

// Represents 1-bit bitmap data used for printing
public final class MonoBitmap {

    public final int widthBytes;
    public final int heightDots;
    public final byte[] data;

    public MonoBitmap(byte[] data, int widthBytes, int heightDots) {
        this.widthBytes = widthBytes;
        this.heightDots = heightDots;
        // The array is stored as given, not copied, so later changes by the caller show up in this
        // object.
        this.data = data;
    }

    @Override
    public final String toString() {
        return "MonoBitmap(widthBytes=" + widthBytes + ", heightDots=" + heightDots + ", data=" + Arrays.toString(data) + ")";
    }

    @Override
    public final int hashCode() {
        // Works out as (widthBytes * 31 + heightDots) * 31 plus the array hash; widthBytes 2 and
        // heightDots 3 give (62 + 3) * 31 = 2015 before the array hash is added.
        return Arrays.hashCode(data) + ((Integer.hashCode(heightDots) + (Integer.hashCode(widthBytes) * 31)) * 31);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MonoBitmap)) {
            return false;
        }
        MonoBitmap other2 = (MonoBitmap) other;
        if (this.widthBytes != other2.widthBytes) {
            return false;
        }
        if (this.heightDots != other2.heightDots) {
            return false;
        }
        return Checks.areEqual(this.data, other2.data);
    }
}
