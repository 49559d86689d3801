// Stand-in for kotlinx-coroutines AbortFlowException (a library fragment no job reaches): called members only.
package E1;

public final class a_2 extends RuntimeException {
    public final Object owner;

    public a_2(Object owner) {
        super("Flow was aborted, no more elements needed");
        this.owner = owner;
    }
}
