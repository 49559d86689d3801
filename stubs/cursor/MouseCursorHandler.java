// Stand-in for Flutter's MouseCursorPlugin (a library fragment no job reaches): called members only.
package cursor;

import settings.PluginState;

public class MouseCursorHandler {
    public static PluginState systemCursors;
    public Object view;
}
