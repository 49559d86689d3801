/*
 * Abstract Runnable base that adds no members; subclasses supply run.
 */
package app.labelprinter;

public abstract class AbstractRunnableTask implements Runnable {
}
