// Stand-in for Flutter's PlatformViewResizeRequest (a library fragment no job reaches): called members only.
package a1;

public class f_2 {
    public int a;
    public double b;
    public double c;
}
