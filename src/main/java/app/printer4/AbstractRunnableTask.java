package app.printer4;

/**
 * Declares no members, so each subclass must supply run.
 */
public abstract class AbstractRunnableTask implements Runnable {
}
