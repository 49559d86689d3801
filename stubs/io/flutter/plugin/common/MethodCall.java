// Stand-in for Flutter's MethodCall (the Flutter engine cannot run here): a method name and its
// arguments, as the Dart side sends them.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named value of a Map argument; null when there is no such key or no map. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        // JSONObject arguments throw here; Flutter's MethodCall reads them with opt.
        throw new ClassCastException("arguments are not a map: " + arguments.getClass().getName());
    }
}
