// Stand-in for an AppCompat callback interface (a library fragment no job reaches): called members only.
package j;

public interface l_2 {
}
