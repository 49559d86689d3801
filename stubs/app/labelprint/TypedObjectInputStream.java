// Stand-in for shared_preferences_android's string-list ObjectInputStream (a library fragment no job reaches): called members only.
package app.labelprint;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Resolves every class it reads, while the plugin's stream rejects any class outside a short allow
 * list.
 */
public final class TypedObjectInputStream extends ObjectInputStream {
    public TypedObjectInputStream(InputStream input) throws IOException {
        super(input);
    }
}
