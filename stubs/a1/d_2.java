// Stand-in for Flutter's PlatformViewCreationRequest (a library fragment no job reaches): called members only.
package a1;

public class d_2 {
    public int b;
    public Object d;
}
