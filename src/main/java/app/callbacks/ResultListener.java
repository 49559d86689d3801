package app.callbacks;

import app.coroutine.ChannelHost;

import app.listeners.Listener;

/**
 * Both callbacks do nothing and are final, so subclasses cannot change them.
 */
public class ResultListener implements Listener {
    @Override
    public final void onStart(ChannelHost chan){}

    @Override
    public final void onStop(ChannelHost chan){}
}
