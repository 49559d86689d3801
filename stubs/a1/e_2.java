// Stand-in for Flutter's PlatformViewTouch (a library fragment no job reaches): called members only.
package a1;

public class e_2 {
    public int a;
    public Number b;
    public Number c;
    public int d;
    public int e;
    public Object f;
    public Object g;
    public int h;
    public int i;
    public float j;
    public float k;
    public int l;
    public int m;
    public int n;
    public int o;
    public long p;
}
