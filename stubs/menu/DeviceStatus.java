// Stand-in for AppCompat's MenuBuilder (a library fragment no job reaches): called members only.
package menu;

public class DeviceStatus {
}
