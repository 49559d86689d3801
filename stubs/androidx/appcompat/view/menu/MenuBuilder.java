// Stand-in for AppCompat's MenuBuilder (a library fragment no job reaches): called members only.
package androidx.appcompat.view.menu;

public class MenuBuilder {
    public MenuBuilder getRootMenu() {
        return this;
    }

    /**
     * Does nothing here; AppCompat's MenuBuilder.close tells its presenters the menu closed.
     */
    public void close(boolean closeAll) {
    }
}
