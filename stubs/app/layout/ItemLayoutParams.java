// Stand-in for RecyclerView's LayoutParams (a library fragment no job reaches): called members only.
package app.layout;

import android.view.ViewGroup;

/**
 * Has no margins, unlike RecyclerView's LayoutParams, which extends MarginLayoutParams.
 */
public class ItemLayoutParams extends ViewGroup.LayoutParams {
    public ItemLayoutParams(int width, int height) {
        super(width, height);
    }
}
