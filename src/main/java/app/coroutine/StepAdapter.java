/*
 * Adapts three kinds of target to Step; kind picks how the incoming value is handled and how
 * target is cast.
 */
package app.coroutine;

import androidx.datastore.core.DataStoreImpl;
import H.N_2;

public final class StepAdapter implements Step {
    public final int kind;
    public final Object target;

    public StepAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object step(Object value, n1.d_2 continuation) {
        switch (this.kind) {
            // Kind 0 puts the value into the shared ref, then throws E1.a_2 carrying this adapter,
            // so this branch never returns.
            case 0:
                ((kotlin.jvm.internal.Ref.ObjectRef) this.target).element = value;
                throw new E1.a_2(this);
            case 1:
                // Any value other than kotlin.Unit fails this cast with ClassCastException.
                kotlin.Unit unit = (kotlin.Unit) value;
                DataStoreImpl owner = (DataStoreImpl) this.target;
                // DataStoreImpl.e runs with true only when owner.l.v() is not an N_2; otherwise
                // the step completes at once.
                if (!(owner.l.v() instanceof N_2)) {
                    Object outcome = DataStoreImpl.e(owner, true, continuation);
                    // A suspension from DataStoreImpl.e is passed up unchanged; any other outcome becomes
                    // kotlin.Unit.INSTANCE.
                    return outcome == kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED ? outcome : kotlin.Unit.INSTANCE;
                }
                return kotlin.Unit.INSTANCE;
            // Every other kind hands the value to an R0.n_2 consumer.
            default:
                ((R0.n_2) this.target).accept(value);
                return kotlin.Unit.INSTANCE;
        }
    }
}
