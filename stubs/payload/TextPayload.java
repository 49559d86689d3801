// Stand-in for a UTF-8 string payload (a library fragment no job reaches): called members only.
package payload;

public final class TextPayload {
    public final byte[] bytes;
    public String text;

    public TextPayload(byte[] bytes) {
        this.bytes = bytes;
    }
}
