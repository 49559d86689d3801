// Stand-in for Flutter's MethodChannel.
package messaging;

import methodhandler.MethodHandler;
import result.MethodResult;

public final class MethodChannelWrapper {
    public final BinaryMessenger messenger;
    public final String name;

    public MethodChannelWrapper(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodHandler handler) {
        messenger.handlers.put(name, handler);
    }

    /** Sends a call to the Dart side; the stand-in's Dart side answers nothing. */
    public void invokeMethod(String method, Object arguments, MethodResult result) {
        messenger.invoke(name, method, arguments);
    }
}
