/*
 * Abstract subclass of PrintEngineFactory that declares no members of its own.
 */
package app.labelprinter;

public abstract class AbstractResponse extends PrintEngineFactory {
}
