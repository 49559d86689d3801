/*
 * Holds the saved E1.m, last result and label of a suspended BarcodeResult.invoke call;
 * invokeSuspend stores the result, sets the label's top bit and calls owner.invoke again with null
 * and itself.
 */
package app.coroutine;

import app.protocol.BarcodeResult;

public final class ResumeStateA extends p1.c_2 {
    public E1.m saved;
    public Object result;
    public int label;
    public final BarcodeResult owner;

    public ResumeStateA(BarcodeResult owner, n1.d_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return this.owner.invoke(null, this);
    }
}
