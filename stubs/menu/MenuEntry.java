// Stand-in for AppCompat's MenuItemImpl (a library fragment no job reaches): called members only.
package menu;

public class MenuEntry {
}
