// Stand-in for Kotlin's Ref.ObjectRef (a library fragment no job reaches): called members only.
package v1;

public final class o_2 {
    public Object e;
}
