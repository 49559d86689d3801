package app.channel;

/** The channel a stream print session belongs to. */
public final class ChannelManager {
}
