// Stand-in for DataStore's MutablePreferences (a library fragment no job reaches): called members only.
package L;

import java.util.HashMap;

public final class b {
    final HashMap<d_2, Object> values = new HashMap<>();

    public void d(d_2 key, Object value) {
        values.put(key, value);
    }
}
