/*
 * Implements both Listener lifecycle callbacks as final no-ops, so starting or stopping does
 * nothing.
 */
package app.callbacks;


import app.listeners.LifecycleOwner;
import app.listeners.Listener;

public class ResultListener implements Listener {
    @Override
    public final void onStart(LifecycleOwner chan){}

    @Override
    public final void onStop(LifecycleOwner chan){}
}
