// Stand-in for AppCompat's MenuBuilder (a library fragment no job reaches): called members only.
package i;

public class i_2 {
    public i_2 j() {
        return this;
    }

    public void c(boolean closeAll) {
    }
}
