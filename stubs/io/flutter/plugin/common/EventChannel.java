// Stand-in for Flutter's EventChannel, with its StreamHandler and EventSink.
package io.flutter.plugin.common;

public final class EventChannel {
    /** Hears Dart start (onListen) and stop (onCancel) listening. */
    public interface StreamHandler {
        void onListen(EventSink sink);

        void onCancel();
    }

    /** Events to the Dart side. */
    public interface EventSink {
        /**
         * Only success here; Flutter's EventSink also has error and endOfStream.
         */
        void success(Object event);
    }

    public final BinaryMessenger messenger;
    public final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.streams.put(name, handler);
    }
}
