// Stand-in for AndroidX WindowInsetsCompat (a library fragment no job reaches): called members only.
package app.compat;

import android.view.WindowInsets;

public class WindowInsetsHolder {
    public final WindowInsets insets;

    public WindowInsetsHolder(WindowInsets insets) {
        this.insets = insets;
    }
}
