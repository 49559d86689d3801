// Stand-in for Flutter's PlatformViewsController (a library fragment no job reaches): called members only.
package io.flutter.plugin.platform;

import android.content.Context;
import android.util.SparseArray;

public class PlatformViewsController {
    public static final class Registry {
        public Object f;
    }

    public static final class Tracker {
        public Object g;
        public Object f_3;
    }

    public static final class SurfaceControl {
        /**
         * This stub always reports surface control as disabled, whereas Flutter's engine answers
         * this from its running native engine.
         */
        public boolean IsSurfaceControlEnabled() {
            return false;
        }
    }

    public Context f;
    public Object g;
    public SurfaceControl h;
    public Object i;
    public io.flutter.plugin.editing.TextInputPlugin j;
    public Registry e;
    public final SparseArray m = new SparseArray();
    public final SparseArray o = new SparseArray();
    public final SparseArray r = new SparseArray();
    public Tracker x;
    public boolean u;

    public boolean h(int viewId) {
        return m.get(viewId) != null;
    }

    public int g(double logicalPixels) {
        return (int) Math.round(logicalPixels * f.getResources().getDisplayMetrics().density);
    }

    public static void c(PlatformViewsController controller, Object request) {
    }
}
