// Stand-in for AppCompat's MenuPresenter.Callback (a library fragment no job reaches): called members only.
package i;

public interface n_2 {
    void a(i_2 menu, boolean allMenusAreClosing);

    boolean c(s_2 subMenu);
}
