/*
 * Returns the insets of the window the given context belongs to, wrapped in a WindowInsetsHolder,
 * through one shared instance.
 */
package app.insets;

import app.compat.WindowInsetsHolder;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

import checks.Checks;

public final class WindowInsetsProvider {
    /**
     * The class keeps no state, so this single instance can serve every caller.
     */
    public static final WindowInsetsProvider instance = new WindowInsetsProvider();

    public final WindowInsetsHolder getCurrentInsets(Context context) {
        Checks.checkNotNullParameter("context", context);
        // getCurrentWindowMetrics exists only from API 30 on.
        WindowInsets windowInsets = context.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets();
        Checks.checkNotNullExpressionValue("context.getSystemService…indowMetrics.windowInsets", windowInsets);
        return new WindowInsetsHolder(windowInsets);
    }
}
