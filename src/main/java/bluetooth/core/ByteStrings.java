package bluetooth.core;

import android.text.TextUtils;

import java.util.Locale;

public abstract class ByteStrings {
    public static final int ZERO;

    static {
        ZERO = 0;
        Logger.of("DzCommon");
    }

    /**
     * Bytes are masked with 255 so negative values print as two digits, e.g. (byte)-1 prints FF.
     * Arguments print in the order given.
     */
    public static String formatMacAddress(byte b, byte b2, byte b3, byte b4, byte b5, byte b6) {
        return String.format("%02X:%02X:%02X:%02X:%02X:%02X", Integer.valueOf(b & 255), Integer.valueOf(b2 & 255), Integer.valueOf(b3 & 255), Integer.valueOf(b4 & 255), Integer.valueOf(b5 & 255), Integer.valueOf(b6 & 255));
    }

    /**
     * Returns count '0' characters, e.g. 3 gives "000". Zero or negative gives "".
     */
    public static String zeroString(int count) {
        if (count <= 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(count);
        for (int index = 0; index < count; index++) {
            sb.append('0');
        }
        return sb.toString();
    }

    /**
     * Decodes from flagFormatter.position up to index end (exclusive) or the first NUL, whichever
     * comes first. Returns null for a null array, a bad range or a decode failure. An empty
     * charset name means defaultCharset, or GBK when that is null or AUTO.
     */
    public static String readCString(byte[] bytes, FlagFormatter flagFormatter, int end, String charsetName) {
        if (bytes != null) {
            int start = flagFormatter.position;
            if (start >= 0) {
                // Requires 0 <= start <= end <= array length.
                if (start <= end && end <= bytes.length) {
                    try {
                        // The offset is advanced before decoding, so it moves even when decoding
                        // then fails. With no NUL it stops at end.
                        flagFormatter.position = end;
                        int stop = end;
                        // stop at the first NUL byte and skip past it
                        for (int index = start; index < end; index++) {
                            if (bytes[index] == 0) {
                                flagFormatter.position = index + 1;
                                stop = index;
                                break;
                            }
                        }
                        if (TextUtils.isEmpty(charsetName)) {
                            TextEncoding textEncoding = CoreApplication.defaultCharset;
                            if (textEncoding == null || textEncoding == TextEncoding.AUTO) {
                                charsetName = "GBK";
                            } else {
                                charsetName = textEncoding.charsetName;
                            }
                        }
                        return new String(bytes, start, stop - start, charsetName);
                    } catch (Throwable th) {
                        th.printStackTrace();
                        return null;
                    }
                }
            }
        }
        return null;
    }

    public static boolean equalsNullSafe(String str, String str2) {
        if (str == null) {
            return str2 == null;
        }
        return str.equals(str2);
    }

    public static String toUpperSafe(String str) {
        // Null or empty input is returned unchanged. Case mapping follows the device default
        // locale.
        return TextUtils.isEmpty(str) ? str : str.toUpperCase(Locale.getDefault());
    }

    /**
     * Splits on '|', ';' or ','; the built class is "[\|||;|,]", where the backslash escapes a
     * pipe. E.g. "a|b;c,d" gives a, b, c, d. Null gives null.
     */
    public static String[] splitDelimiters(String str) {
        if (str == null) {
            return null;
        }
        if (TextUtils.isEmpty("\\|;,")) {
            return new String[]{str.toString()};
        }
        String str2 = "";
        for (int i = 0; i < 4; i++) {
            str2 = str2 + "|" + "\\|;,".charAt(i);
        }
        return str.split("[" + str2.substring(1) + "]");
    }
}
