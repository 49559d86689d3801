/*
 * Per-character test keyed by kind, overriding PluginUtils.matchesChar.
 */
package filters;

import app.permissions.PluginUtils;

/** The characters a barcode kind may hold: kind 3 digits only, other kinds printable ASCII. */
public final class MaxLengthFilter extends PluginUtils {
    public final int kind;

    public MaxLengthFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean matchesChar(char c) {
        // Kind 3 accepts only '0' to '9'; other kinds accept space (32) through '~' (126), so tab,
        // newline and DEL are rejected.
        return kind == 3 ? c >= '0' && c <= '9' : c >= ' ' && c < 127;
    }
}
