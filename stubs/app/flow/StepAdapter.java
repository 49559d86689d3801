// Stand-in for a kotlinx-coroutines flow operator's collector (a library fragment no job reaches): called members only.
package app.flow;

public final class StepAdapter implements D1.e_2 {
    public final D1.e_2 downstream;
    public final int kind;

    public StepAdapter(D1.e_2 downstream, int kind) {
        this.downstream = downstream;
        this.kind = kind;
    }
}
