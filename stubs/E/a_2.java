// Stand-in for AndroidX AutoScrollHelper.ClampedScroller (a library fragment no job reaches): called members only.
package E;

public class a_2 {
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
