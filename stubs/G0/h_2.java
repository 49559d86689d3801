// Stand-in for a RecyclerView animation helper (a library fragment no job reaches): called members only.
package G0;

public final class h_2 {
    public static void j(Object holder) {
    }
}
