// Stand-in for protobuf's InvalidProtocolBufferException (a library fragment no job reaches): called members only.
package androidx.datastore.preferences.protobuf;

public class A_2 extends java.io.IOException {
}
