// Stand-in for Flutter's FlutterRenderer display-metrics hook (a library fragment no job reaches): called members only.
package app.engine;

import app.display.DisplayListener;

public class DisplayMetricsUpdater implements DisplayListener {
    public interface EngineBridge {
        void updateDisplayMetrics(int displayId, float width, float height, float density);
    }

    public EngineBridge engineBridge;
}
