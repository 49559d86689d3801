// Stand-in for AppCompat's SubMenuBuilder (a library fragment no job reaches): called members only.
package i;

public class s_2 extends i_2 {
    public i_2 v;
}
