// Stand-in for AndroidX LifecycleOwner (a library fragment no job reaches): called members only.
package app.listeners;

public interface LifecycleOwner {
}
