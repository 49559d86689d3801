// Stand-in for protobuf's InvalidProtocolBufferException (a library fragment no job reaches): called members only.
package androidx.datastore.preferences.protobuf;

public class InvalidProtocolBufferException extends java.io.IOException {
}
