// Stand-in for kotlin.reflect.KClass (a library fragment no job reaches): called members only.
package reflect;

public interface KClass {
}
