// Stand-in for Guava AbstractFuture's Listener node (a library fragment no job reaches): called members only.
package futures;

public class Waiter {
}
