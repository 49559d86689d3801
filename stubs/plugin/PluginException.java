// Stand-in for a Flutter plugin's error with details (Pigeon FlutterError) (a library fragment no job reaches): called members only.
package plugin;

public class PluginException extends RuntimeException {
    public final Object payload;

    public PluginException(Object payload, String message) {
        super(message);
        this.payload = payload;
    }
}
