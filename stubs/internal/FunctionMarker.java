// Stand-in for Kotlin's TypeIntrinsics arity check (a library fragment no job reaches): called members only.
package internal;

public final class FunctionMarker {
    /**
     * Checks nothing here; Kotlin's TypeIntrinsics throws ClassCastException when the object is
     * not a function of that arity.
     */
    public static void checkArity(int arity, Object function) {
    }
}
