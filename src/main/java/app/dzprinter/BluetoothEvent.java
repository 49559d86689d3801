/*
 * Lists adapter power changes and device bonding changes as named events.
 */
package app.dzprinter;

public enum BluetoothEvent{
    AdapterEnabling,
    AdapterEnabled,
    AdapterDisabled,
    DeviceBonding,
    DeviceBonded,
    DeviceUnbonded
}
