// Stand-in for a kotlinx-coroutines suspending function's owner (a library fragment no job reaches): called members only.
package app.protocol;

public interface BarcodeResult {
    Object invoke(Object value, n1.d_2 continuation);
}
