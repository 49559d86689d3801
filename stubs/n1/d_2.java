// Stand-in for kotlin.coroutines Continuation (a library fragment no job reaches): called members only.
package n1;

public interface d_2 {
}
