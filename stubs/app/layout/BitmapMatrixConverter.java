// Stand-in for RecyclerView's OrientationHelper (a library fragment no job reaches): called members only.
package app.layout;

import android.view.View;

public interface BitmapMatrixConverter {
    int getDecoratedStart(View view);

    int getDecoratedEnd(View view);

    int getEndAfterPadding();
}
