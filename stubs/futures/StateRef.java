// Stand-in for Guava AbstractFuture's Waiter node (a library fragment no job reaches): called members only.
package futures;

public class StateRef {
}
