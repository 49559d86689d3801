// Stand-in for protobuf's ByteString (a library fragment no job reaches): called members only.
package androidx.datastore.preferences.protobuf;

public final class g_2 {
    final byte[] bytes;

    public g_2(byte[] bytes) {
        this.bytes = bytes;
    }

    public int size() {
        return bytes.length;
    }

    public byte a(int index) {
        return bytes[index];
    }
}
