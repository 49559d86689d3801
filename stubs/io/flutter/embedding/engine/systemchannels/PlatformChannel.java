// Stand-in for Flutter's PlatformChannel: its ClipboardContentFormat and SystemUiOverlay (a library fragment no job
// reaches): called members only.
package io.flutter.embedding.engine.systemchannels;

public final class PlatformChannel {
    public enum ClipboardContentFormat {
        PLAIN_TEXT
    }

    public enum SystemUiOverlay {
        TOP_OVERLAYS,
        BOTTOM_OVERLAYS
    }
}
