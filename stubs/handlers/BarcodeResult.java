// Stand-in for Flutter LocalizationChannel's method handler (a library fragment no job reaches): called members only.
package handlers;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

public final class BarcodeResult implements MethodCallHandler {
    public final int kind;
    public final Object owner;

    public BarcodeResult(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // Every call answers notImplemented here; Flutter's LocalizationChannel handler serves
        // string-resource lookups.
        result.notImplemented();
    }
}
