// Stand-in for Flutter's BinaryMessenger: it joins the app's channels to the Dart side. Calls from
// Dart go to the handler set on a channel; what the app sends goes to the Dart listener.
package messaging;

import app.coroutine.ChannelHost;
import b1.g_2;
import b1.h_2;
import java.util.HashMap;
import java.util.Map;
import methodhandler.MethodHandler;
import result.MethodResult;

public final class BinaryMessenger {
    /** The Dart side: hears what the app sends on its channels. */
    public interface Dart {
        void invoked(String channel, String method, Object arguments);

        void event(String channel, Object event);
    }

    public static Dart dart;

    final Map<String, MethodHandler> handlers = new HashMap<>();
    final Map<String, h_2> streams = new HashMap<>();

    /** A Dart call on a method channel; an unhandled channel answers notImplemented. */
    public void call(String channel, String method, Object arguments, MethodResult result) {
        MethodHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new ChannelHost(method, arguments), result);
        }
    }

    /** Dart starts listening on an event channel. */
    public void listen(String channel) {
        h_2 stream = streams.get(channel);
        if (stream != null) {
            stream.a(event -> send(channel, event));
        }
    }

    /** Dart stops listening on an event channel. */
    public void cancel(String channel) {
        h_2 stream = streams.get(channel);
        if (stream != null) {
            stream.b();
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
