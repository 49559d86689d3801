/*
 * Lists three visibility levels; CoreApplication starts at Visible.
 */
package bluetooth.core;

public enum Visibility {
    Hidden,
    Visible,
    Locked;

    Visibility() {
    }
}
