// Stand-in for protobuf's ByteString (a library fragment no job reaches): called members only.
package androidx.datastore.preferences.protobuf;

public final class ByteString {
    final byte[] bytes;

    /**
     * Keeps the caller's array, so later writes show through; protobuf's ByteString is immutable.
     */
    public ByteString(byte[] bytes) {
        this.bytes = bytes;
    }

    public int size() {
        return bytes.length;
    }

    public byte byteAt(int index) {
        return bytes[index];
    }
}
