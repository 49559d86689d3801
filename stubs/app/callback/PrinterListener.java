// Stand-in for AppCompat's MenuPresenter.Callback (a library fragment no job reaches): called members only.
package app.callback;

public interface PrinterListener {
    void onDeviceEvent(DeviceStatus status, boolean eventPresent);

    boolean isSupported(DeviceInfo type);
}
