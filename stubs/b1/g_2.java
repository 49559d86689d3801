// Stand-in for Flutter's EventChannel.EventSink: events to the Dart side.
package b1;

public interface g_2 {
    void success(Object event);
}
