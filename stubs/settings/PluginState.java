// Stand-in for the HashMap Flutter's MouseCursorPlugin keeps its cursor names in (a library fragment no job reaches): called members only.
package settings;

import java.util.HashMap;

public final class PluginState extends HashMap<String, Integer> {
    public PluginState(int initialCapacity) {
        // initialCapacity is ignored, so a negative value does not throw as HashMap(int) does.
        super();
    }
}
