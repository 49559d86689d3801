// Stand-in for AppCompat's CascadingMenuPopup.CascadingMenuInfo (a library fragment no job reaches): called members only.
package menu;

public class MenuInfo {
    public DeviceStatus menu;
}
