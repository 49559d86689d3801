/*
 * Wraps a boolean and reads loosely written text as one. A FlexBoolean counts as equal to another
 * FlexBoolean, a Boolean, or a string that parses to the same value.
 */
package bluetooth.core;

import android.text.TextUtils;

public final class FlexBoolean {
    public final boolean value;

    public FlexBoolean(boolean z) {
        this.value = z;
    }

    /**
     * Only the first non-blank character decides, except for 'o' and 'O'. For example " yes" and
     * "7" give true, "No" and "-1" give false, "on" gives true, "off" and "o" give false, and
     * "maybe" or "" returns the fallback z.
     */
    public static boolean parseBoolean(String str, boolean z) {
        if (!TextUtils.isEmpty(str)) {
            String strTrim = str.trim();
            if (!TextUtils.isEmpty(strTrim)) {
                char cCharAt = strTrim.charAt(0);
                switch (cCharAt) {
                    case '+':
                    case 'T':
                    case 'Y':
                    case 't':
                    case 'y':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        return true;
                    case '-':
                    case 'F':
                    case 'f':
                    case 'N':
                    case 'n':
                    case '0':
                        return false;
                    case 'O':
                    case 'o':
                        // "on" is true, anything else starting with 'o' is false
                        return strTrim.length() != 1 && (strTrim.charAt(1) == 'n' || strTrim.charAt(1) == 'N');
                    default:
                        return z;
                }
            }
        }
        return z;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof FlexBoolean) {
            if (this.value != ((FlexBoolean) obj).value) {
                return false;
            }
        } else if (obj instanceof Boolean) {
            if (this.value != ((Boolean) obj).booleanValue()) {
                return false;
            }
        } else {
            if (!(obj instanceof String)) {
                // Other types fall back to Object identity, which is false here because obj is not
                // a FlexBoolean.
                return super.equals(obj);
            }
            String str = (String) obj;
            // An empty string never matches. Unparsable text counts as false, so "maybe" equals a
            // FlexBoolean holding false.
            if (TextUtils.isEmpty(str) || this.value != parseBoolean(str, false)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses the same two values as Boolean.hashCode, so equal wrapped values hash alike.
        return this.value ? 1231 : 1237;
    }

    @Override
    public final String toString() {
        // parseBoolean reads "yes" and "no" back to the same value.
        return this.value ? "yes" : "no";
    }
}
