/*
 * Pairs a result bitmap, held as the inherited value, with an extra Bundle.
 */
package app.dzprinter;

import android.graphics.Bitmap;
import android.os.Bundle;

public final class BundleResult extends ObjectResult{
    public final Bundle bundle;
    public BundleResult(final Bitmap result,final Bundle extra){
        super(result);
        bundle=extra;
    }
}
