// Stand-in for a barcode writer's character filter (a library fragment no job reaches): called members only.
package filters;

import app.permissions.PluginUtils;

public final class MaxLengthFilter extends PluginUtils {
    public final int kind;

    public MaxLengthFilter(int kind) {
        this.kind = kind;
    }
}
