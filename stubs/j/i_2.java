// Stand-in for AppCompat's ActionMenuPresenter (a library fragment no job reaches): called members only.
package j;

public class i_2 {
    public i.n_2 i;

    public boolean j() {
        return false;
    }
}
