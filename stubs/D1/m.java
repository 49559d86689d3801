// Stand-in for a kotlinx-coroutines suspending function's owner (a library fragment no job reaches): called members only.
package D1;

public interface m {
    Object a(Object value, n1.d_2 continuation);
}
