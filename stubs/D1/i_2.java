// Stand-in for a kotlinx-coroutines suspending function's owner (a library fragment no job reaches): called members only.
package D1;

public interface i_2 {
    Object e(Object value, n1.d_2 continuation);
}
