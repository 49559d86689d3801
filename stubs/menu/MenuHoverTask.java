// Stand-in for AppCompat's CascadingMenuPopup hover runnable (a library fragment no job reaches): called members only.
package menu;

public final class MenuHoverTask implements Runnable {
    public final Object owner;
    public final MenuInfo next;
    public final MenuEntry item;
    public final DeviceStatus menu;

    public MenuHoverTask(Object owner, MenuInfo next, MenuEntry item, DeviceStatus menu, int kind) {
        this.owner = owner;
        this.next = next;
        this.item = item;
        this.menu = menu;
    }

    @Override
    public void run() {
    }
}
