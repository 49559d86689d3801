// Stand-in for AppCompat's MenuItemHoverListener (a library fragment no job reaches): called members only.
package widget;

import menu.DeviceStatus;
import menu.MenuEntry;

public interface MenuHoverListener {
    void onItemHoverEnter(DeviceStatus menu, MenuEntry item);

    void onItemHoverExit(DeviceStatus menu, MenuEntry item);
}
