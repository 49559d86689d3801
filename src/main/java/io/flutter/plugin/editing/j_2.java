package io.flutter.plugin.editing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.view.View;

/** Calls that exist only on newer Android releases, kept apart from their callers' version checks. */
public final class j_2 {
    private j_2() {
    }

    /** API 33+: registers a receiver for broadcasts from other apps (the scanner service). */
    public static void l(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    /** API 26+: a view's tooltip. */
    public static void m(CharSequence text, View view) {
        view.setTooltipText(text);
    }
}
