/*
 * StatusQuery subclass that only passes both ints to its parent.
 */
package app.labelprinter;

public final class LegacySession extends StatusQuery {
    public LegacySession(int i, int i2) {
        super(i, i2);
    }
}
