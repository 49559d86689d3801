/*
 * Small mapping functions for zip handling, one per kind: an entry's name, whether a name is a
 * native library under "lib/", the second path segment, or a byte as hex. For example,
 * "lib/arm64-v8a/libfoo.so" passes the library test and yields "arm64-v8a" as its second segment.
 */
package app.plugins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;

import checks.Checks;
import kotlin.jvm.functions.Function1;

// Maps a zip entry to its name (kind 0), tells whether a name is a native library under lib/ (kind 1),
// picks the second '/'-separated segment of a name (kind 2) or formats a byte as two hex digits (other kinds).
public final class ZipEntryMapper implements Function1<Object, Object> {
    public final int kind;

    public ZipEntryMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return ((ZipEntry) obj).getName();
            case 1:
                String basename = (String) obj;
                Checks.checkNotNull(basename);
                // Both ends must match, so "assets/lib.so" and "lib/readme.txt" both give false.
                return basename.startsWith("lib/") && basename.endsWith(".so");
            case 2:
                String cn = (String) obj;
                Checks.checkNotNull(cn);
                char[] cArr = {'/'};
                String str = String.valueOf(cArr[0]);
                int iR = cn.indexOf(str, 0);
                // With no '/', the result is a one-element list and get(1) below throws
                // IndexOutOfBoundsException.
                List singletonList = iR != -1 ? new ArrayList(10) : null;
                if (singletonList == null) {
                    singletonList = Collections.singletonList(cn.toString());
                } else {
                    int i = 0;
                    while (true) {
                        singletonList.add(cn.subSequence(i, iR).toString());
                        // The search restarts after the separator, so empty segments are kept:
                        // "a//b" splits into "a", "" and "b".
                        i = str.length() + iR;
                        iR = cn.indexOf(str, i);
                        if (iR == -1) {
                            singletonList.add(cn.subSequence(i, cn.length()).toString());
                            break;
                        }
                    }
                }
                return (String) singletonList.get(1);
            default:
                Byte value = (Byte) obj;
                value.byteValue();
                // Formatter maps a negative Byte into 0..255 before printing hex, so -1 gives "ff"
                // and 15 gives "0f".
                return String.format("%02x", Arrays.copyOf(new Object[]{value}, 1));
        }
    }
}
