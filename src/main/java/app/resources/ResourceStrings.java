/*
 * A static helper only. Any failure in the application lookup, including an unknown id, comes back
 * as null instead of an exception.
 */
package app.resources;

import bluetooth.core.CoreApplication;

/** The app's string resource by id, or null when it cannot be read. */
public final class ResourceStrings {
    private ResourceStrings() {
    }

    public static String getStringResource(int id) {
        try {
            return CoreApplication.getApplication().getString(id);
        } catch (Exception e) {
            return null;
        }
    }
}
