// Stand-in for an AndroidX WindowInsetsCompat builder (a library fragment no job reaches): called members only.
package app.compat;

import android.view.WindowInsets;

public class InsetsBuilderBase {
    public WindowInsetsHolder build() {
        return new WindowInsetsHolder(new WindowInsets.Builder().build());
    }
}
