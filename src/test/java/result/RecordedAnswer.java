/*
 * Records a channel's reply as text that the tests compare as a string, and lets the test thread
 * pump the main looper until a reply comes.
 */
package result;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.flutter.plugin.common.MethodChannel.Result;

/** A channel's answer as the tests read it: "success VALUE", "error CODE" or "notImplemented". */
public final class RecordedAnswer implements Result {
    /**
     * volatile, so a reply written on another thread is seen by await's loop.
     */
    public volatile String text;
    public volatile Object details;

    @Override
    public void success(Object value) {
        text = "success " + value;
    }

    @Override
    public void error(String code, String message, Object details) {
        // Only the code goes into text; details are kept apart for tests that need them.
        this.details = details;
        text = "error " + code;
    }

    @Override
    public void notImplemented() {
        text = "notImplemented";
    }

    /** Runs the main looper at least once, and on until the answer comes or ms have passed; returns it or null. */
    public String await(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The do-while runs the looper once even with ms 0, the way call uses it.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        } while (text == null && System.currentTimeMillis() < end);
        return text;
    }
}
