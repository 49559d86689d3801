/*
 * Static wrappers for two calls that need newer APIs, so each caller can guard them with an SDK
 * version check.
 */
package util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.view.View;

/** Calls that exist only on newer Android releases, kept apart from their callers' version checks. */
public final class ApiCompat {
    private ApiCompat() {
    }

    /** API 33+: registers a receiver for broadcasts from other apps (the scanner service). */
    public static void registerExportedReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_EXPORTED lets broadcasts from other apps reach the receiver; the caller must be
        // on API 33 or later.
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    /** API 26+: a view's tooltip. */
    public static void setTooltipText(CharSequence text, View view) {
        view.setTooltipText(text);
    }
}
