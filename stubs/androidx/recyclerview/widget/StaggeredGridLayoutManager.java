// Stand-in for AndroidX StaggeredGridLayoutManager (a library fragment no job reaches): called members only.
package androidx.recyclerview.widget;

public class StaggeredGridLayoutManager {
    public boolean J() {
        return false;
    }
}
