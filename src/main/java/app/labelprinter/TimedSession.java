/*
 * SerialCommand subclass that only passes both ints to its parent.
 */
package app.labelprinter;

public final class TimedSession extends SerialCommand {
    public TimedSession(int i, int i2) {
        super(i, i2);
    }
}
