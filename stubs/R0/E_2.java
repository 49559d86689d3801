// Stand-in for Flutter's MotionEventTracker.MotionEventId (a library fragment no job reaches): called members only.
package R0;

public final class E_2 {
    public final long a;

    public E_2(long id) {
        this.a = id;
    }
}
