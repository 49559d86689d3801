// Stand-in for DataStore's MutablePreferences (a library fragment no job reaches): called members only.
package androidx.datastore.preferences.core;

import java.util.HashMap;

public final class MutablePreferences {
    final HashMap<Preferences.Key, Object> values = new HashMap<>();

    /**
     * No frozen check here; DataStore's set throws IllegalStateException once frozen.
     */
    public void set(Preferences.Key key, Object value) {
        values.put(key, value);
    }
}
