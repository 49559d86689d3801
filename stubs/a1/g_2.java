// Stand-in for Flutter's PlatformViewsChannel.PlatformViewsHandler (a library fragment no job reaches): called members only.
package a1;

public interface g_2 {
    void d(int viewId);

    void g(boolean enabled);

    void j(e_2 touch);

    void k(int viewId, int direction);

    void l(d_2 request);

    long m(d_2 request);

    void n(int viewId);

    void t(double top, double left, int viewId);

    void u(f_2 request, B.c_2 callback);
}
