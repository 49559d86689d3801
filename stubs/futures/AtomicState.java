// Stand-in for Guava AbstractFuture (a library fragment no job reaches): called members only.
package futures;

public class AtomicState {
}
