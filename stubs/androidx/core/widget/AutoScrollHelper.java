// Stand-in for AndroidX AutoScrollHelper.ClampedScroller (a library fragment no job reaches): called members only.
package androidx.core.widget;

public class AutoScrollHelper {
    public static class ClampedScroller {
        public long e;
        public long f;
        public long g;
        public float h;
        public int i;
        public float d;

        public float a(long time) {
            return 0.0f;
        }
    }
}
