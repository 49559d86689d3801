// Stand-in for Flutter's MethodChannel.MethodCallHandler.
package methodhandler;

import app.coroutine.ChannelHost;
import result.MethodResult;

public interface MethodHandler {
    void onMethodCall(ChannelHost call, MethodResult result);
}
