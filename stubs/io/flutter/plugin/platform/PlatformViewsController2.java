// Stand-in for Flutter's PlatformViewsController2 (a library fragment no job reaches): called members only.
package io.flutter.plugin.platform;

import android.util.SparseArray;

public class PlatformViewsController2 {
    public final SparseArray k = new SparseArray();
}
