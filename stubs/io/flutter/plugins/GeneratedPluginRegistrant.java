// Stand-in for Flutter's generated plugin registrant (this app registers its channels itself) (a library fragment no job reaches): called members only.
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    /**
     * Registers nothing; the generated registrant adds each plugin to the engine.
     */
    public static void registerWith(FlutterEngine engine) {
    }
}
