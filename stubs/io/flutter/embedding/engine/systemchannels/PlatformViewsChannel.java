// Stand-in for Flutter's PlatformViewsChannel: its PlatformViewsHandler and the requests that handler takes (a
// library fragment no job reaches): called members only.
package io.flutter.embedding.engine.systemchannels;

public final class PlatformViewsChannel {
    public interface PlatformViewsHandler {
        void clearFocus(int viewId);

        void synchronizeToNativeViewHierarchy(boolean enabled);

        void onTouch(PlatformViewTouch touch);

        void setDirection(int viewId, int direction);

        void createForPlatformViewLayer(PlatformViewCreationRequest request);

        long createForTextureLayer(PlatformViewCreationRequest request);

        void dispose(int viewId);

        void offset(double top, double left, int viewId);

        void resize(PlatformViewResizeRequest request, PlatformViewBufferResized callback);
    }

    public interface PlatformViewBufferResized {
    }

    /**
     * Only the id and type are kept; Flutter's request also carries the logical size and position,
     * the text direction and the creation params.
     */
    public static class PlatformViewCreationRequest {
        public int viewId;
        public Object viewType;
    }

    public static class PlatformViewTouch {
        public int viewId;
        public Number downTime;
        public Number eventTime;
        public int action;
        public int pointerCount;
        public Object rawPointerPropertiesList;
        public Object rawPointerCoords;
        public int metaState;
        public int buttonState;
        public float xPrecision;
        public float yPrecision;
        public int deviceId;
        public int edgeFlags;
        public int source;
        public int flags;
        public long motionEventId;
    }

    public static class PlatformViewResizeRequest {
        public int viewId;
        public double newLogicalWidth;
        public double newLogicalHeight;
    }
}
