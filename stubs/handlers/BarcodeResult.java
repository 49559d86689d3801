// Stand-in for Flutter LocalizationChannel's method handler (a library fragment no job reaches): called members only.
package handlers;

import app.coroutine.ChannelHost;
import methodhandler.MethodHandler;
import result.MethodResult;

public final class BarcodeResult implements MethodHandler {
    public final int kind;
    public final Object owner;

    public BarcodeResult(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onMethodCall(ChannelHost call, MethodResult result) {
        result.notImplemented();
    }
}
