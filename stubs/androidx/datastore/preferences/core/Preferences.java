// Stand-in for DataStore's Preferences.Key (a library fragment no job reaches): called members only.
package androidx.datastore.preferences.core;

public final class Preferences {
    /**
     * No equals here, so same-named keys differ; DataStore's Key equals by name.
     */
    public static final class Key {
        public final String name;

        public Key(String name) {
            this.name = name;
        }
    }
}
