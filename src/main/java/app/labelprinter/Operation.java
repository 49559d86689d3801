/*
 * An abstract unit of work with a start action and a completion check.
 */
package app.labelprinter;

public abstract class Operation {
    public abstract boolean isComplete();

    public abstract void start();
}
