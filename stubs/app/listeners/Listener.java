// Stand-in for AndroidX DefaultLifecycleObserver (a library fragment no job reaches): called members only.
package app.listeners;

public interface Listener {
    void onStart(LifecycleOwner owner);

    void onStop(LifecycleOwner owner);
}
