// Stand-in for Flutter's EventChannel.
package messaging;

import b1.h_2;

public final class EventChannel {
    public final BinaryMessenger messenger;
    public final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(h_2 handler) {
        messenger.streams.put(name, handler);
    }
}
