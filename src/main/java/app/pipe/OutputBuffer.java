/*
 * Both fields are public and mutable; bytes stays null until a caller assigns it, and the two
 * constructors differ only in the type of their second parameter.
 */
package app.pipe;

/**
 * The result of one status exchange with the printer: a status (0 ok, negative on failure) and the
 * bytes read, when there are any. The second constructor argument is not kept.
 */
public final class OutputBuffer {
    public int status;
    public byte[] bytes;

    public OutputBuffer(int status, int unused) {
        this.status = status;
    }

    public OutputBuffer(int status, byte unused) {
        this.status = status;
    }
}
