/*
 * Carries a kind tag and a result code that several uses share; only the two-argument constructor
 * sets resultCode, so the others leave it at 0, which reads as success.
 */
package app.command;

/**
 * The outcome of a printer command, a print job's parameters, or a counter used as a monitor,
 * told apart by kind. resultCode is 0 for success and negative on failure.
 */
public class CommandResult {
    public final int kind;
    public int resultCode;

    public CommandResult(int kind) {
        this.kind = kind;
    }

    public CommandResult(int resultCode, int kind) {
        this.kind = kind;
        this.resultCode = resultCode;
    }

    public CommandResult(int kind, boolean unused) {
        this.kind = kind;
    }
}
