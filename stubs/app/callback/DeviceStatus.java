// Stand-in for AppCompat's MenuBuilder (a library fragment no job reaches): called members only.
package app.callback;

public class DeviceStatus {
}
