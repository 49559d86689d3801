/*
 * Wraps android.util.Log under one fixed tag; each level method builds its text through text() and
 * hands it to the matching Log call.
 */
package bluetooth.core;

import android.util.Log;

/** The printer SDK's log: a tag over android.util.Log; messages with arguments are formatted. */
public final class Logger {
    public final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger of(String tag) {
        return new Logger(tag);
    }

    public void debug(String message, Object... args) {
        Log.d(tag, text(message, args));
    }

    public void info(String message, Object... args) {
        Log.i(tag, text(message, args));
    }

    public void warn(String message, Object... args) {
        Log.w(tag, text(message, args));
    }

    public void error(String message, Object... args) {
        Log.e(tag, text(message, args));
    }

    static String text(String message, Object[] args) {
        // Without arguments the message goes out verbatim, so a literal % is harmless; with
        // arguments, a bad pattern makes String.format throw from the log call.
        return args == null || args.length == 0 ? message : String.format(message, args);
    }
}
