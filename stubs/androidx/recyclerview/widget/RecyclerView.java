// Stand-in for AndroidX RecyclerView (a library fragment no job reaches): called members only.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    /** Stand-in for RecyclerView's ItemAnimator. */
    public static class ItemAnimator {
    }

    public ItemAnimator H;

    public RecyclerView(Context context) {
        super(context);
    }

    /**
     * Lays out nothing here; AndroidX RecyclerView places its children through its LayoutManager.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
