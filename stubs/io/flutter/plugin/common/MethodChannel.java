// Stand-in for Flutter's MethodChannel, with its MethodCallHandler and Result.
package io.flutter.plugin.common;

public final class MethodChannel {
    /** The handler of a channel's calls from Dart. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The answer to one Dart call. */
    public interface Result {
        void success(Object value);

        void error(String code, String message, Object details);

        void notImplemented();
    }

    public final BinaryMessenger messenger;
    public final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    /** Sends a call to the Dart side; the stand-in's Dart side answers nothing. */
    public void invokeMethod(String method, Object arguments, Result result) {
        messenger.invoke(name, method, arguments);
    }
}
