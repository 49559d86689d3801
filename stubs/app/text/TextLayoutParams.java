// Stand-in for AndroidX PrecomputedTextCompat.Params (a library fragment no job reaches): called members only.
package app.text;

import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;

/**
 * Keeps only the paint, while AndroidX Params keeps every setting.
 */
public final class TextLayoutParams {
    public final TextPaint paint;

    public TextLayoutParams(PrecomputedText.Params params) {
        this.paint = params.getTextPaint();
    }

    public TextLayoutParams(TextPaint paint, TextDirectionHeuristic direction, int breakStrategy, int hyphenationFrequency) {
        this.paint = paint;
    }
}
