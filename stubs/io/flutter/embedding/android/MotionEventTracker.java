// Stand-in for Flutter's MotionEventTracker.MotionEventId (a library fragment no job reaches): called members only.
package io.flutter.embedding.android;

public final class MotionEventTracker {
    public static final class MotionEventId {
        public final long id;

        public MotionEventId(long id) {
            this.id = id;
        }
    }
}
