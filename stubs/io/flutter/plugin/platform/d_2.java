// Stand-in for Flutter's PlatformPlugin (a library fragment no job reaches): called members only.
package io.flutter.plugin.platform;

public class d_2 {
    /** The system UI visibility mask to apply. */
    public int b;
    /** The activity. */
    public Object c;

    public void b() {
    }
}
