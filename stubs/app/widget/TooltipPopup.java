// Stand-in for AndroidX TooltipCompatHandler (a library fragment no job reaches): called members only.
package app.widget;

import android.view.View;

public final class TooltipPopup {
    public static TooltipPopup activePopup;
    public static TooltipPopup shownPopup;
    public final View anchor;
    public final CharSequence text;

    public TooltipPopup(CharSequence text, View anchor) {
        this.text = text;
        this.anchor = anchor;
    }

    public static void setActivePopup(TooltipPopup popup) {
        activePopup = popup;
    }

    public void hide() {
        if (shownPopup == this) {
            shownPopup = null;
        }
    }
}
