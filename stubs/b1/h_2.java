// Stand-in for Flutter's EventChannel.StreamHandler: a is onListen, b is onCancel.
package b1;

public interface h_2 {
    void a(g_2 sink);

    void b();
}
