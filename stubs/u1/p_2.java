// Stand-in for Kotlin's Function2 (e is invoke) (a library fragment no job reaches): called members only.
package u1;

public interface p_2 {
    Object e(Object first, Object second);
}
