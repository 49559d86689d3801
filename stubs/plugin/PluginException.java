// Stand-in for a Flutter plugin's error with details (Pigeon FlutterError) (a library fragment no job reaches): called members only.
package plugin;

public class PluginException extends RuntimeException {
    /**
     * Holds no details, unlike Pigeon's FlutterError, which also has a details field.
     */
    public final Object code;

    public PluginException(Object code, String message) {
        super(message);
        this.code = code;
    }
}
