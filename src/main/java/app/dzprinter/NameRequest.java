/*
 * Holds one printer name string, set once in the constructor and never changed.
 */
package app.dzprinter;

/** A request for the printer's name, asked after an SPP link comes up. */
public final class NameRequest {
    public final String name;

    public NameRequest(String name) {
        this.name = name;
    }
}
