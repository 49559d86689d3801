// Stand-in for RecyclerView's FastScroller (a library fragment no job reaches): called members only.
package androidx.recyclerview.widget;

import android.animation.ValueAnimator;

public class FastScroller {
    public int v;
    public final ValueAnimator u = ValueAnimator.ofFloat(0.0f, 1.0f);
}
