// Stand-in for RecyclerView's ItemAnimator (a library fragment no job reaches): called members only.
package Q;

public class u_2 {
}
