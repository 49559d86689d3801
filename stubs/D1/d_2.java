// Stand-in for kotlinx-coroutines Flow (a library fragment no job reaches): called members only.
package D1;

public interface d_2 {
    Object e(e_2 collector, n1.d_2 completion);
}
