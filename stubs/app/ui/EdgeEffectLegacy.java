// Stand-in for AndroidX EdgeEffectCompat's older call (a library fragment no job reaches): called members only.
package app.ui;

import android.widget.EdgeEffect;

public final class EdgeEffectLegacy {
    public static void onPull(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        edgeEffect.onPull(deltaDistance, displacement);
    }
}
