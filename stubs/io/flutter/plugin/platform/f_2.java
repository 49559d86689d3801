// Stand-in for Flutter's PlatformView (a library fragment no job reaches): called members only.
package io.flutter.plugin.platform;

public interface f_2 {
    void dispose();
}
