// Stand-in for Flutter's BinaryMessenger: it joins the app's channels to the Dart side. Calls from
// Dart go to the handler set on a channel; what the app sends goes to the Dart listener.
package io.flutter.plugin.common;

import io.flutter.plugin.common.EventChannel.StreamHandler;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import java.util.HashMap;
import java.util.Map;

/**
 * A routing class here, keyed by channel name; Flutter's BinaryMessenger is an interface that
 * sends encoded byte messages.
 */
public final class BinaryMessenger {
    /** The Dart side: hears what the app sends on its channels. */
    public interface Dart {
        void invoked(String channel, String method, Object arguments);

        void event(String channel, Object event);
    }

    /**
     * Shared by every messenger; while it is null, send and invoke drop what the app sends.
     */
    public static Dart dart;

    final Map<String, MethodCallHandler> handlers = new HashMap<>();
    final Map<String, StreamHandler> streams = new HashMap<>();

    /** A Dart call on a method channel; an unhandled channel answers notImplemented. */
    public void call(String channel, String method, Object arguments, Result result) {
        MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** Dart starts listening on an event channel. */
    public void listen(String channel) {
        StreamHandler stream = streams.get(channel);
        if (stream != null) {
            stream.onListen(event -> send(channel, event));
        }
    }

    /** Dart stops listening on an event channel. */
    public void cancel(String channel) {
        StreamHandler stream = streams.get(channel);
        if (stream != null) {
            stream.onCancel();
        }
    }

    void send(String channel, Object event) {
        if (dart != null) {
            dart.event(channel, event);
        }
    }

    void invoke(String channel, String method, Object arguments) {
        if (dart != null) {
            dart.invoked(channel, method, arguments);
        }
    }
}
