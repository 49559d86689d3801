// Stand-in for RecyclerView's DefaultItemAnimator (a library fragment no job reaches): called members only.
package Q;

import java.util.ArrayList;

public class d_2 extends u_2 {
    public long c;
    public long d;
    public final ArrayList e = new ArrayList();
    public final ArrayList f = new ArrayList();
    public final ArrayList g = new ArrayList();
    public final ArrayList h = new ArrayList();
    public final ArrayList i = new ArrayList();
    public final ArrayList j = new ArrayList();
    public final ArrayList k = new ArrayList();
}
