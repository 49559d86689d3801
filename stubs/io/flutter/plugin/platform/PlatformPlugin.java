// Stand-in for Flutter's PlatformPlugin (a library fragment no job reaches): called members only.
package io.flutter.plugin.platform;

public class PlatformPlugin {
    /** The system UI visibility mask to apply. */
    public int b;
    /** The activity. */
    public Object c;

    public void b() {
    }
}
