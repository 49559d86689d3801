// Stand-in for Flutter's PlatformView (a library fragment no job reaches): called members only.
package io.flutter.plugin.platform;

/**
 * Only dispose here; Flutter's PlatformView also requires getView.
 */
public interface PlatformView {
    void dispose();
}
