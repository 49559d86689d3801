/*
 * A back-reference from an app-visibility listener to the printer it belongs to.
 */
package app.dzprinter;

/** Registered with CoreApplication while a BLE printer is connected, to follow the app's visibility. */
public final class AppStateListener {
    public final BondStateMachine owner;

    public AppStateListener(BondStateMachine owner) {
        this.owner = owner;
    }
}
