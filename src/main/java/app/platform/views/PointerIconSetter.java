/*
 * Declares a single callback through which a view is handed an Android pointer icon.
 */
package app.platform.views;

import android.view.PointerIcon;

public interface PointerIconSetter {
    /**
     * The cursor handler passes the system icon for a cursor name here, falling back to the basic
     * icon when the name is unknown.
     */
    void setPointerIcon(PointerIcon pointerIcon);
}
