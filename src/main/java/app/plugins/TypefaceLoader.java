/*
 * Implements Function0, so Kotlin code can call it as a no-argument function; each call to invoke
 * builds a new Typeface rather than reusing one.
 */
package app.plugins;

import android.graphics.Typeface;
import app.device.DeviceUtils;
import kotlin.jvm.functions.Function0;

/** The K300 label fonts, loaded on first use: kind 0 the bundled Baloo2 ExtraBold, kind 1 sans. */
public final class TypefaceLoader implements Function0<Typeface> {
    public final K300PrintPlugin plugin;
    public final int kind;

    public TypefaceLoader(K300PrintPlugin plugin, int kind) {
        this.plugin = plugin;
        this.kind = kind;
    }

    @Override
    public Typeface invoke() {
        // Any kind other than 0 falls through to DeviceUtils.createSansTypeface(false).
        if (kind == 0) {
            return Typeface.createFromAsset(plugin.application.getAssets(), "fonts/Baloo2-ExtraBold.ttf");
        }
        return DeviceUtils.createSansTypeface(false);
    }
}
