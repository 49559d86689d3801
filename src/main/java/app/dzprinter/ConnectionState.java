/*
 * Connection phases, each with a code: 0 disconnected, 1 connecting, 2 for every connected or busy
 * phase.
 */
package app.dzprinter;

public enum ConnectionState{
    Connecting(1),
    Connected(2),
    Connected2(2),
    Printing(2),
    Working(2),
    Disconnected(0);

    public final int value;
    ConnectionState(int value){
        this.value = value;
    }

}
