// Stand-in for Flutter's MethodChannel.Result: the answer to one Dart call.
package result;

public interface MethodResult {
    void success(Object value);

    void error(String code, String message, Object details);

    void notImplemented();
}
