/*
 * Mutable pair of ints, both zero until a caller sets them.
 */
package model;

/** Connection settings for printers of mode 2 and above: the signal and the connect mode. */
public final class ConnectParams {
    public int signal;
    public int mode;
}
